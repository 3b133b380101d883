// Stand-in for the host server: loads one plugin jar, creates its world, ticks, and runs console lines as the player.
package standin.server;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.logging.Level;
import java.util.logging.Logger;

import io.papermc.paper.event.world.StructuresLocateEvent;
import org.bukkit.Bukkit;
import org.bukkit.Keyed;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.block.data.BlockData;
import org.bukkit.command.PluginCommand;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Villager;
import org.bukkit.event.entity.EntityBreedEvent;
import org.bukkit.generator.ChunkGenerator;
import org.bukkit.generator.structure.Structure;
import org.bukkit.generator.structure.StructureType;
import org.bukkit.loot.LootTable;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.structure.StructureManager;
import org.yaml.snakeyaml.Yaml;
import standin.server.block.BlockDatas;
import standin.server.structure.StandinStructureManager;
import standin.server.world.StandinEntity;
import standin.server.world.StandinPlayer;
import standin.server.world.StandinWorld;

public final class StandinServer implements Server {
    /** A loot table known only by its key. */
    public record KeyedLootTable(NamespacedKey getKey) implements LootTable, Keyed { }

    /** The structure a `locate structure <key>` asks for. */
    public record LocateStructure(NamespacedKey getKey) implements Structure {
        @Override public StructureType getStructureType() { return null; }
    }

    private final PrintStream out;
    private final Logger log = Logger.getLogger("Server");
    private final ConsoleLog consoleLog;
    private final StandinPluginManager pluginManager = new StandinPluginManager(log);
    private final StandinScheduler scheduler = new StandinScheduler(log);
    private final List<World> worlds = new CopyOnWriteArrayList<>();
    /** Commands by lower-case name, then by lower-case alias. */
    private final Map<String, StandinCommand> commands = new LinkedHashMap<>();
    private final Map<String, StandinCommand> aliases = new LinkedHashMap<>();
    /** Permission defaults from plugin.yml: "op", "true" or "false". */
    private final Map<String, String> permissionDefaults = new HashMap<>();
    private StandinStructureManager structureManager;
    private JavaPlugin plugin;
    private PluginClassLoader loader;
    private StandinWorld world;
    private StandinPlayer player;
    private volatile boolean stopped;

    private StandinServer(PrintStream out) {
        this.out = out;
        this.consoleLog = new ConsoleLog(out);
    }

    // ---- programmatic API -------------------------------------------------------------------

    /**
     * Loads the plugin jar, creates the world and spawns the player, on the calling thread (which
     * then counts as the main thread). Settings: world-name, seed, generator, plugins-folder.
     */
    public static StandinServer start(Properties settings, File pluginJar, PrintStream out) {
        if (Bukkit.getServer() != null) throw new IllegalStateException("A server is already running in this JVM; stop it first");
        StandinServer server = new StandinServer(out);
        try {
            server.startUp(settings, pluginJar);
            return server;
        } catch (Exception | LinkageError e) {
            server.log.log(Level.SEVERE, "Could not start: " + e, e);
            server.stop();
            throw e instanceof RuntimeException r ? r : new IllegalStateException("Could not start: " + e, e);
        }
    }

    /** Runs one console line synchronously. */
    public void console(String line) {
        try {
            runConsoleLine(line);
        } catch (RuntimeException | LinkageError e) {
            log.log(Level.SEVERE, "Console command failed: " + line, e);
        }
    }

    /** Runs n ticks synchronously: due sync tasks (async ones go to the pool), then every world's tick(). */
    public void tick(int n) {
        for (int i = 0; i < n && !stopped; i++) {
            scheduler.tick();
            for (World w : worlds) ((StandinWorld) w).tick();
        }
    }

    /** Disables the plugin, cancels its tasks, shuts the pool down, closes the plugin's class loader and clears Bukkit's server. */
    public void stop() {
        if (stopped) return;
        stopped = true;
        if (plugin != null) {
            log.info("Disabling " + plugin.getName() + " v" + plugin.getDescription().getVersion());
            try {
                plugin.setEnabled(false);
            } catch (RuntimeException | LinkageError e) {
                log.log(Level.SEVERE, "Error while disabling " + plugin.getName(), e);
            }
            scheduler.cancelTasks(plugin);
            pluginManager.unregister(plugin);
        }
        scheduler.shutdown();
        if (loader != null) {
            try {
                loader.close();
            } catch (IOException e) {
                log.log(Level.WARNING, "Could not close the plugin's class loader", e);
            }
        }
        worlds.clear();
        if (Bukkit.getServer() == this) Bukkit.setServer(null);
        log.info("Stopped");
        consoleLog.uninstall();
        out.flush();
    }

