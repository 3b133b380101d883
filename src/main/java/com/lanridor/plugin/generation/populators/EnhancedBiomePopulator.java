/*
 * Post-processes each generated chunk column by column, using the biome sampled at Y 64 to decide
 * what to change. For every column, populate runs three passes in a fixed order: cold-biome
 * surface swaps, then biome-specific block swaps (cherry, bamboo, pale garden, mangrove), then
 * surface plant placement, so later passes see blocks that earlier ones changed. All switches,
 * chances and densities come from the plugin's ConfigManager and are read at each check. The
 * single Random passed to populate drives every probabilistic choice. Blocks and biomes looked up
 * by name are held as Optionals, and any step that needs an empty one places nothing.
 */
package com.lanridor.plugin.generation.populators;

import com.lanridor.plugin.LanridorPlugin;
import com.lanridor.plugin.compat.VersionCompat;
import com.lanridor.plugin.config.ConfigManager;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Optional;
import java.util.Random;
import java.util.Set;

import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Biome;
import org.bukkit.block.data.BlockData;
import org.bukkit.block.data.type.Bamboo;
import org.bukkit.generator.BlockPopulator;
import org.bukkit.generator.LimitedRegion;
import org.bukkit.generator.WorldInfo;
import org.jetbrains.annotations.NotNull;

/**
 * The biome sets below are fixed lookup tables, each tested with contains on the current column's
 * biome. A biome may sit in several sets: FOREST is in both the leaf litter and bush sets, and
 * DESERT is in both the cactus flower and dry grass sets.
 */
public class EnhancedBiomePopulator extends BlockPopulator {

    private final LanridorPlugin plugin;
    /**
     * Cached from the plugin at construction; every feature switch and chance below queries it at
     * the moment of the check.
     */
    private final ConfigManager configManager;

    /**
     * Membership here decides both whether cold enhancements run for a column and which
     * neighbouring columns count toward its cold intensity.
     */
    private static final Set<Biome> COLD_BIOMES = new HashSet<>(Arrays.asList(
        Biome.SNOWY_PLAINS,
        Biome.SNOWY_TAIGA,
        Biome.ICE_SPIKES,
        Biome.FROZEN_PEAKS,
        Biome.SNOWY_SLOPES,
        Biome.GROVE,
        Biome.FROZEN_OCEAN,
        Biome.DEEP_FROZEN_OCEAN,
        Biome.FROZEN_RIVER
    ));

    /**
     * This set and the plant sets below gate placement in generateNewPlants, together with a
     * surface-block rule and a configured chance.
     */
    private static final Set<Biome> FIREFLY_BUSH_BIOMES = new HashSet<>(Arrays.asList(
        Biome.MEADOW,
        Biome.FLOWER_FOREST,
        Biome.BIRCH_FOREST,
        Biome.OLD_GROWTH_BIRCH_FOREST
    ));

    private static final Set<Biome> LEAF_LITTER_BIOMES = new HashSet<>(Arrays.asList(
        Biome.FOREST,
        Biome.DARK_FOREST,
        Biome.TAIGA,
        Biome.OLD_GROWTH_PINE_TAIGA,
        Biome.OLD_GROWTH_SPRUCE_TAIGA,
        Biome.JUNGLE,
        Biome.SPARSE_JUNGLE,
        Biome.BAMBOO_JUNGLE
    ));

    // Biomes where cactus flowers can spawn
    private static final Set<Biome> CACTUS_FLOWER_BIOMES = new HashSet<>(Arrays.asList(
        Biome.DESERT,
        Biome.BADLANDS,
        Biome.ERODED_BADLANDS
    ));

    private static final Set<Biome> BUSH_BIOMES = new HashSet<>(Arrays.asList(
        Biome.FOREST,
        Biome.TAIGA,
        Biome.OLD_GROWTH_PINE_TAIGA,
        Biome.OLD_GROWTH_SPRUCE_TAIGA,
        Biome.PLAINS,
        Biome.SUNFLOWER_PLAINS,
        Biome.SWAMP,
        Biome.MANGROVE_SWAMP
    ));

