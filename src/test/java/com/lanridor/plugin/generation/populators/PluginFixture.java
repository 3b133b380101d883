/*
 * Builds the world, server and plugin that the populator tests need, without a running server. JDK
 * dynamic proxies answer the calls these tests make on World, Server and LimitedRegion, and return
 * null for anything else. The plugin is initialised against the proxy server and the given data
 * folder. Reflection then fills its configManager field with a ConfigManager built over that
 * plugin. The constructor sets Bukkit's global server and the plugin logger's level, and close
 * resets both, so every fixture has to be closed, as try-with-resources does.
 */
package com.lanridor.plugin.generation.populators;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.block.Biome;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.generator.LimitedRegion;
import org.bukkit.plugin.PluginDescriptionFile;

import com.lanridor.plugin.LanridorPlugin;
import com.lanridor.plugin.config.ConfigManager;

/** The plugin with its real ConfigManager over a temp data folder; a plain world of one seed and a server that knows only it (Bukkit's, until close). */
final class PluginFixture implements AutoCloseable {
    final LanridorPlugin plugin = new LanridorPlugin();
    final World world;
    /**
     * getType answers AIR everywhere, so the region reads as empty.
     */
    final LimitedRegion emptyRegion = proxy(LimitedRegion.class, (name, args) -> name.equals("getType") ? Material.AIR : null);

    PluginFixture(Path dataFolder, long seed) throws ReflectiveOperationException {
        UUID uid = UUID.randomUUID();
        // The name is random, so static lookups keyed by world name, such as
        // getIslandStructureLocationsForWorld, never return positions from an earlier fixture's
        // world.
        String worldName = "w" + uid;
        world = proxy(World.class, (name, args) -> switch (name) {
            case "getName" -> worldName;
            case "getUID" -> uid;
            case "getSeed" -> seed;
            case "getMinHeight" -> -64;
            case "getMaxHeight" -> 320;
            case "getBiome" -> Biome.PLAINS;
            default -> null;
        });
        // getWorlds is empty, while getWorld returns this world whatever it is given.
        Server server = proxy(Server.class, (name, args) -> name.equals("getWorlds") ? List.of() : name.equals("getWorld") ? world : null);
        Bukkit.setServer(server);
        plugin.init(server, new PluginDescriptionFile("Lanridor", "1.0.0", List.of(), null), dataFolder.toFile(), null, getClass().getClassLoader());
        // Only SEVERE messages are logged while the fixture is open.
        plugin.getLogger().setLevel(Level.SEVERE);
        Field cm = LanridorPlugin.class.getDeclaredField("configManager");
        cm.setAccessible(true);
        cm.set(plugin, new ConfigManager(plugin));
    }

    FileConfiguration config() {
        return plugin.getConfig();
    }

    @Override
    public void close() {
        Bukkit.setServer(null);
        // A null level makes the logger follow its parent's level again.
        plugin.getLogger().setLevel(null);
    }

    /**
     * Receives the method name and arguments of every call that proxy does not answer itself.
     */
    interface Answer { Object answer(String method, Object[] args); }

    @SuppressWarnings("unchecked")
    static <T> T proxy(Class<T> type, Answer answer) {
        // Object methods are answered here, so proxies hash and compare by identity and print as
        // the interface's simple name.
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (self, m, args) -> switch (m.getName()) {
            case "hashCode" -> System.identityHashCode(self);
            case "equals" -> self == args[0];
            case "toString" -> type.getSimpleName();
            default -> answer.answer(m.getName(), args);
        });
    }
}
