// Stand-in for the Paper API: only the members Lanridor calls.
package org.bukkit;

import java.util.List;
import java.util.UUID;
import org.bukkit.block.data.BlockData;
import org.bukkit.entity.Entity;
import org.bukkit.loot.LootTable;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.structure.StructureManager;

public final class Bukkit {
    private static Server server;

    private Bukkit() { }

    /** Hook: the stand-in server registers itself at start (null to clear it). */
    public static void setServer(Server s) {
        // Replaces any server already set and accepts null, whereas Bukkit's own setter throws
        // once a server is set.
        server = s;
    }

    public static Server getServer() { return server; }
    public static BukkitScheduler getScheduler() { return server.getScheduler(); }
    public static World getWorld(String name) { return server.getWorld(name); }
    public static World getWorld(UUID uid) { return server.getWorld(uid); }
    public static List<World> getWorlds() { return server.getWorlds(); }
    public static Entity getEntity(UUID uuid) { return server.getEntity(uuid); }
    public static StructureManager getStructureManager() { return server.getStructureManager(); }
    public static BlockData createBlockData(Material material) { return server.createBlockData(material); }
    public static LootTable getLootTable(NamespacedKey key) { return server.getLootTable(key); }
}