    /**
     * Both biomes in the tall dry grass set are also listed here, so tall dry grass can only
     * appear once this set's gate has passed.
     */
    private static final Set<Biome> DRY_GRASS_BIOMES = new HashSet<>(Arrays.asList(
        Biome.SAVANNA,
        Biome.SAVANNA_PLATEAU,
        Biome.DESERT,
        Biome.BADLANDS,
        Biome.ERODED_BADLANDS,
        Biome.STONY_PEAKS
    ));

    // Biomes that have tall dry grass patches
    private static final Set<Biome> TALL_DRY_GRASS_BIOMES = new HashSet<>(Arrays.asList(
        Biome.SAVANNA_PLATEAU,
        Biome.ERODED_BADLANDS
    ));

    // Biomes where wildflowers can spawn
    private static final Set<Biome> WILDFLOWER_BIOMES = new HashSet<>(Arrays.asList(
        Biome.MEADOW,
        Biome.PLAINS,
        Biome.SUNFLOWER_PLAINS,
        Biome.CHERRY_GROVE
    ));

    /**
     * When this is empty no biome can equal it, so the pale garden branch in
     * applyBiomeBlockReplacements is never taken.
     */
    private static final Optional<Biome> PALE_GARDEN_BIOME = VersionCompat.biome("PALE_GARDEN");

    /**
     * Each of these is empty when the name does not resolve to a Material. Every placement that
     * uses one checks isPresent first and otherwise leaves the block as it was.
     */
    private static final Optional<Material> FIREFLY_BUSH_MATERIAL = VersionCompat.material("FIREFLY_BUSH");
    private static final Optional<Material> LEAF_LITTER_MATERIAL = VersionCompat.material("LEAF_LITTER");
    private static final Optional<Material> BUSH_MATERIAL = VersionCompat.material("BUSH");
    private static final Optional<Material> SHORT_DRY_GRASS_MATERIAL = VersionCompat.material("SHORT_DRY_GRASS");
    private static final Optional<Material> TALL_DRY_GRASS_MATERIAL = VersionCompat.material("TALL_DRY_GRASS");
    private static final Optional<Material> PALE_OAK_LOG_MATERIAL = VersionCompat.material("PALE_OAK_LOG");
    private static final Optional<Material> PALE_OAK_LEAVES_MATERIAL = VersionCompat.material("PALE_OAK_LEAVES");
    private static final Optional<Material> CLOSED_EYEBLOSSOM_MATERIAL = VersionCompat.material("CLOSED_EYEBLOSSOM");

    /**
     * The config manager is fetched once here, so populate relies on it having been non-null at
     * construction.
     */
    public EnhancedBiomePopulator(LanridorPlugin plugin) {
        this.plugin = plugin;
        this.configManager = plugin.getConfigManager();
    }

    @Override
    public void populate(@NotNull WorldInfo worldInfo, @NotNull Random random,
                        int chunkX, int chunkZ, @NotNull LimitedRegion limitedRegion) {

        // Master switch: when it is off, all three passes are skipped and the chunk is left
        // untouched.
        if (!configManager.isBiomeEnhancementsEnabled()) {
            return;
        }

        World world = limitedRegion.getWorld();
        // Without a world there is no max height to bound the vertical scan, so nothing is done.
        if (world == null) return;

        // The scan range runs from the region's buffer value up to the world's max height minus
        // that same buffer. Every per-column method loops y from minY inclusive to maxY exclusive.
        int minY = limitedRegion.getBuffer();
        int maxY = world.getMaxHeight() - limitedRegion.getBuffer();

        for (int x = 0; x < 16; x++) {
            for (int z = 0; z < 16; z++) {
                // Local offsets 0 to 15 become world coordinates, which is what LimitedRegion
                // takes; for example, chunkX 2 and x 5 give worldX 37.
                int worldX = chunkX * 16 + x;
                int worldZ = chunkZ * 16 + z;

                // Sample biome at a representative Y level
                Biome biome = limitedRegion.getBiome(worldX, 64, worldZ);

                // Apply cold biome enhancements
                if (COLD_BIOMES.contains(biome)) {
                    // This runs before the other passes, so a grass block it turns to snow no
                    // longer counts as grass for any later grass check in the same column.
                    applyColdBiomeEnhancements(limitedRegion, worldX, worldZ, minY, maxY, random);
                }

                // Apply enhanced biome-specific block replacements
                applyBiomeBlockReplacements(limitedRegion, worldX, worldZ, minY, maxY, biome, random);

                // Generate new plants based on biome
                generateNewPlants(limitedRegion, worldX, worldZ, minY, maxY, biome, random);
            }
        }
    }

