/*
 * Turns grass under villagers into dirt paths on a repeating timer and, when enabled, wears those
 * paths into other blocks. start() and stop() schedule and cancel an asynchronous timer whose
 * handle is kept in task, and each tick of it calls runUpdate. runUpdate checks the config, skips
 * worlds whose mobGriefing rule is not true and schedules one main-thread task per remaining world
 * to read villagers and change blocks. The enabled flags and chances are read from ConfigManager
 * on each run or roll, so a config reload affects the next run, but the interval is read only in
 * start().
 */
package com.lanridor.plugin.tasks;

import com.lanridor.plugin.LanridorPlugin;
import com.lanridor.plugin.config.ConfigManager;

import java.util.Random;

import org.bukkit.Bukkit;
import org.bukkit.GameRule;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.entity.Villager;
import org.bukkit.scheduler.BukkitTask;

/**
 * Periodically updates the blocks under villagers to create paths.
 * Checks GameRule.MOB_GRIEFING.
 */
public class VillagerPathUpdater {

    private final LanridorPlugin plugin;
    private final ConfigManager configManager;
    /**
     * Single source for every grass and degradation roll, across all worlds and runs.
     */
    private final Random random = new Random();
    /**
     * Null whenever the updater is not scheduled. Both stop() and runUpdate() reset it to null
     * after cancelling, holding this object's lock as start() does.
     */
    private BukkitTask task;

    public VillagerPathUpdater(LanridorPlugin plugin) {
        this.plugin = plugin;
        this.configManager = plugin.getConfigManager();
    }

    /**
     * Starts the asynchronous task for villager path updates.
     */
    public synchronized void start() {
        // A cancelled handle that was never cleared counts as stopped, so start() schedules a
        // fresh timer over it.
        if (task != null && !task.isCancelled()) {
            plugin.getLogger().warning("VillagerPathUpdater task already running.");
            return;
        }
        if (!configManager.isVillagerPathingEnabled()) {
            plugin.getLogger().info("Villager pathing feature is disabled in config.");
            return;
        }

        // The interval is both the initial delay and the period: with 100, the first update runs
        // 100 ticks after start() and then every 100 ticks.
        int interval = configManager.getVillagerPathTaskInterval();
        if (interval <= 0) {
            plugin.getLogger().warning("Villager pathing task interval is zero or negative, disabling feature.");
            return;
        }

        plugin.getLogger().info("Starting VillagerPathUpdater task with interval: " + interval + " ticks.");
        // runUpdate runs off the main thread, so there it only reads config, worlds and game rules
        // and leaves entity and block work to runTask.
        task = Bukkit.getScheduler().runTaskTimerAsynchronously(plugin, this::runUpdate, interval, interval);
    }

    /**
     * Stops the asynchronous task.
     */
    public synchronized void stop() {
        // A second call finds task null and does nothing.
        if (task != null) {
            task.cancel();
            task = null;
            plugin.getLogger().info("Stopped VillagerPathUpdater task.");
        }
    }