    public boolean isStopped() { return stopped; }
    public StandinPlayer getPlayer() { return player; }
    public StandinWorld getWorld() { return world; }
    public JavaPlugin getPlugin() { return plugin; }

    /** Whether a sender with this op status has the permission: op has all, others those whose plugin.yml default is true. */
    public boolean hasPermission(boolean op, String permission) {
        return op || "true".equals(permissionDefaults.get(permission.toLowerCase(Locale.ROOT)));
    }

    /** Calls every registered handler whose parameter type accepts the event. */
    public void callEvent(org.bukkit.event.Event event) {
        pluginManager.callEvent(event);
    }

    // ---- start ------------------------------------------------------------------------------

    private void startUp(Properties settings, File pluginJar) throws Exception {
        long started = System.nanoTime();
        consoleLog.install();
        Bukkit.setServer(this);
        String worldName = settings.getProperty("world-name", "world").trim();
        long seed = Long.parseLong(settings.getProperty("seed", "12345").trim());
        String generatorName = settings.getProperty("generator", "Lanridor").trim();
        File pluginsFolder = new File(settings.getProperty("plugins-folder", "run/plugins").trim());

        boolean startup = loadPlugin(pluginJar, pluginsFolder);
        PluginDescriptionFile d = plugin.getDescription();
        log.info("Loading " + d.getName() + " v" + d.getVersion());
        plugin.onLoad();
        if (startup) enable();

        if (!plugin.getName().equalsIgnoreCase(generatorName)) {
            throw new IllegalStateException("The generator plugin '" + generatorName + "' is not loaded (loaded: " + plugin.getName() + ")");
        }
        log.info("Preparing level \"" + worldName + "\"");
        ChunkGenerator generator = plugin.getDefaultWorldGenerator(worldName, null);
        if (generator == null) {
            throw new IllegalStateException("Plugin " + plugin.getName() + " gave no generator for world '" + worldName + "'");
        }
        world = new StandinWorld(worldName, seed, generator, pluginManager::callEvent);
        worlds.add(world);
        Location spawn = generator.getFixedSpawnLocation(world, new Random(seed));
        if (spawn != null) world.setSpawnLocation(spawn.getBlockX(), spawn.getBlockY(), spawn.getBlockZ());

        if (!startup) enable();
        player = world.spawnPlayer("Player", out);
        player.setOp(true);
        log.info(String.format(Locale.ROOT, "Done (%.3fs)!", (System.nanoTime() - started) / 1e9));
    }

    private void enable() {
        log.info("Enabling " + plugin.getName() + " v" + plugin.getDescription().getVersion());
        plugin.setEnabled(true);
    }