    /**
     * Both switches are checked up front so that the neighbour sampling is skipped when neither
     * swap is enabled.
     */
    private void applyColdBiomeEnhancements(LimitedRegion limitedRegion, int x, int z, int minY, int maxY, Random random) {
        if (!configManager.isReplaceGrassWithSnow() && !configManager.isReplaceDirtWithCoarseDirt()) {
            return;
        }

        // Calculate cold biome intensity based on continuous blending
        // This prevents harsh transitions between biomes
        Biome centerBiome = limitedRegion.getBiome(x, 64, z);
        // Intensity is the cold share of the 3x3 neighbourhood, so it only takes values n/9.
        // Because the centre column is cold, it is at least 1/9.
        double coldIntensity = getColdBiomeIntensity(limitedRegion, x, z, centerBiome, random);

        // Only replace blocks if we have a strong enough cold intensity
        for (int y = minY; y < maxY; y++) {
            // With ninths the thresholds work out as follows: 8/9 or 9/9 (above 0.8) always turns
            // grass to snow. From 5/9 to 7/9, grass turns with a probability equal to the
            // intensity, so 5/9 gives about a 56% chance. At 4/9 or less, grass is left alone.
            Material material = limitedRegion.getType(x, y, z);

            if (configManager.isReplaceGrassWithSnow() && material == Material.GRASS_BLOCK) {
                // Use cold intensity to create natural transitions
                if (coldIntensity > 0.8) {
                    // Full cold biome - always replace
                    limitedRegion.setType(x, y, z, Material.SNOW_BLOCK);
                } else if (coldIntensity > 0.5) {
                    // Transition zone - use random chance based on intensity
                    if (random.nextDouble() < coldIntensity) {
                        limitedRegion.setType(x, y, z, Material.SNOW_BLOCK);
                    }
                }
                // Below 0.5 intensity = no snow replacement (biome edge)
            }

            // Coarse dirt needs an intensity above 0.6, meaning at least 6/9 cold neighbours. At
            // 6/9 each dirt block converts with about a 67% chance, with a fresh random draw per
            // block.
            if (configManager.isReplaceDirtWithCoarseDirt() && material == Material.DIRT) {
                // Coarse dirt only replaces in strong cold zones
                if (coldIntensity > 0.6 && random.nextDouble() < coldIntensity) {
                    limitedRegion.setType(x, y, z, Material.COARSE_DIRT);
                }
            }
        }
    }

    /**
     * Returns 0.0 for a non-cold centre. Otherwise it counts cold biomes over the nine columns at
     * dx and dz from -1 to 1, sampled at Y 64.
     */
    private double getColdBiomeIntensity(LimitedRegion limitedRegion, int x, int z, Biome centerBiome, Random random) {
        // Check if this is a cold biome
        if (!COLD_BIOMES.contains(centerBiome)) {
            return 0.0;
        }

        // Sample surrounding area to calculate intensity
        int coldCount = 0;
        int totalCount = 0;

        for (int dx = -1; dx <= 1; dx++) {
            for (int dz = -1; dz <= 1; dz++) {
                // Any exception from the lookup is counted as cold, since the centre is known to
                // be cold at this point. Both branches increment totalCount, so it is always 9 and
                // the final division never divides by zero.
                try {
                    Biome checkBiome = limitedRegion.getBiome(x + dx, 64, z + dz);
                    if (COLD_BIOMES.contains(checkBiome)) {
                        coldCount++;
                    }
                    totalCount++;
                } catch (Exception e) {
                    // If outside region, assume it's the same type as center
                    if (COLD_BIOMES.contains(centerBiome)) {
                        coldCount++;
                    }
                    totalCount++;
                }
            }
        }

        // Return the ratio of cold biome samples
        return (double) coldCount / totalCount;
    }