    /**
     * The core logic run periodically by the scheduler.
     */
    private void runUpdate() {
        // Check if pathing was disabled via config reload
        if (!configManager.isVillagerPathingEnabled()) {
            // Locking on this matches start() and stop(); the null check keeps the task from being
            // cancelled and logged twice if stop() already cleared it.
            synchronized (this) {
                if (this.task != null) {
                    this.task.cancel();
                    this.task = null;
                    plugin.getLogger().info("Villager pathing disabled via config reload. Stopping task.");
                }
            }
            return;
        }

        for (World world : Bukkit.getWorlds()) {
            // Check if the world allows mob griefing (a proxy for block modification)
            Boolean mobGriefingAllowed = world.getGameRuleValue(GameRule.MOB_GRIEFING);
            // getGameRuleValue returns a Boolean, and a null result is treated the same as false.
            if (mobGriefingAllowed == null || !mobGriefingAllowed) {
                continue; // Skip this world if mob griefing is not allowed
            }

            // Entity access and block modification happen on the main thread, one task per world.
             Bukkit.getScheduler().runTask(plugin, () -> {
                // Read once per world task, so every villager in one pass sees the same
                // degradation setting, while the grass chance is read again for each villager.
                boolean degradationEnabled = configManager.isPathDegradationEnabled(); // Read config inside sync task
                for (Villager villager : world.getEntitiesByClass(Villager.class)) {
                    if (villager.isValid() && !villager.isDead()) {
                        // The block checked is the one directly below the block that holds the
                        // villager's location.
                        Block blockUnder = villager.getLocation().getBlock().getRelative(BlockFace.DOWN);
                        Material currentType = blockUnder.getType();

                        if (currentType == Material.GRASS_BLOCK) {
                            // nextDouble is in [0, 1), so a chance of 0 never converts and a
                            // chance of 1 or more always does.
                            if (random.nextDouble() < configManager.getGrassToPathChance()) {
                                blockUnder.setType(Material.DIRT_PATH);
                                plugin.getLogger().finest(() -> "Villager at " + villager.getLocation().toVector() + " turned GRASS_BLOCK to DIRT_PATH in world '" + world.getName() + "'.");
                            }
                        } else if (degradationEnabled && currentType == Material.DIRT_PATH) {
                            // A single roll is compared with running totals in a fixed order: with
                            // mossy 0.05, cobble 0.10 and stone 0.05, a roll of 0.12 fails the
                            // 0.05 check, passes at 0.15 and gives COBBLESTONE. A roll at or above
                            // the sum of all five chances leaves the path unchanged, and when the
                            // sum exceeds 1 the later outcomes lose their share.
                            double chance = random.nextDouble();
                            double cumulativeChance = 0.0;

                            cumulativeChance += configManager.getPathToMossyCobbleChance();
                            if (chance < cumulativeChance) {
                                blockUnder.setType(Material.MOSSY_COBBLESTONE);
                                plugin.getLogger().finest(() -> "Villager at " + villager.getLocation().toVector() + " degraded DIRT_PATH to MOSSY_COBBLESTONE in world '" + world.getName() + "'.");
                                // continue moves on to the next villager, so one roll changes the
                                // block at most once.
                                continue; 
                            }

                            cumulativeChance += configManager.getPathToCobbleChance();
                            if (chance < cumulativeChance) {
                                blockUnder.setType(Material.COBBLESTONE);
                                plugin.getLogger().finest(() -> "Villager at " + villager.getLocation().toVector() + " degraded DIRT_PATH to COBBLESTONE in world '" + world.getName() + "'.");
                                continue;
                            }

                            cumulativeChance += configManager.getPathToStoneChance();
                            if (chance < cumulativeChance) {
                                blockUnder.setType(Material.STONE);
                                plugin.getLogger().finest(() -> "Villager at " + villager.getLocation().toVector() + " degraded DIRT_PATH to STONE in world '" + world.getName() + "'.");
                                continue;
                            }

                            cumulativeChance += configManager.getPathToGravelChance();
                            if (chance < cumulativeChance) {
                                blockUnder.setType(Material.GRAVEL);
                                plugin.getLogger().finest(() -> "Villager at " + villager.getLocation().toVector() + " degraded DIRT_PATH to GRAVEL in world '" + world.getName() + "'.");
                                continue;
                            }

                            cumulativeChance += configManager.getPathToCoarseDirtChance();
                            if (chance < cumulativeChance) {
                                blockUnder.setType(Material.COARSE_DIRT);
                                plugin.getLogger().finest(() -> "Villager at " + villager.getLocation().toVector() + " degraded DIRT_PATH to COARSE_DIRT in world '" + world.getName() + "'.");
                                continue;
                            }
                        }
                    }
                }
            });
        }
    }
}
