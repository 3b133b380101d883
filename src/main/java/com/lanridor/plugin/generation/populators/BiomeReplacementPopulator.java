/*
 * Swaps some columns of jungle, birch forest, dark forest and swamp for bamboo jungle, cherry
 * grove, pale garden or mangrove swamp when the matching config option is on. populate samples
 * each column's biome at y 64, getReplacementBiome decides with a Random seeded only by the
 * column's coordinates, and a changed column is rewritten over the whole world height.
 */
package com.lanridor.plugin.generation.populators;

import com.lanridor.plugin.LanridorPlugin;
import com.lanridor.plugin.compat.VersionCompat;
import com.lanridor.plugin.config.ConfigManager;

import java.util.Optional;
import java.util.Random;

import org.bukkit.World;
import org.bukkit.block.Biome;
import org.bukkit.generator.BlockPopulator;
import org.bukkit.generator.LimitedRegion;
import org.bukkit.generator.WorldInfo;
import org.jetbrains.annotations.NotNull;

/**
 * Populator that handles biome replacements
 */
public class BiomeReplacementPopulator extends BlockPopulator {
    
    private final LanridorPlugin plugin;
    private final ConfigManager configManager;
    
    /**
     * Looked up by name once at class load; when the biome is absent the Optional is empty and
     * dark forests stay unchanged.
     */
    private static final Optional<Biome> PALE_GARDEN_BIOME = VersionCompat.biome("PALE_GARDEN");
    
    public BiomeReplacementPopulator(LanridorPlugin plugin) {
        this.plugin = plugin;
        this.configManager = plugin.getConfigManager();
    }
    
    @Override
    public void populate(@NotNull WorldInfo worldInfo, @NotNull Random random, int chunkX, int chunkZ, 
                        @NotNull LimitedRegion limitedRegion) {
        if (!configManager.isBiomeEnhancementsEnabled()) {
            return;
        }
        
        World world = limitedRegion.getWorld();
        if (world == null) return;
        
        // Process each block column in the chunk
        for (int x = 0; x < 16; x++) {
            for (int z = 0; z < 16; z++) {
                int worldX = chunkX * 16 + x;
                int worldZ = chunkZ * 16 + z;
                
                // Get current biome
                Biome currentBiome = limitedRegion.getBiome(worldX, 64, worldZ);
                
                // Check if we should replace this biome
                Biome newBiome = getReplacementBiome(currentBiome, random, worldX, worldZ);
                
                if (newBiome != currentBiome) {
                    // Replace biome throughout the column
                    for (int y = world.getMinHeight(); y < world.getMaxHeight(); y += 4) {
                        try {
                            limitedRegion.setBiome(worldX, y, worldZ, newBiome);
                        } catch (Exception e) {
                            // Skip positions the region rejects
                        }
                    }
                }
            }
        }
    }
    
    /**
     * Check if a biome should be replaced and return the replacement
     */
    private Biome getReplacementBiome(Biome originalBiome, Random random, int worldX, int worldZ) {
        // Use world coordinates for consistent replacement
        Random replacementRandom = new Random(((long) worldX << 16) + worldZ + 12345L);
        
        // Seed example: worldX 1, worldZ 2 gives (1 << 16) + 2 + 12345 = 77883, so each column
        // gets the same first draw on every run, independent of world seed and the populator's
        // Random.
        if (originalBiome == Biome.JUNGLE) {
            if (configManager.isBambooJungleEnabled() && replacementRandom.nextDouble() < 0.3) {
                return Biome.BAMBOO_JUNGLE;
            }
        } else if (originalBiome == Biome.BIRCH_FOREST) {
            if (configManager.isCherryGroveEnabled() && replacementRandom.nextDouble() < 0.15) {
                return Biome.CHERRY_GROVE;
            }
        } else if (originalBiome == Biome.DARK_FOREST) {
            if (configManager.isPaleGardenEnabled() && replacementRandom.nextDouble() < 0.1 && PALE_GARDEN_BIOME.isPresent()) {
                return PALE_GARDEN_BIOME.get();
            }
        } else if (originalBiome == Biome.SWAMP) {
            if (configManager.isMangroveSwampEnabled() && replacementRandom.nextDouble() < 0.4) {
                return Biome.MANGROVE_SWAMP;
            }
        }
        
        // Unlisted biomes, disabled options and failed rolls return the original biome, so
        // populate skips the write.
        return originalBiome;
    }
}