    /**
     * Picks at most one biome-specific pass per column because the branches are exclusive; biomes
     * that match none of them pass through unchanged.
     */
    private void applyBiomeBlockReplacements(LimitedRegion limitedRegion, int x, int z, int minY, int maxY, Biome biome, Random random) {
        if (biome == Biome.CHERRY_GROVE) {
            applyCherryGroveBlocks(limitedRegion, x, z, minY, maxY, random);
        } else if (biome == Biome.BAMBOO_JUNGLE) {
            applyBambooJungleBlocks(limitedRegion, x, z, minY, maxY, random);
        } else if (PALE_GARDEN_BIOME.isPresent() && PALE_GARDEN_BIOME.get() == biome) {
            applyPaleGardenBlocks(limitedRegion, x, z, minY, maxY, random);
        } else if (biome == Biome.MANGROVE_SWAMP) {
            applyMangroveSwampBlocks(limitedRegion, x, z, minY, maxY, random);
        }
    }

    private void applyCherryGroveBlocks(LimitedRegion limitedRegion, int x, int z, int minY, int maxY, Random random) {
        // Every oak log and oak leaf block in the column becomes its cherry counterpart, with no
        // chance involved.
        if (!configManager.isCherryGroveEnabled()) return;

        // Replace Oak Log/Leaves with Cherry variants
        for (int y = minY; y < maxY; y++) {
            Material material = limitedRegion.getType(x, y, z);

            if (material == Material.OAK_LOG) {
                limitedRegion.setType(x, y, z, Material.CHERRY_LOG);
            } else if (material == Material.OAK_LEAVES) {
                limitedRegion.setType(x, y, z, Material.CHERRY_LEAVES);
            }
        }
    }

    private void applyBambooJungleBlocks(LimitedRegion limitedRegion, int x, int z, int minY, int maxY, Random random) {
        if (!configManager.isBambooJungleEnabled()) return;

        for (int y = minY; y < maxY; y++) {
            // The material is read once before any change. A grass block turned to podzol in this
            // same step is therefore still treated as grass for the bamboo check and can still get
            // a stalk.
            Material material = limitedRegion.getType(x, y, z);

            // Replace grass with podzol
            if (configManager.isPodzolEnabled() &&
                (material == Material.DIRT || material == Material.GRASS_BLOCK) &&
                random.nextDouble() < 0.3) {
                // The podzol chance is a fixed 0.3 per dirt or grass block, not a configured
                // value.
                limitedRegion.setType(x, y, z, Material.PODZOL);
            }

            // Generate bamboo stalks on grass
            if (configManager.isBambooGenerationEnabled() &&
                material == Material.GRASS_BLOCK) {

                // Check if there's air above for bamboo
                Material above = limitedRegion.getType(x, y + 1, z);
                // The bamboo density is compared directly against nextDouble, so it acts as a
                // probability from 0 to 1 for each grass block with air above.
                if (above == Material.AIR && random.nextDouble() < configManager.getBambooDensity()) {
                    generateBambooStalk(limitedRegion, x, y + 1, z, random);
                }
            }
        }
    }

    /**
     * Grows upward from y and stops early at the first non-air block or at the world's max height,
     * so a stalk can end up shorter than the rolled height.
     */
    private void generateBambooStalk(LimitedRegion limitedRegion, int x, int y, int z, Random random) {
        // Generate a bamboo stalk of random height (3-10 blocks)
        int height = 3 + random.nextInt(8);

        for (int i = 0; i < height && y + i < limitedRegion.getWorld().getMaxHeight(); i++) {
            // Check if we can place bamboo here
            Material currentBlock = limitedRegion.getType(x, y + i, z);
            if (currentBlock != Material.AIR) break;

            // Create bamboo block data
            BlockData bambooData = Material.BAMBOO.createBlockData();

            // Configure bamboo properties safely
            if (bambooData instanceof Bamboo) {
                Bamboo bamboo = (Bamboo) bambooData;

                // Set age
                bamboo.setAge(random.nextInt(2)); // 0 or 1

                // Set leaves based on height position
                if (i == height - 1) {
                    // Top of bamboo - large leaves
                    bamboo.setLeaves(Bamboo.Leaves.LARGE);
                } else if (i >= height - 3) {
                    // Upper section - small or large leaves
                    bamboo.setLeaves(random.nextBoolean() ? Bamboo.Leaves.SMALL : Bamboo.Leaves.LARGE);
                }
            }

            // Fresh block data is created for each segment, so each one carries its own age and
            // leaves.
            limitedRegion.setBlockData(x, y + i, z, bambooData);
        }
    }