    /** Reads plugin.yml, copies the jar to the plugins folder, loads and initialises the main class; true if load is STARTUP. */
    private boolean loadPlugin(File pluginJar, File pluginsFolder) throws IOException, ReflectiveOperationException {
        Map<?, ?> yml;
        try (JarFile jar = new JarFile(pluginJar)) {
            JarEntry entry = jar.getJarEntry("plugin.yml");
            if (entry == null) throw new IllegalArgumentException(pluginJar + " holds no plugin.yml");
            try (InputStream in = jar.getInputStream(entry)) {
                Object o = new Yaml().load(in);
                if (!(o instanceof Map<?, ?> m)) throw new IllegalArgumentException("plugin.yml in " + pluginJar + " is not a map");
                yml = m;
            }
        }
        String name = required(yml, "name");
        String main = required(yml, "main");
        String version = String.valueOf(yml.get("version") == null ? "" : yml.get("version"));
        List<String> authors = new ArrayList<>();
        if (yml.get("author") != null) authors.add(String.valueOf(yml.get("author")));
        authors.addAll(strings(yml.get("authors")));
        String website = yml.get("website") == null ? null : String.valueOf(yml.get("website"));
        boolean startup = "STARTUP".equalsIgnoreCase(String.valueOf(yml.get("load")));

        pluginsFolder.mkdirs();
        File jarFile = new File(pluginsFolder, name + ".jar");
        if (!jarFile.exists() || !Files.isSameFile(jarFile.toPath(), pluginJar.toPath())) {
            Files.copy(pluginJar.toPath(), jarFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        loader = new PluginClassLoader(jarFile, StandinServer.class.getClassLoader());
        Class<? extends JavaPlugin> mainClass = Class.forName(main, true, loader).asSubclass(JavaPlugin.class);
        try {
            plugin = mainClass.getDeclaredConstructor().newInstance();
        } catch (InvocationTargetException e) {
            throw new IllegalStateException("Could not construct " + main, e.getCause());
        }

        if (yml.get("commands") instanceof Map<?, ?> cmds) {
            for (Map.Entry<?, ?> e : cmds.entrySet()) {
                Map<?, ?> p = e.getValue() instanceof Map<?, ?> m ? m : Map.of();
                String cmdName = String.valueOf(e.getKey()).toLowerCase(Locale.ROOT);
                StandinCommand c = new StandinCommand(cmdName, plugin, strings(p.get("aliases")),
                        p.get("usage") == null ? "" : String.valueOf(p.get("usage")),
                        p.get("permission") == null ? null : String.valueOf(p.get("permission")));
                commands.put(cmdName, c);
                for (String a : c.getAliases()) aliases.putIfAbsent(a.toLowerCase(Locale.ROOT), c);
            }
        }
        if (yml.get("permissions") instanceof Map<?, ?> perms) {
            for (Map.Entry<?, ?> e : perms.entrySet()) {
                Object def = e.getValue() instanceof Map<?, ?> m ? m.get("default") : null;
                permissionDefaults.put(String.valueOf(e.getKey()).toLowerCase(Locale.ROOT),
                        def == null ? "op" : String.valueOf(def).toLowerCase(Locale.ROOT));
            }
        }
        plugin.init(this, new PluginDescriptionFile(name, version, authors, website), new File(pluginsFolder, name), jarFile, loader);
        return startup;
    }

    private static String required(Map<?, ?> yml, String key) {
        Object v = yml.get(key);
        if (v == null) throw new IllegalArgumentException("plugin.yml has no '" + key + "'");
        return String.valueOf(v);
    }

    private static List<String> strings(Object v) {
        List<String> list = new ArrayList<>();
        if (v instanceof List<?> l) for (Object o : l) list.add(String.valueOf(o));
        else if (v != null) list.add(String.valueOf(v));
        return list;
    }

    // ---- console ----------------------------------------------------------------------------

    private void runConsoleLine(String raw) {
        String line = raw.strip();
        if (line.startsWith("/")) line = line.substring(1);
        if (line.isEmpty() || stopped) return;
        String first = line.split(" ", 2)[0].toLowerCase(Locale.ROOT);
        String rest = line.length() > first.length() ? line.substring(first.length() + 1) : "";
        switch (first) {
            case "stop" -> stop();
            case "tab" -> {
                // keep the trailing space of the raw line: it asks for the completions of a new, empty argument
                String tabLine = raw.stripLeading().substring(raw.stripLeading().startsWith("/") ? 4 : 3).stripLeading();
                if (tabLine.startsWith("/")) tabLine = tabLine.substring(1);
                tab(tabLine);
            }
            case "tp" -> teleport(rest.trim().split(" +"));
            case "locate" -> locate(rest.trim().split(" +"));
            case "breed" -> breed(rest.trim());
            default -> dispatch(line);
        }
    }

    /** Runs a plugin command line ("label args...") as the player. */
    private void dispatch(String line) {
        String[] parts = line.trim().split(" +");
        String label = parts[0];
        String[] args = Arrays.copyOfRange(parts, 1, parts.length);
        StandinCommand command = command(label);
        if (command == null) {
            out.println("Unknown command. Type \"/help\" for help.");
            return;
        }
        if (command.getPermission() != null && !permitted(command.getPermission())) {
            out.println("I'm sorry, but you do not have permission to perform this command.");
            return;
        }
        boolean ok;
        try {
            ok = command.getExecutor() != null && command.getExecutor().onCommand(player, command, label, args);
        } catch (RuntimeException | LinkageError e) {
            log.log(Level.SEVERE, "Unhandled exception executing command '" + label + "' in plugin " + command.getPlugin().getName(), e);
            out.println("An internal error occurred while attempting to perform this command");
            return;
        }
        if (!ok && !command.getUsage().isEmpty()) {
            for (String usageLine : command.getUsage().replace("<command>", label).split("\n")) out.println(usageLine);
        }
    }

    /** Prints the tab completions of a command line, joined by ", ", or "(none)"; without a space, the matching command labels. */
    private void tab(String line) {
        int space = line.indexOf(' ');
        if (space < 0) {
            List<String> labels = new ArrayList<>();
            for (String l : commands.keySet()) if (l.startsWith(line.toLowerCase(Locale.ROOT))) labels.add(l);
            for (String l : aliases.keySet()) if (l.startsWith(line.toLowerCase(Locale.ROOT))) labels.add(l);
            out.println(labels.isEmpty() ? "(none)" : String.join(", ", labels));
            return;
        }
        String label = line.substring(0, space);
        String[] args = line.substring(space + 1).split(" ", -1);
        StandinCommand command = command(label);
        List<String> completions = null;
        // As the host does, an executor that is also a tab completer completes when none is set.
        TabCompleter completer = command == null ? null
                : command.getTabCompleter() != null ? command.getTabCompleter()
                : command.getExecutor() instanceof TabCompleter t ? t : null;
        if (completer != null && (command.getPermission() == null || permitted(command.getPermission()))) {
            try {
                completions = completer.onTabComplete(player, command, label, args);
            } catch (RuntimeException | LinkageError e) {
                log.log(Level.SEVERE, "Exception tab-completing '" + line + "'", e);
            }
        }
        out.println(completions == null || completions.isEmpty() ? "(none)" : String.join(", ", completions));
    }

    /** tp x y z: like the game, a whole-number x or z stands for the block's centre. */
    private void teleport(String[] a) {
        if (a.length != 3) {
            out.println("Usage: tp <x> <y> <z>");
            return;
        }
        double x, y, z;
        try {
            x = coordinate(a[0], true);
            y = coordinate(a[1], false);
            z = coordinate(a[2], true);
        } catch (NumberFormatException e) {
            out.println("Usage: tp <x> <y> <z>");
            return;
        }
        Location here = player.getLocation();
        player.teleport(new Location(player.getWorld(), x, y, z, here.getYaw(), here.getPitch()));
        out.println("Teleported to " + number(x) + ", " + number(y) + ", " + number(z));
    }

    private static double coordinate(String s, boolean centre) {
        double v = Double.parseDouble(s);
        return centre && !s.contains(".") ? v + 0.5 : v;
    }

    private static String number(double v) {
        return v == Math.rint(v) ? String.valueOf((long) v) : String.valueOf(v);
    }

    /** locate structure <key>: a StructuresLocateEvent from the player's location; a listener's result is the only one. */
    private void locate(String[] a) {
        if (a.length != 2 || !a[0].equalsIgnoreCase("structure")) {
            out.println("Usage: locate structure <key>");
            return;
        }
        String s = a[1].toLowerCase(Locale.ROOT);
        int colon = s.indexOf(':');
        NamespacedKey key = colon < 0 ? NamespacedKey.minecraft(s) : new NamespacedKey(s.substring(0, colon), s.substring(colon + 1));
        Location origin = player.getLocation();
        StructuresLocateEvent event = new StructuresLocateEvent(player.getWorld(), origin.clone(), List.of(new LocateStructure(key)));
        pluginManager.callEvent(event);
        StructuresLocateEvent.Result result = event.getResult();
        if (result == null || result.pos() == null) {
            out.println("Could not find a structure of type " + key + " nearby");
            return;
        }
        Location pos = result.pos();
        double dx = pos.getBlockX() - origin.getX(), dz = pos.getBlockZ() - origin.getZ();
        out.println("The " + key + " is at [" + pos.getBlockX() + ", " + pos.getBlockY() + ", " + pos.getBlockZ() + "] ("
                + (int) Math.floor(Math.sqrt(dx * dx + dz * dz)) + " blocks away)");
    }

    /**
     * breed <a> <b>: two villagers by custom name (case-insensitive). Names with spaces are written in
     * double quotes ("Anna Smith" "Bob Jones"); unquoted, the first name is the longest prefix of the
     * words that names a villager and the rest names the other.
     */
    private void breed(String rest) {
        Villager[] pair = rest.startsWith("\"") ? quotedPair(rest) : prefixPair(rest);
        if (pair == null) {
            out.println("Usage: breed <villager> <villager> (names in double quotes, or the longest name first); two different villagers with those names must exist");
            return;
        }
        Villager mother = pair[0], father = pair[1];
        Location m = mother.getLocation(), f = father.getLocation();
        Location at = new Location(m.getWorld(), (m.getX() + f.getX()) / 2, Math.max(m.getY(), f.getY()), (m.getZ() + f.getZ()) / 2);
        Entity spawned = m.getWorld().spawnEntity(at, EntityType.VILLAGER);
        if (!(spawned instanceof LivingEntity child)) {
            out.println("Could not spawn a baby villager");
            return;
        }
        pluginManager.callEvent(new EntityBreedEvent(child, mother, father));
        String childName = ((StandinEntity) child).plainCustomName();
        out.println("A baby villager was born to " + ((StandinEntity) mother).plainCustomName() + " and " + ((StandinEntity) father).plainCustomName() + " at "
                + at.getBlockX() + ", " + at.getBlockY() + ", " + at.getBlockZ()
                + (childName == null ? " (unnamed)" : ", named " + childName));
    }

    private Villager[] quotedPair(String rest) {
        List<String> names = new ArrayList<>();
        int i = 0;
        while (i < rest.length()) {
            if (rest.charAt(i) == ' ') { i++; continue; }
            int end;
            if (rest.charAt(i) == '"') {
                end = rest.indexOf('"', i + 1);
                if (end < 0) return null;
                names.add(rest.substring(i + 1, end));
                i = end + 1;
            } else {
                end = rest.indexOf(' ', i);
                if (end < 0) end = rest.length();
                names.add(rest.substring(i, end));
                i = end;
            }
        }
        return names.size() == 2 ? pair(names.get(0), names.get(1)) : null;
    }

    private Villager[] prefixPair(String rest) {
        for (int i = rest.lastIndexOf(' '); i > 0; i = rest.lastIndexOf(' ', i - 1)) {
            Villager[] p = pair(rest.substring(0, i).trim(), rest.substring(i + 1).trim());
            if (p != null) return p;
        }
        return null;
    }

    private Villager[] pair(String a, String b) {
        Villager first = villager(a, null);
        Villager second = first == null ? null : villager(b, first);
        return second == null ? null : new Villager[] {first, second};
    }

    private Villager villager(String name, Villager not) {
        for (Villager v : world.getEntitiesByClass(Villager.class)) {
            String plain = ((StandinEntity) v).plainCustomName();
            if (v != not && plain != null && plain.strip().equalsIgnoreCase(name)) return v;
        }
        return null;
    }

    /** The player's permission: its own answer, or (op or a plugin.yml default of true). */
    private boolean permitted(String permission) {
        return player.hasPermission(permission) || hasPermission(player.isOp(), permission);
    }

    private StandinCommand command(String label) {
        String l = label.toLowerCase(Locale.ROOT);
        StandinCommand c = commands.get(l);
        return c != null ? c : aliases.get(l);
    }

    // ---- Server -----------------------------------------------------------------------------

    @Override public BukkitScheduler getScheduler() { return scheduler; }
    @Override public StandinPluginManager getPluginManager() { return pluginManager; }
    @Override public List<World> getWorlds() { return List.copyOf(worlds); }

    @Override
    public World getWorld(String name) {
        for (World w : worlds) if (w.getName().equals(name)) return w;
        return null;
    }

    @Override
    public World getWorld(UUID uid) {
        for (World w : worlds) if (w.getUID().equals(uid)) return w;
        return null;
    }

    @Override
    public Entity getEntity(UUID uuid) {
        for (World w : worlds) {
            Entity e = ((StandinWorld) w).getEntity(uuid);
            if (e != null) return e;
        }
        return null;
    }

    @Override
    public synchronized StructureManager getStructureManager() {
        if (structureManager == null) structureManager = new StandinStructureManager();
        return structureManager;
    }

    @Override public BlockData createBlockData(String data) { return BlockDatas.parse(data); }
    @Override public BlockData createBlockData(Material material) { return BlockDatas.of(material); }
    @Override public LootTable getLootTable(NamespacedKey key) { return key == null ? null : new KeyedLootTable(key); }
    @Override public PluginCommand getPluginCommand(String name) { return name == null ? null : command(name); }
}
