/*
 * A block populator whose populate makes no change to the limited region, so every chunk passes
 * through it as generated; it stores the plugin and world given at construction.
 */
package com.lanridor.plugin.generation.populators;

import com.lanridor.plugin.LanridorPlugin;

import java.util.Random;

import org.bukkit.World;
import org.bukkit.generator.BlockPopulator;
import org.bukkit.generator.LimitedRegion;
import org.bukkit.generator.WorldInfo;
import org.jetbrains.annotations.NotNull;

public class StructureAdaptorPopulator extends BlockPopulator {

    private final LanridorPlugin plugin;
    private final World world;

    public StructureAdaptorPopulator(LanridorPlugin plugin, World world) {
        this.plugin = plugin;
        this.world = world;
    }

    /**
     * Receives the chunk and returns at once.
     */
    @Override
    public void populate(@NotNull WorldInfo worldInfo, @NotNull Random random,
                        int chunkX, int chunkZ, @NotNull LimitedRegion limitedRegion) {
    }
}