    private void applyPaleGardenBlocks(LimitedRegion limitedRegion, int x, int z, int minY, int maxY, Random random) {
        if (!configManager.isPaleGardenEnabled()) return;

        // Replace Oak Log/Leaves with Pale Oak variants and place Eyeblossoms
        for (int y = minY; y < maxY; y++) {
            Material material = limitedRegion.getType(x, y, z);

            // The chain is exclusive, so eyeblossoms are only considered on grass blocks. A
            // missing pale oak material leaves the oak block unchanged.
            if (material == Material.OAK_LOG) {
                if (PALE_OAK_LOG_MATERIAL.isPresent()) {
                    limitedRegion.setType(x, y, z, PALE_OAK_LOG_MATERIAL.get());
                }
            } else if (material == Material.OAK_LEAVES) {
                if (PALE_OAK_LEAVES_MATERIAL.isPresent()) {
                    limitedRegion.setType(x, y, z, PALE_OAK_LEAVES_MATERIAL.get());
                }
            } else if (configManager.isEyeblossomEnabled() && material == Material.GRASS_BLOCK) {
                // Place Eyeblossoms on grass
                Material above = limitedRegion.getType(x, y + 1, z);
                if (above == Material.AIR &&
                    random.nextDouble() < configManager.getEyeblossomSpawnChance() &&
                    CLOSED_EYEBLOSSOM_MATERIAL.isPresent()) {
                    // The next loop step reads this eyeblossom, which matches none of the
                    // branches, so it is not processed again.
                    limitedRegion.setType(x, y + 1, z, CLOSED_EYEBLOSSOM_MATERIAL.get());
                }
            }
        }
    }

    private void applyMangroveSwampBlocks(LimitedRegion limitedRegion, int x, int z, int minY, int maxY, Random random) {
        if (!configManager.isMangroveSwampEnabled()) return;

        // Replace dirt with mud and Oak Log/Leaves with Mangrove variants
        for (int y = minY; y < maxY; y++) {
            Material material = limitedRegion.getType(x, y, z);

            // Replace dirt with mud (but not in all places)
            if (configManager.isMudBlocksEnabled() &&
                material == Material.DIRT &&
                random.nextDouble() < configManager.getMudReplacementChance()) {
                // Each dirt block gets its own draw against the configured mud chance, so only
                // part of the dirt becomes mud.
                limitedRegion.setType(x, y, z, Material.MUD);
            }

            // Replace Oak Log/Leaves with Mangrove variants
            if (material == Material.OAK_LOG) {
                limitedRegion.setType(x, y, z, Material.MANGROVE_LOG);
            } else if (material == Material.OAK_LEAVES) {
                limitedRegion.setType(x, y, z, Material.MANGROVE_LEAVES);
            }
        }
    }

