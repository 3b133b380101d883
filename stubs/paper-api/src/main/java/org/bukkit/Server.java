// Stand-in for the Paper API: only the members Lanridor calls.
package org.bukkit;

import java.util.List;
import java.util.UUID;
import org.bukkit.block.data.BlockData;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Entity;
import org.bukkit.loot.LootTable;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.structure.StructureManager;

public interface Server {
    BukkitScheduler getScheduler();
    PluginManager getPluginManager();
    World getWorld(String name);
    World getWorld(UUID uid);
    List<World> getWorlds();
    Entity getEntity(UUID uuid);
    StructureManager getStructureManager();
    /** Parses "minecraft:name[key=value,...]"; throws IllegalArgumentException when it cannot. */
    BlockData createBlockData(String data);
    BlockData createBlockData(Material material);
    LootTable getLootTable(NamespacedKey key);
    /** Hook for JavaPlugin.getCommand: the command declared in plugin.yml, or null. */
    PluginCommand getPluginCommand(String name);
}