    /**
     * Plants go only on the topmost solid block. Each feature below can write to the same block
     * above it, and aboveSurface is read only once, so a later feature overwrites an earlier one.
     * For example, in FOREST a bush replaces leaf litter placed in the same column.
     */
    private void generateNewPlants(LimitedRegion limitedRegion, int x, int z, int minY, int maxY, Biome biome, Random random) {
        // Find the surface level
        int surfaceY = findSurfaceLevel(limitedRegion, x, z, minY, maxY);
        if (surfaceY == -1) return;

        Material surfaceBlock = limitedRegion.getType(x, surfaceY, z);
        Material aboveSurface = limitedRegion.getType(x, surfaceY + 1, z);

        // Any non-air block above the surface rules out all four plant features for this column.
        if (aboveSurface != Material.AIR) return; // No room for plants

        // Firefly Bushes in suitable biomes
        if (configManager.isFireflyBushEnabled() &&
            FIREFLY_BUSH_BIOMES.contains(biome) &&
            surfaceBlock == Material.GRASS_BLOCK &&
            random.nextDouble() < configManager.getFireflyBushSpawnChance() &&
            FIREFLY_BUSH_MATERIAL.isPresent()) {

            limitedRegion.setType(x, surfaceY + 1, z, FIREFLY_BUSH_MATERIAL.get());
        }

        // Leaf Litter on forest floors
        if (configManager.isLeafLitterEnabled() &&
            LEAF_LITTER_BIOMES.contains(biome)) {

            // Can appear on grass, dirt, podzol and coarse dirt
            boolean isForestFloor = surfaceBlock == Material.GRASS_BLOCK ||
                                  surfaceBlock == Material.PODZOL ||
                                  surfaceBlock == Material.DIRT ||
                                  surfaceBlock == Material.COARSE_DIRT;

            if (isForestFloor &&
                random.nextDouble() < configManager.getLeafLitterSpawnChance() &&
                LEAF_LITTER_MATERIAL.isPresent()) {

                limitedRegion.setType(x, surfaceY + 1, z, LEAF_LITTER_MATERIAL.get());
            }
        }

        // Bushes in forest, plains and swamp biomes
        if (configManager.isBushEnabled() &&
            BUSH_BIOMES.contains(biome) &&
            surfaceBlock == Material.GRASS_BLOCK &&
            random.nextDouble() < configManager.getBushSpawnChance() &&
            BUSH_MATERIAL.isPresent()) {

            limitedRegion.setType(x, surfaceY + 1, z, BUSH_MATERIAL.get());
        }

        // Dry Grass in arid/dry biomes
        if (configManager.isDryGrassEnabled() &&
            DRY_GRASS_BIOMES.contains(biome)) {

            // Dry grass can appear on various surface types in arid biomes
            boolean isDrySurface = surfaceBlock == Material.GRASS_BLOCK ||
                                  surfaceBlock == Material.SAND ||
                                  surfaceBlock == Material.RED_SAND ||
                                  surfaceBlock == Material.COARSE_DIRT ||
                                  surfaceBlock == Material.DIRT ||
                                  surfaceBlock == Material.STONE ||
                                  surfaceBlock.toString().contains("TERRACOTTA");

            // A Material's toString is its enum name, so any material whose name contains
            // TERRACOTTA, coloured or glazed, counts as a dry surface.
            if (isDrySurface && random.nextDouble() < configManager.getDryGrassSpawnChance()) {
                // Use tall dry grass in specific biomes, regular short dry grass elsewhere
                Optional<Material> dryGrassType = TALL_DRY_GRASS_BIOMES.contains(biome) ?
                    TALL_DRY_GRASS_MATERIAL : SHORT_DRY_GRASS_MATERIAL;

                // Savanna plateau and eroded badlands get the tall variant; the other dry biomes
                // get the short one.
                if (dryGrassType.isPresent()) {
                    limitedRegion.setType(x, surfaceY + 1, z, dryGrassType.get());
                }
            }
        }
    }

    /**
     * Scans down from maxY minus one and returns the first solid block. A result of -1 means the
     * column has no solid block in range, and generateNewPlants then skips the column.
     */
    private int findSurfaceLevel(LimitedRegion limitedRegion, int x, int z, int minY, int maxY) {
        for (int y = maxY - 1; y >= minY; y--) {
            Material material = limitedRegion.getType(x, y, z);
            if (material.isSolid() && !material.isAir()) {
                return y;
            }
        }
        return -1;
    }

    /**
     * Walks up from surfaceY and returns the y of the last consecutive cactus block, one below the
     * first non-cactus block. If surfaceY itself is not cactus, the result is surfaceY minus one;
     * if cactus reaches maxY, the result is maxY minus one.
     */
    private int findCactusTop(LimitedRegion limitedRegion, int x, int surfaceY, int z, int maxY) {
        // Find the top of the cactus column
        for (int y = surfaceY; y < maxY; y++) {
            Material material = limitedRegion.getType(x, y, z);
            if (material != Material.CACTUS) {
                return y - 1; // Return the last cactus block
            }
        }
        return maxY - 1; // Fallback if we reach the end
    }
}
