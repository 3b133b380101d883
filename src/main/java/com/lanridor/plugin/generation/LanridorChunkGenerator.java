/*
 * Generates floating-island terrain for a Bukkit world inside the vertical band set by the
 * configuration, writing every block in the surface stage while the noise, bedrock and cave stages
 * stay empty. Each surface call seeds noise generators from the world seed, skips chunks whose
 * whole surrounding square of chunks is ocean, finds the top and bottom of each column from 3D
 * density noise, then fills liquids, surface layers, terracotta bands, deepslate, ores and cave
 * holes, and finally hangs spikes under the island. The seeded noise generators are instance
 * fields shared with getBaseHeight and the private height, flatness and deepslate helpers, so
 * those helpers expect generateSurface to have created them first. getFixedSpawnLocation either
 * keeps an existing spawn or searches the world in a square spiral, and marks spawn as ready,
 * which in lite mode lets a later surface call schedule the end portal island once per world.
 */
package com.lanridor.plugin.generation;

import com.lanridor.plugin.LanridorPlugin;
import com.lanridor.plugin.config.ConfigManager;
import com.lanridor.plugin.generation.populators.BiomeBlendingPopulator;
import com.lanridor.plugin.generation.populators.BiomeReplacementPopulator;
import com.lanridor.plugin.generation.populators.CaveFloraPopulator;
import com.lanridor.plugin.generation.populators.CaveSurfacePopulator;
import com.lanridor.plugin.generation.populators.EndPortalIslandPopulator;
import com.lanridor.plugin.generation.populators.EnhancedBiomePopulator;
import com.lanridor.plugin.generation.populators.IslandStructurePopulator;
import com.lanridor.plugin.generation.populators.LiquidContainmentPopulator;
import com.lanridor.plugin.generation.populators.StructureAdaptorPopulator;
import com.lanridor.plugin.generation.populators.SurfaceFloraPopulator;
import com.lanridor.plugin.generation.populators.TreePopulator;
import com.lanridor.plugin.noise.EnhancedTerrainNoiseGenerator;
import com.lanridor.plugin.noise.FastNoiseGenerator;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.HeightMap;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Biome;
import org.bukkit.block.Block;
import org.bukkit.block.structure.Mirror;
import org.bukkit.block.structure.StructureRotation;
import org.bukkit.generator.BlockPopulator;
import org.bukkit.generator.ChunkGenerator;
import org.bukkit.generator.WorldInfo;
import org.bukkit.structure.Structure;
import org.bukkit.structure.StructureManager;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * One instance serves a world and keeps seed-keyed noise state between chunk calls; the config
 * manager is read on every call, so config changes affect chunks generated afterwards.
 */
public class LanridorChunkGenerator extends ChunkGenerator {

    private final LanridorPlugin plugin;
    /**
     * Created lazily in generateSurface or getBaseHeight and replaced whenever the world seed
     * differs from the one it was built with; calculateSurfaceHeightAt and shouldBeDeepslate read
     * it without a null check, so they rely on one of those two methods having run first.
     */
    private FastNoiseGenerator noiseGenerator;
    /**
     * Only built while terrain contours are enabled; every use is guarded by both the contour flag
     * and a null check, so turning contours on later creates it on the next surface call.
     */
    private EnhancedTerrainNoiseGenerator enhancedNoiseGenerator;
    /**
     * Built on the first solid block that needs a cave test, from the world seed plus the
     * configured cave seed offset; the new generator is fully configured before it is assigned,
     * and volatile makes that assignment visible to other generation threads.
     */
    private volatile FastNoiseGenerator caveNoiseGenerator;
    private final ConfigManager configManager;
    /**
     * Number of blocks, counting the top block, that take the subsurface material: with a top at
     * y=150 the test y > 150 - 3 makes 149 and 148 dirt, while 150 is handled as the surface block
     * and 147 is stone.
     */
    private static final int DIRT_DEPTH = 3;
    /**
     * Radius in chunks for isOceanNearby; 30 means a square of 61 by 61 = 3721 chunk centres in
     * the worst case, though the scan stops at the first non-ocean sample.
     */
    private static final int OCEAN_CHECK_RADIUS = 30;
    /**
     * Multiplier applied to world coordinates before each ore adds its own offset, so ore noise
     * varies much faster than terrain noise.
     */
    private static final double ORE_NOISE_SCALE = 10.0;
    private static final double IRON_ORE_THRESHOLD = 0.69;
    private static final double IRON_ORE_RELATIVE_MIN = 0.1;
    private static final double IRON_ORE_RELATIVE_MAX = 0.9;
    /**
     * Used to suppress islands in fully oceanic regions, to reject spawn candidates, and to
     * classify pond biomes.
     */
    private static final Set<Biome> OCEAN_BIOMES = new HashSet<>(Arrays.asList(
            Biome.OCEAN, Biome.DEEP_OCEAN,
            Biome.COLD_OCEAN, Biome.DEEP_COLD_OCEAN,
            Biome.LUKEWARM_OCEAN, Biome.DEEP_LUKEWARM_OCEAN,
            Biome.WARM_OCEAN,
            Biome.FROZEN_OCEAN, Biome.DEEP_FROZEN_OCEAN
    ));
    /**
     * Counted together with the ocean set as water biomes when ponds are considered.
     */
    private static final Set<Biome> RIVER_BIOMES = new HashSet<>(Arrays.asList(
            Biome.RIVER, Biome.FROZEN_RIVER
    ));
    /**
     * Columns in these biomes keep full density down to 95% of the half-height instead of 90%,
     * which makes their islands solid further from the centre; the set is also exposed to other
     * classes through getVillageBiomes.
     */
    private static final Set<Biome> VILLAGE_BIOMES = new HashSet<>(Arrays.asList(
            Biome.PLAINS, Biome.SAVANNA, Biome.TAIGA, Biome.SNOWY_PLAINS, Biome.DESERT
    ));
    /**
     * Biomes whose subsurface above the deepslate transition is banded terracotta and whose
     * terracotta may host ores.
     */
    private static final Set<Biome> BADLANDS_BIOMES = new HashSet<>(Arrays.asList(
            Biome.BADLANDS, Biome.ERODED_BADLANDS, Biome.WOODED_BADLANDS
    ));
    /**
     * The list order defines the colour cycle: the band index is y / 3 and the colour is that
     * index modulo 7, so y=200 gives band 66 and colour 66 % 7 = 3, BROWN_TERRACOTTA.
     */
    private static final List<Material> BADLANDS_TERRACOTTA_LAYERS = Arrays.asList(
            Material.TERRACOTTA,
            Material.ORANGE_TERRACOTTA,
            Material.YELLOW_TERRACOTTA,
            Material.BROWN_TERRACOTTA,
            Material.RED_TERRACOTTA,
            Material.LIGHT_GRAY_TERRACOTTA,
            Material.WHITE_TERRACOTTA
    );
    private static final int DEFAULT_TERRACOTTA_TOTAL_DEPTH = 40;
    /**
     * Each terracotta colour covers this many consecutive Y levels before the cycle advances.
     */
    private static final int DEFAULT_TERRACOTTA_BAND_HEIGHT = 3;

    /**
     * One ore or stone rule: threshold is compared with noise mapped to 0..1, the relative heights
     * are fractions of the column from its bottom (0) to its top (1), and the offsets shift the
     * sampling point so each rule reads a separate region of the same noise field.
     */
    private record OreGenerationParams(Material material, double noiseScale, double threshold,
                                       double minRelativeHeight, double maxRelativeHeight,
                                       double offsetX, double offsetY, double offsetZ) {
    }

    /**
     * Every matching rule overwrites the block's material in list order, so when several
     * thresholds pass at one block the later entry wins; the list also contains plain stones and
     * the two liquids, which replace stone the same way ores do.
     */
    private static final List<OreGenerationParams> ORE_PARAMS = List.of(
            new OreGenerationParams(Material.COAL_ORE, 10.0, 0.74, 0.0, 1.0, 100.0, 100.0, 100.0),
            new OreGenerationParams(Material.COPPER_ORE, 10.0, 0.74, 0.2, 0.8, 200.0, 200.0, 200.0),
            new OreGenerationParams(Material.ANDESITE, 10.0, 0.73, 0.2, 0.8, 300.0, 300.0, 300.0),
            new OreGenerationParams(Material.DIORITE, 10.0, 0.73, 0.2, 0.8, 400.0, 400.0, 400.0),
            new OreGenerationParams(Material.GRANITE, 10.0, 0.73, 0.2, 0.8, 500.0, 500.0, 500.0),
            new OreGenerationParams(Material.TUFF, 10.0, 0.73, 0.2, 0.8, 550.0, 550.0, 550.0),
            new OreGenerationParams(Material.IRON_ORE, 10.0, 0.75, 0.1, 0.9, 600.0, 600.0, 600.0),
            new OreGenerationParams(Material.LAPIS_ORE, 10.0, 0.77, 0.1, 0.5, 700.0, 700.0, 700.0),
            new OreGenerationParams(Material.GOLD_ORE, 10.0, 0.76, 0.0, 0.4, 800.0, 800.0, 800.0),
            new OreGenerationParams(Material.REDSTONE_ORE, 10.0, 0.77, 0.0, 0.3, 900.0, 900.0, 900.0),
            new OreGenerationParams(Material.LAVA, 10.0, 0.73, 0.05, 0.1, 1000.0, 1000.0, 1000.0),
            new OreGenerationParams(Material.DIAMOND_ORE, 10.0, 0.78, 0.0, 0.25, 1100.0, 1100.0, 1100.0),
            new OreGenerationParams(Material.WATER, 10.0, 0.77, 0.1, 1.0, 1200.0, 1200.0, 1200.0)
    );

    /**
     * Only the plugin and its config manager are captured here; the noise generators wait until a
     * world seed is known.
     */
    public LanridorChunkGenerator(LanridorPlugin plugin) {
        this.plugin = plugin;
        this.configManager = plugin.getConfigManager();
    }

    /**
     * Returns the class's own set rather than a copy, so any change made by a caller alters the
     * widened density band used during generation.
     */
    public static Set<Biome> getVillageBiomes() {
        return VILLAGE_BIOMES;
    }

    /**
     * Samples one biome per chunk, at the chunk centre and the midpoint of the configured island
     * band, across a square of (2 * radius + 1) chunks on a side; it returns false on the first
     * non-ocean sample and true only when every sample is one of OCEAN_BIOMES.
     */
    private boolean isOceanNearby(World world, int centerChunkX, int centerChunkZ, int radius) {
        int islandMinY = configManager.getHeightMin();
        int islandMaxY = configManager.getHeightMax();
        double islandHeightRange = Math.max(1.0, (double) islandMaxY - islandMinY);
        // With a configured band of 100 to 200 the check height is 100 + 50 = 150; the range floor
        // of 1 keeps the midpoint defined when min equals max.
        int checkY = islandMinY + (int) (islandHeightRange / 2.0);
        // Clamped into the world's build range so the biome query stays within the valid Y limits.
        checkY = Math.max(world.getMinHeight(), Math.min(world.getMaxHeight() - 1, checkY));

        for (int dx = -radius; dx <= radius; dx++) {
            for (int dz = -radius; dz <= radius; dz++) {
                int currentChunkX = centerChunkX + dx;
                int currentChunkZ = centerChunkZ + dz;
                // Adding 8 moves from the chunk's corner block to its centre column.
                int checkWorldX = currentChunkX * 16 + 8;
                int checkWorldZ = currentChunkZ * 16 + 8;

                Biome biome = world.getBiome(checkWorldX, checkY, checkWorldZ);
                if (!OCEAN_BIOMES.contains(biome)) {
                    return false;
                }
            }
        }
        plugin.getLogger().fine("All chunks within radius " + radius + " of (" + centerChunkX + ", " + centerChunkZ + ") are ocean biomes. Skipping island generation.");
        return true;
    }

    @Override
    public void generateSurface(@NotNull WorldInfo worldInfo, @NotNull Random random, int chunkX, int chunkZ, @NotNull ChunkData chunkData) {
        // Level 0 is normal output; 1 and 2 force stone surfaces and skip features, 1 also skips
        // ores, and levels below 2 allow cave carving.
        int terrainDebugLevel = configManager.getTerrainDebugLevel();

        // The World can be missing while the world is still being created; noise is still
        // initialised before the null check below returns.
        World world = Bukkit.getWorld(worldInfo.getName());

        // Lite-mode portal trigger: it fires only after getFixedSpawnLocation has marked spawn as
        // ready, and the per-world flag in the plugin's map stops it from firing again on later
        // chunks.
        if (plugin.isLiteMode() && world != null && plugin.isSpawnLocationReady(world.getName()) && plugin != null && plugin.isEnabled() && !plugin.getPortalPlacedMap().getOrDefault(world.getName(), false)) {
            Location actualSpawnLocation = world.getSpawnLocation(); // Get the actual world spawn

            if (actualSpawnLocation != null) {
                // The island is centred on the spawn block at a fixed Y of 220, keeping the
                // spawn's facing.
                Location portalIslandLocation = new Location(world, actualSpawnLocation.getBlockX() + 0.5, 220, actualSpawnLocation.getBlockZ() + 0.5, actualSpawnLocation.getYaw(), actualSpawnLocation.getPitch());
                placeEndPortalIsland(world, portalIslandLocation);
                // The flag is set as soon as the task is scheduled, so a load failure inside the
                // scheduled task is only logged and is not retried by later chunks.
                plugin.getPortalPlacedMap().put(world.getName(), true);
                plugin.getLogger().fine("LITE MODE: Portal island placement triggered by spawn readiness at " + portalIslandLocation.toString());
            } else {
                plugin.getLogger().severe("LITE MODE: Spawn location is ready, but actualSpawnLocation is null for world: " + world.getName());
            }
        }

        long currentWorldSeed = worldInfo.getSeed();
        // Rebuilding on a seed mismatch lets one generator instance follow a world whose seed
        // differs from the previous call.
        if (this.noiseGenerator == null || this.noiseGenerator.getSeed() != currentWorldSeed) {
            plugin.getLogger().fine("Initializing/Re-seeding noise generator for LanridorChunkGenerator instance. World: '" + worldInfo.getName() + "', Seed: " + currentWorldSeed + " (Previous seed: " + (this.noiseGenerator != null ? this.noiseGenerator.getSeed() : "null") + ")");
            this.noiseGenerator = new FastNoiseGenerator(currentWorldSeed);
        }

        if (configManager.isTerrainContoursEnabled() && (this.enhancedNoiseGenerator == null || this.enhancedNoiseGenerator.getSeed() != currentWorldSeed)) {
            plugin.getLogger().fine("Initializing/Re-seeding enhanced terrain noise generator for LanridorChunkGenerator instance. World: '" + worldInfo.getName() + "', Seed: " + currentWorldSeed);
            this.enhancedNoiseGenerator = new EnhancedTerrainNoiseGenerator(currentWorldSeed, configManager);
        }

        // Placed after noise setup so getBaseHeight and later calls still find seeded generators
        // even if this chunk aborts.
        if (world == null) {
            plugin.getLogger().severe("Could not get World instance for world: " + worldInfo.getName());
            return;
        }

        // A chunk surrounded only by ocean chunk centres within the radius is left with nothing
        // written.
        if (isOceanNearby(world, chunkX, chunkZ, OCEAN_CHECK_RADIUS)) {
            return;
        }

        int worldMinYActual = worldInfo.getMinHeight();
        int worldMaxY = worldInfo.getMaxHeight();
        int configuredIslandMinY = configManager.getHeightMin();
        int islandMaxY = configManager.getHeightMax();
        // Spike length is reserved below the island body so spikes hanging from it stay above the
        // configured minimum: a minimum of 80 with 20-block spikes puts the body bottom at 100,
        // then it is kept within the world floor and the configured maximum.
        int maxSpikeLength = configManager.isSpikesEnabled() ? configManager.getSpikeMaxLength() : 0;
        int islandBodyMinY = Math.max(worldMinYActual, configuredIslandMinY + maxSpikeLength);
        islandBodyMinY = Math.min(islandBodyMinY, islandMaxY);
        // Floored at 1 so the normalised distance below never divides by zero when the band
        // collapses.
        double islandHeightRange = Math.max(1.0, (double) islandMaxY - islandBodyMinY);
        // The parabolic gradient peaks here; with a body from 100 to 200 the centre is 150 and
        // each half-height is 50.
        double islandCenterY = islandBodyMinY + (islandHeightRange / 2.0);
        double horizontalScale = configManager.getNoiseHorizontalScale();
        double verticalScale = configManager.getNoiseVerticalScale();
        int checkMidY = islandBodyMinY + (int)(islandHeightRange / 2.0);
        checkMidY = Math.max(worldMinYActual, Math.min(world.getMaxHeight() - 1, checkMidY));
        int checkWorldXCenter = chunkX * 16 + 8;
        int checkWorldZCenter = chunkZ * 16 + 8;
        Biome representativeBiome = world.getBiome(checkWorldXCenter, checkMidY, checkWorldZCenter);
        double baseThreshold = configManager.getNoiseThreshold();
        // Every pass in this method scans y from effectiveMaxY - 1 down to effectiveMinY
        // inclusive.
        int effectiveMinY = islandBodyMinY;
        int effectiveMaxY = Math.min(worldMaxY, islandMaxY);
        // Per-column results of the first two passes, indexed [x][z]; -1 in the height maps and
        // THE_VOID in the biome map mark a column with no solid block.
        int[][] initialHighestYMap = new int[16][16];

        int[][] actualBottomYMap = new int[16][16];
        Biome[][] surfaceBiomeMap = new Biome[16][16];


        for (int x = 0; x < 16; x++) {
            for (int z = 0; z < 16; z++) {
                int worldX = chunkX * 16 + x;
                int worldZ = chunkZ * 16 + z;
                int currentHighestY = -1;
                int currentBottomY = -1;
                boolean foundSolid = false;
                // Sampled at a fixed y of 100 only to feed the contour offset until the real
                // surface is found; THE_VOID is mapped to PLAINS so the contour code gets a normal
                // biome.
                Biome columnBiome = world.getBiome(worldX, 100, worldZ);
                if (columnBiome == Biome.THE_VOID) columnBiome = Biome.PLAINS;

                // First pass: scan downward with a parabolic gradient that is 1 at the centre and
                // 0 at both band ends, e.g. 25 blocks from a centre with a half-height of 50 gives
                // 1 - 0.5² = 0.75.
                for (int y = effectiveMaxY - 1; y >= effectiveMinY; y--) {
                    double distFromCenter = Math.abs(y - islandCenterY);
                    double normalizedDist = distFromCenter / (islandHeightRange / 2.0);
                    double verticalGradient = 1.0 - (normalizedDist * normalizedDist);
                    verticalGradient = Math.max(0.0, verticalGradient);
                    double scaledX = worldX * horizontalScale;
                    double scaledZ = worldZ * horizontalScale;
                    double scaledY = y * verticalScale;

                    double noiseValue = noiseGenerator.noise3D(scaledX, scaledY, scaledZ);

                    if (configManager.isTerrainContoursEnabled() && enhancedNoiseGenerator != null) {
                        int absChunkX = Math.abs(chunkX);
                        int absChunkZ = Math.abs(chunkZ);

                        // Contours are resampled only within 50 chunks of the origin on each axis,
                        // not where both axes exceed 20, and only at positions where x + z + y is
                        // a multiple of 4; Java's signed remainder means negative sums qualify
                        // only when they are exact multiples too.
                        boolean skipContours = absChunkX > 50 || absChunkZ > 50 ||
                                (absChunkX > 20 && absChunkZ > 20) ||
                                ((x + z + y) % 4 != 0);

                        if (!skipContours) {
                            double terrainHeightOffset = enhancedNoiseGenerator.getTerrainHeight(scaledX, scaledZ, columnBiome);
                            // The biome-dependent offset, scaled by 5, shifts the sampled Y and
                            // the resampled value fully replaces the plain noise value.
                            double modifiedY = y + (terrainHeightOffset * 5.0);
                            double modifiedScaledY = modifiedY * verticalScale;

                            noiseValue = noiseGenerator.noise3D(scaledX, modifiedScaledY, scaledZ);
                        }
                    }

                    // Low density means solid: for example noise -0.2 times gradient 0.75 gives
                    // -0.15, which is solid for a threshold of 0.0.
                    double finalDensity = noiseValue * verticalGradient;

                    // The first solid block fixes the column top and re-reads the biome at that
                    // height; the scan breaks at the first gap after it, so only the topmost solid
                    // run is measured.
                    if (finalDensity <= baseThreshold) {
                        if (!foundSolid) {
                            currentHighestY = y;
                            foundSolid = true;
                            columnBiome = world.getBiome(worldX, y, worldZ);
                            if (columnBiome == Biome.THE_VOID) columnBiome = Biome.PLAINS;
                        }
                        currentBottomY = y;
                    } else {
                        if (foundSolid) {
                            break;
                        }
                    }
                }

                surfaceBiomeMap[x][z] = (currentHighestY != -1) ? columnBiome : Biome.THE_VOID;
                // Second pass: rescans from the found top with a flatter gradient to find where
                // the topmost solid run ends, since the first pass's parabola thins the underside
                // more.
                if (currentHighestY != -1) {
                    currentBottomY = -1;
                    foundSolid = false;
                    boolean columnIsVillageBiome = VILLAGE_BIOMES.contains(columnBiome);

                    for (int y = currentHighestY; y >= effectiveMinY; y--) {
                        double distFromCenter = Math.abs(y - islandCenterY);
                        double normalizedDist = distFromCenter / (islandHeightRange / 2.0);
                        double verticalGradient;
                        
                        // If contours are enabled, use a more natural gradient for bottom detection
                        if (configManager.isTerrainContoursEnabled()) {
                            // Use a gentle linear gradient for better terrain features near the bottom
                            if (normalizedDist < 0.6) {
                                // In this range the falloff is linear: at half the distance to the
                                // band end this gives 1 - 0.2 = 0.8, compared with 0.75 from the
                                // parabola.
                                verticalGradient = 1.0 - (normalizedDist * 0.4); // Gentle linear decrease
                            } else {
                                verticalGradient = 1.0 - (normalizedDist * normalizedDist);
                            }
                        } else if (columnIsVillageBiome) {
                            // Village columns stay at full density out to 0.95 of the half-height;
                            // at 0.95 the parabola gives 1 - 0.9025 = 0.0975.
                            if (normalizedDist < 0.95) {
                                verticalGradient = 1.0;
                            } else {
                                verticalGradient = 1.0 - (normalizedDist * normalizedDist);
                            }
                        } else {
                            if (normalizedDist < 0.9) {
                                verticalGradient = 1.0;
                            } else {
                                verticalGradient = 1.0 - (normalizedDist * normalizedDist);
                            }
                        }
                        verticalGradient = Math.max(0.0, verticalGradient);
                        double scaledX = worldX * horizontalScale;
                        double scaledZ = worldZ * horizontalScale;
                        double scaledY = y * verticalScale;

                        double noiseValue = noiseGenerator.noise3D(scaledX, scaledY, scaledZ);

                        if (configManager.isTerrainContoursEnabled() && enhancedNoiseGenerator != null) {
                            int absChunkX = Math.abs(chunkX);
                            int absChunkZ = Math.abs(chunkZ);

                            boolean skipContours = absChunkX > 50 || absChunkZ > 50 ||
                                    (absChunkX > 20 && absChunkZ > 20) ||
                                    ((x + z + y) % 4 != 0);

                            if (!skipContours) {
                                double terrainHeightOffset = enhancedNoiseGenerator.getTerrainHeight(scaledX, scaledZ, columnBiome);
                                double modifiedY = y + (terrainHeightOffset * 5.0);
                                double modifiedScaledY = modifiedY * verticalScale;

                                noiseValue = noiseGenerator.noise3D(scaledX, modifiedScaledY, scaledZ);
                            }
                        }

                        double finalDensity = noiseValue * verticalGradient;

                        if (finalDensity <= baseThreshold) {
                            if (!foundSolid) {
                                foundSolid = true;
                            }
                            currentBottomY = y;
                        } else {
                            if (foundSolid) {
                                break;
                            }
                        }
                    }

                    // If the recomputed gradient makes even the top block non-solid, the bottom
                    // collapses onto the top, giving a column of zero thickness.
                    if (foundSolid && currentBottomY == -1) {
                        currentBottomY = effectiveMinY;
                    } else if (!foundSolid) {
                        currentBottomY = currentHighestY;
                    }
                    initialHighestYMap[x][z] = currentHighestY;
                    actualBottomYMap[x][z] = currentBottomY;

                } else {
                    initialHighestYMap[x][z] = -1;
                    actualBottomYMap[x][z] = -1;
                }

            }
        }

        // An all-empty chunk returns before any block is written.
        boolean hasAnySolidBlocks = false;
        for (int x = 0; x < 16 && !hasAnySolidBlocks; x++) {
            for (int z = 0; z < 16; z++) {
                if (initialHighestYMap[x][z] != -1) {
                    hasAnySolidBlocks = true;
                    break;
                }
            }
        }

        if (!hasAnySolidBlocks) {
            return;
        }

        for (int x = 0; x < 16; x++) {
            for (int z = 0; z < 16; z++) {
                int initialHighestY = initialHighestYMap[x][z];
                Biome surfaceBiome = surfaceBiomeMap[x][z];

                if (initialHighestY != -1) {
                    int actualBottomY = actualBottomYMap[x][z];
                    // Columns under three blocks thick get only a grass top and a stone bottom,
                    // e.g. a top of 120 and a bottom of 118 set blocks 120 and 118 and leave 119
                    // as it was.
                    if (actualBottomY != -1 && (initialHighestY - actualBottomY) < 3) {
                        chunkData.setBlock(x, initialHighestY, z, Material.GRASS_BLOCK);
                        if (initialHighestY > actualBottomY) {
                            chunkData.setBlock(x, actualBottomY, z, Material.STONE);
                        }
                        continue;
                    }

                    boolean isVillageBiome = VILLAGE_BIOMES.contains(surfaceBiome);
                    boolean isWaterBiome = RIVER_BIOMES.contains(surfaceBiome) || OCEAN_BIOMES.contains(surfaceBiome);

                    int waterFeatureDepth = 0;
                    Material pondBottomMaterial = null;
                    String waterFeaturePath = "generation.features.water_ponds";

                    // Ponds and lava lakes share generateWaterFeature, so both use the same
                    // flatness and thickness tests and differ only in their config path.
                    boolean allowWaterPonds = configManager.isFeatureEnabled(waterFeaturePath);

                    if (allowWaterPonds) {
                        List<String> allowedWaterBiomes = configManager.getFeatureAllowedBiomes(waterFeaturePath);
                        List<String> disallowedWaterBiomes = configManager.getFeatureDisallowedBiomes(waterFeaturePath);
                        String biomeName = surfaceBiome.name();
                        boolean shouldGeneratePondForThisBiome = false;
                        // With a non-empty allow-list, biomes outside it get ponds only if they
                        // are swamp or mangrove swamp; an empty allow-list admits every biome, and
                        // the deny-list below overrides both cases.
                        if (!allowedWaterBiomes.isEmpty() && !allowedWaterBiomes.contains(biomeName)) {
                            if (surfaceBiome == Biome.SWAMP || surfaceBiome == Biome.MANGROVE_SWAMP) {
                                shouldGeneratePondForThisBiome = true;
                            }
                        } else {
                            shouldGeneratePondForThisBiome = true;
                        }
                        if (disallowedWaterBiomes.contains(biomeName)) {
                            shouldGeneratePondForThisBiome = false;
                        }
                        if (shouldGeneratePondForThisBiome && initialHighestY > -1) {
                            waterFeatureDepth = generateWaterFeature(initialHighestYMap, actualBottomYMap, worldInfo, world, chunkX, chunkZ, x, z, initialHighestY, waterFeaturePath);
                            if (waterFeatureDepth > 0) {
                                // The bottom material seed comes from the world column and surface
                                // height, so the same column picks the same material each time it
                                // is generated; world (20, 30) with top 150 gives 620 + 510 + 150
                                // = 1280.
                                long materialSeed = (chunkX * 16 + x) * 31 + (chunkZ * 16 + z) * 17 + initialHighestY;
                                pondBottomMaterial = selectFeatureBottomMaterial(new Random(materialSeed), waterFeaturePath);
                            }
                        }
                    }

                    int lavaFeatureDepth = 0;
                    Material lavaLakeBottomMaterial = null;
                    String lavaFeaturePath = "generation.features.lava_lakes";
                    boolean allowLavaLakes = false;
                    // Lava lakes are considered only at debug level 0; the deny-list is checked
                    // first, and unlike ponds there is no swamp exception to the allow-list.
                    if (terrainDebugLevel == 0) {
                        allowLavaLakes = configManager.isFeatureEnabled(lavaFeaturePath);
                        if (allowLavaLakes) {
                            List<String> allowedLavaBiomes = configManager.getFeatureAllowedBiomes(lavaFeaturePath);
                            List<String> disallowedLavaBiomes = configManager.getFeatureDisallowedBiomes(lavaFeaturePath);
                            String biomeName = surfaceBiome.name();
                            if (disallowedLavaBiomes.contains(biomeName)) {
                                allowLavaLakes = false;
                            } else if (!allowedLavaBiomes.isEmpty() && !allowedLavaBiomes.contains(biomeName)) {
                                allowLavaLakes = false;
                            } else if (initialHighestY > -1) {
                                lavaFeatureDepth = generateWaterFeature(initialHighestYMap, actualBottomYMap, worldInfo, world, chunkX, chunkZ, x, z, initialHighestY, lavaFeaturePath);
                                if (lavaFeatureDepth > 0) {
                                    // Different multipliers from the pond seed keep lava bottom
                                    // picks apart from pond picks in the same column.
                                    long materialSeed = (chunkX * 16 + x) * 41 + (chunkZ * 16 + z) * 23 + initialHighestY;
                                    lavaLakeBottomMaterial = selectFeatureBottomMaterial(new Random(materialSeed), lavaFeaturePath);
                                }
                            }
                        }
                    }


                    // Third pass writes the whole band top to bottom for this column, deciding
                    // liquids first, then air above the surface, then density-based solids.
                    for (int y = effectiveMaxY - 1; y >= effectiveMinY; y--) {
                        // Check for pond bottom or fill - high priority to ensure bottom is correct
                        if (terrainDebugLevel == 0 && allowLavaLakes && lavaFeatureDepth > 0) {
                            // Lava is checked before water, so a column with both depths positive
                            // gets lava; with a top of 150 and depth 3 the liquid fills 150, 149
                            // and 148, and the bottom material goes at 147.
                            if (y <= initialHighestY && y > initialHighestY - lavaFeatureDepth) {
                                chunkData.setBlock(x, y, z, Material.LAVA);
                                continue;
                            } else if (y == initialHighestY - lavaFeatureDepth && lavaLakeBottomMaterial != null) {
                                chunkData.setBlock(x, y, z, lavaLakeBottomMaterial);
                                continue;
                            }
                        } else if (terrainDebugLevel == 0 && allowWaterPonds && waterFeatureDepth > 0) {
                            if (y <= initialHighestY && y > initialHighestY - waterFeatureDepth) {
                                chunkData.setBlock(x, y, z, Material.WATER);
                                continue;
                            } else if (y == initialHighestY - waterFeatureDepth && pondBottomMaterial != null) {
                                chunkData.setBlock(x, y, z, pondBottomMaterial);
                                continue;
                            }
                        }

                        int effectiveHighestY = initialHighestY;

                        // Everything above the first-pass top is written as air, including cells
                        // that the density would make solid.
                        if (y > effectiveHighestY) {
                            chunkData.setBlock(x, y, z, Material.AIR);
                            continue;
                        }

                        int worldX = chunkX * 16 + x;
                        int worldZ = chunkZ * 16 + z;
                        double worldY = y;
                        double scaledX = worldX * horizontalScale;
                        double scaledZ = worldZ * horizontalScale;
                        double scaledY = worldY * verticalScale;

                        double noiseValue = noiseGenerator.noise3D(scaledX, scaledY, scaledZ);

                        double modifiedWorldY = worldY;
                        // Apply contours with limited radius for performance safety
                        if (configManager.isTerrainContoursEnabled() && enhancedNoiseGenerator != null) {
                            int absChunkX = Math.abs(chunkX);
                            int absChunkZ = Math.abs(chunkZ);

                            boolean skipContours = absChunkX > 50 || absChunkZ > 50 ||
                                    (absChunkX > 20 && absChunkZ > 20) ||
                                    ((x + z + y) % 4 != 0);

                            if (!skipContours) {
                                double terrainHeightOffset = enhancedNoiseGenerator.getTerrainHeight(scaledX, scaledZ, surfaceBiome);
                                modifiedWorldY = worldY + (terrainHeightOffset * 5.0);
                            }
                        }

                        double distFromCenter = Math.abs(y - islandCenterY);
                        double normalizedDist = distFromCenter / (islandHeightRange / 2.0);
                        double verticalGradient;

                        // Solidity is recomputed per block with this flat-then-parabolic gradient,
                        // independently of the bottom from the second pass, so cells below that
                        // bottom can still come out solid.
                        if (isVillageBiome) {
                            if (normalizedDist < 0.95) {
                                verticalGradient = 1.0;
                            } else {
                                verticalGradient = 1.0 - (normalizedDist * normalizedDist);
                            }
                        } else {
                            if (normalizedDist < 0.9) {
                                verticalGradient = 1.0;
                            } else {
                                verticalGradient = 1.0 - (normalizedDist * normalizedDist);
                            }
                        }
                        verticalGradient = Math.max(0.0, verticalGradient);
                        double finalDensity = noiseValue * verticalGradient;
                        boolean isSolidDensity = finalDensity <= baseThreshold;
                        boolean isCarvedByCave = false;

                        // Caves are tested only on solid cells and only below debug level 2; the
                        // generator is rebuilt if the world seed or the configured offset changes.
                        if (isSolidDensity && terrainDebugLevel < 2) {
                            long caveSeedOffset = configManager.getCaveSeedOffset();
                            float caveFrequency = configManager.getCaveFrequency();
                            double caveThreshold = configManager.getCaveThreshold();
                            if (caveNoiseGenerator == null || caveNoiseGenerator.getSeed() != (currentWorldSeed + caveSeedOffset)) {
                                FastNoiseGenerator caves = new FastNoiseGenerator(currentWorldSeed + caveSeedOffset);
                                // The numeric noise type and the configured frequency are set
                                // before the generator is published to the field.
                                caves.setNoiseType(12);
                                caves.setFrequency(caveFrequency);
                                caveNoiseGenerator = caves;
                            }

                            // Raw world coordinates are used here, so the cave frequency alone
                            // sets the cave scale, independent of the terrain scales.
                            double caveNoiseValue = caveNoiseGenerator.noise3D(worldX, y, worldZ);
                            // Maps noise from -1..1 to 0..1 so it can be compared with the
                            // configured threshold.
                            caveNoiseValue = (caveNoiseValue + 1.0) / 2.0;

                            int surfaceProtectionDepth = configManager.getCaveSurfaceProtectionDepth();
                            double adjustedCaveThreshold = caveThreshold;
                            int depthBelowSurface = initialHighestY - y;

                            // Near the surface the threshold is raised: with a protection depth of
                            // 5, base 0.6, maximum 0.9 and a depth of 2, the factor is 0.4 and the
                            // threshold is 0.9 - 0.3 * 0.4 = 0.78, so shallow caves need stronger
                            // noise to break through.
                            if (depthBelowSurface < surfaceProtectionDepth && depthBelowSurface >= 0) {
                                double highThreshold = configManager.getCaveSurfaceBreachMaxThreshold();
                                double transitionFactor = (double) depthBelowSurface / surfaceProtectionDepth;
                                adjustedCaveThreshold = highThreshold - (highThreshold - caveThreshold) * transitionFactor;
                            }

                            if (caveNoiseValue > adjustedCaveThreshold) {
                                isCarvedByCave = true;
                            }
                        }

                        if (isSolidDensity && !isCarvedByCave) {
                            boolean isDirtLayer = false;
                            Material finalMaterial;

                            // The top block's material depends only on the surface biome; debug
                            // levels 1 and 2 replace it with stone so layer structure can be
                            // inspected.
                            if (y == effectiveHighestY) {
                                if (terrainDebugLevel == 1 || terrainDebugLevel == 2) {
                                    finalMaterial = Material.STONE;
                                } else {
                                    if (surfaceBiome == Biome.DESERT || surfaceBiome == Biome.BEACH) {
                                        finalMaterial = Material.SAND;
                                    } else if (surfaceBiome == Biome.BADLANDS || surfaceBiome == Biome.ERODED_BADLANDS) {
                                        finalMaterial = Material.RED_SAND;
                                    } else if (surfaceBiome == Biome.WOODED_BADLANDS) {
                                        finalMaterial = Material.GRASS_BLOCK;
                                    } else if (surfaceBiome == Biome.MUSHROOM_FIELDS) {
                                        finalMaterial = Material.MYCELIUM;
                                    } else if (surfaceBiome == Biome.FROZEN_OCEAN || surfaceBiome == Biome.DEEP_FROZEN_OCEAN) {
                                        finalMaterial = Material.SNOW_BLOCK;
                                    } else {
                                        finalMaterial = Material.GRASS_BLOCK;
                                    }
                                }

                            } else {

                                // Badlands bands are skipped at debug levels 1 and 2, which fall
                                // through to plain stone below.
                                if (BADLANDS_BIOMES.contains(surfaceBiome) && (terrainDebugLevel == 0 || terrainDebugLevel >= 3)) {
                                    // With a configured band of 100 to 200 the transition is 150,
                                    // so terracotta appears only above y = 153, matching the range
                                    // where shouldBeDeepslate is no longer dithering.
                                    int deepslateTransitionLevel = (configManager.getHeightMin() + configManager.getHeightMax()) / 2;
                                    int bandHeight = DEFAULT_TERRACOTTA_BAND_HEIGHT;
                                    if (bandHeight <= 0) bandHeight = 1;

                                    if (y > deepslateTransitionLevel + 3) {
                                        // Bands are counted from absolute y, not from the surface,
                                        // so neighbouring columns at the same height share a
                                        // colour.
                                        int bandIndex = y / bandHeight;
                                        int colorIndex = bandIndex % BADLANDS_TERRACOTTA_LAYERS.size();
                                        finalMaterial = BADLANDS_TERRACOTTA_LAYERS.get(colorIndex);
                                        isDirtLayer = false;
                                    } else {
                                        if (shouldBeDeepslate(worldX, y, worldZ)) {
                                            finalMaterial = Material.DEEPSLATE;
                                        } else {
                                            finalMaterial = Material.STONE;
                                        }
                                        isDirtLayer = false;
                                    }

                                } else {
                                    int currentDirtDepth = DIRT_DEPTH;
                                    Material underlyingMaterial = Material.DIRT;

                                    // At debug levels 1 and 2 all subsurface blocks become stone,
                                    // which also disables ores via the material test below.
                                    if (terrainDebugLevel == 0 || terrainDebugLevel >= 3) {
                                        if (surfaceBiome == Biome.DESERT) {
                                            // Deserts use a five-block sandstone layer, so a top
                                            // at 150 gives sandstone from 149 down to 146.
                                            currentDirtDepth = 5;
                                            underlyingMaterial = Material.SANDSTONE;
                                        } else if (surfaceBiome == Biome.FROZEN_OCEAN || surfaceBiome == Biome.DEEP_FROZEN_OCEAN) {
                                            currentDirtDepth = 3;
                                            underlyingMaterial = Material.PACKED_ICE;
                                        }

                                        if (y > effectiveHighestY - currentDirtDepth) {
                                            isDirtLayer = true;
                                            finalMaterial = underlyingMaterial;
                                        } else {
                                            // Frozen ocean columns below their packed ice layer
                                            // are ice all the way down, with no deepslate or
                                            // stone, which also excludes them as ore hosts.
                                            if (surfaceBiome == Biome.FROZEN_OCEAN || surfaceBiome == Biome.DEEP_FROZEN_OCEAN) {
                                                finalMaterial = Material.ICE;
                                            } else if (shouldBeDeepslate(worldX, y, worldZ)) {
                                                finalMaterial = Material.DEEPSLATE;
                                            } else {
                                                finalMaterial = Material.STONE;
                                            }
                                            isDirtLayer = false;
                                        }
                                    } else {
                                        finalMaterial = Material.STONE;
                                        isDirtLayer = false;
                                    }
                                }

                                // Ores replace only stone, deepslate, or terracotta in badlands,
                                // and never within the subsurface layer; debug level 1 disables
                                // them entirely.
                                if (!isDirtLayer && terrainDebugLevel != 1) {
                                    boolean canSpawnOresInMaterial = (finalMaterial == Material.STONE || finalMaterial == Material.DEEPSLATE ||
                                            (BADLANDS_BIOMES.contains(surfaceBiome) && BADLANDS_TERRACOTTA_LAYERS.contains(finalMaterial)));

                                    if (canSpawnOresInMaterial) {
                                        int bottomY = actualBottomYMap[x][z];
                                        int effectiveHighestYForCalc = initialHighestYMap[x][z];
                                        // Relative height runs from 0 at the column's bottom to
                                        // about 1 at its top: a top of 160 and a bottom of 120
                                        // give a total of 41, so y=130 sits at 10 / 41 ≈ 0.244,
                                        // inside the gold, redstone and diamond ranges.
                                        double totalHeight = (bottomY != -1) ? ((double) effectiveHighestYForCalc - bottomY + 1.0) : 0.0;
                                        double relativeHeight = -1.0;

                                        if (totalHeight > 0) {
                                            relativeHeight = (y - bottomY) / totalHeight;

                                            // Debug output for ore generation (only for center chunk)
                                            if (chunkX == 0 && chunkZ == 0 && x == 8 && z == 8 && (y % 5 == 0)) {
                                                // Logged at info level for the centre column of
                                                // chunk (0, 0) every fifth Y, to trace relative
                                                // heights while tuning ore ranges.
                                                plugin.getLogger().info(String.format("ORE DEBUG: y=%d, bottomY=%d, totalHeight=%.1f, relativeHeight=%.3f",
                                                    y, bottomY, totalHeight, relativeHeight));
                                            }

                                            boolean orePlacedThisBlock = false;
                                            double baseScaledX = worldX * ORE_NOISE_SCALE;
                                            // The Y sample is also multiplied by the terrain
                                            // vertical scale, so stretching terrain vertically
                                            // stretches ore veins with it.
                                            double baseScaledY = worldY * ORE_NOISE_SCALE * verticalScale;
                                            double baseScaledZ = worldZ * ORE_NOISE_SCALE;

                                            for (OreGenerationParams oreParams : ORE_PARAMS) {
                                                if (relativeHeight < oreParams.minRelativeHeight() || relativeHeight > oreParams.maxRelativeHeight()) {
                                                    continue;
                                                }
                                                double oreScaledX = baseScaledX + oreParams.offsetX();
                                                double oreScaledY = baseScaledY + oreParams.offsetY();
                                                double oreScaledZ = baseScaledZ + oreParams.offsetZ();
                                                double oreNoiseRaw = noiseGenerator.noise3D(oreScaledX, oreScaledY, oreScaledZ);
                                                // A raw value of 0.56 becomes (0.56 + 1) / 2 = 0.78,
                                                // which passes the coal and copper thresholds of
                                                // 0.74 but not diamond at 0.78, because the
                                                // comparison is strict.
                                                double oreNoiseNorm = (oreNoiseRaw + 1.0) / 2.0;
                                                boolean noiseCond = oreNoiseNorm > oreParams.threshold();

                                                if (noiseCond) {
                                                    // Deepslate hosts get the deepslate ore variant;
                                                    // stones and liquids with no variant come back
                                                    // unchanged from getDeepslateVariant.
                                                    if (finalMaterial == Material.DEEPSLATE) {
                                                        finalMaterial = getDeepslateVariant(oreParams.material());
                                                    } else {
                                                        finalMaterial = oreParams.material();
                                                    }
                                                    orePlacedThisBlock = true;
                                                }
                                            }

                                            // Ore debug mode turns host blocks into glass wherever
                                            // at least one rule's height range covers the block
                                            // but none of the thresholds passed, making the
                                            // candidate space visible around actual ores.
                                            if (configManager.isOreDebugEnabled() && !orePlacedThisBlock && (finalMaterial == Material.STONE || finalMaterial == Material.DEEPSLATE || BADLANDS_TERRACOTTA_LAYERS.contains(finalMaterial))) {
                                                boolean couldSpawnAnyOre = false;
                                                for (OreGenerationParams oreParams : ORE_PARAMS) {
                                                    if (relativeHeight >= oreParams.minRelativeHeight && relativeHeight <= oreParams.maxRelativeHeight) {
                                                        couldSpawnAnyOre = true; 
                                                        break;
                                                    }
                                                }
                                                if (couldSpawnAnyOre) {
                                                    finalMaterial = Material.GLASS;
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                            chunkData.setBlock(x, y, z, finalMaterial);
                        } else {
                            // Cells removed by cave carving are written as green stained glass and
                            // other non-solid cells as air; the spike pass below treats both as
                            // empty.
                            chunkData.setBlock(x, y, z, isCarvedByCave ? Material.GREEN_STAINED_GLASS : Material.AIR);
                        }
                    }

                    // The biome is set only at the column's top block; the setBiome method is
                    // looked up by reflection for each call, and any failure is silently ignored,
                    // leaving the biome as the world provides it.
                    Biome columnBiome = surfaceBiomeMap[x][z];
                    if (columnBiome != null && columnBiome != Biome.THE_VOID) {
                        for (int y = worldMinYActual; y < worldMaxY; y++) {
                            if (y == initialHighestYMap[x][z]) {
                                try {
                                    Method setBiomeMethod = chunkData.getClass().getMethod("setBiome", int.class, int.class, int.class, Biome.class);
                                    setBiomeMethod.invoke(chunkData, x, y, z, columnBiome);
                                } catch (Exception e) {
                                }
                            }
                        }
                    }
                }
            }
        }

        // Spike pass: runs only at debug level 0 with spikes enabled, after all columns are
        // written, because it reads back the finished blocks to find each column's underside.
        for (int x = 0; x < 16; x++) {
            for (int z = 0; z < 16; z++) {
                int initialHighestY = initialHighestYMap[x][z];
                if (terrainDebugLevel == 0 && configManager.isSpikesEnabled() && initialHighestY != -1) {
                    int trueBottomSurfaceY = -1;
                    // Scanning upward, the underside is the block above the first empty cell that
                    // has a non-empty cell over it; a solid cell at the very bottom of the band
                    // counts as the underside itself.
                    for (int scanY = effectiveMinY; scanY <= initialHighestY; scanY++) {
                        Material currentBlock = chunkData.getType(x, scanY, z);

                        if (currentBlock == Material.AIR || currentBlock == Material.GREEN_STAINED_GLASS) {
                            if (scanY < worldMaxY) {
                                Material blockAbove = chunkData.getType(x, scanY + 1, z);
                                if (blockAbove != Material.AIR && blockAbove != Material.GREEN_STAINED_GLASS) {
                                    trueBottomSurfaceY = scanY + 1;
                                    break;
                                }
                            }
                        }
                        else if (scanY == effectiveMinY) {
                            if (currentBlock != Material.AIR && currentBlock != Material.GREEN_STAINED_GLASS) {
                                trueBottomSurfaceY = scanY;
                                break;
                            }
                        }
                    }
                    // Columns with no underside found, or with it at the world floor, get no
                    // spike.
                    if (trueBottomSurfaceY == -1 || trueBottomSurfaceY <= worldMinYActual) {
                        continue;
                    }
                    int worldX = chunkX * 16 + x;
                    int worldZ = chunkZ * 16 + z;
                    double scaledX = worldX * horizontalScale;
                    double scaledZ = worldZ * horizontalScale;
                    
                    double spikeNoiseScale = configManager.getSpikeNoiseScale();
                    double spikeNoise = noiseGenerator.noise2D(scaledX * spikeNoiseScale, scaledZ * spikeNoiseScale);
                    spikeNoise = (spikeNoise + 1.0) / 2.0;
                    // Distances to the chunk centre are normalised so the column at (8, 8) has
                    // influence 1, a corner such as (0, 0) gives 1 - sqrt((1 + 1) / 2) = 0, and an
                    // edge midpoint (0, 8) gives 1 - sqrt(0.5) ≈ 0.29.
                    double distFromCenterX = Math.abs(x - 8) / 8.0;
                    double distFromCenterZ = Math.abs(z - 8) / 8.0;
                    double centerInfluence = 1.0 - Math.sqrt((distFromCenterX * distFromCenterX + distFromCenterZ * distFromCenterZ) / 2.0);
                    // For example a maximum of 20, normalised noise 0.6 and full centre influence
                    // give 12 blocks, and a random factor of 0.75 then trims that to 9.
                    int spikeLength = (int) (maxSpikeLength * spikeNoise * centerInfluence);
                    // Draws come from the Random passed in, so the spike lengths and glowstone
                    // choices depend on how many draws earlier columns consumed.
                    double randomFactor = 0.5 + random.nextDouble() * 0.5;
                    spikeLength = (int) (spikeLength * randomFactor);
                    for (int dy = 1; dy <= spikeLength; dy++) {
                        // Stops the spike before it would pass below the world's minimum height.
                        if (trueBottomSurfaceY - dy < worldMinYActual) break;
                        double glowstoneChance = configManager.getSpikeGlowstoneChance();
                        // Each spike block draws separately, so glowstone is scattered along the
                        // spike rather than at its tip.
                        boolean isGlowstone = random.nextDouble() < glowstoneChance;

                        Material spikeMaterial;
                        if (isGlowstone) {
                            Biome spikeBiome = surfaceBiomeMap[x][z];
                            // Frozen ocean spikes use crying obsidian as their light block instead
                            // of glowstone.
                            if (spikeBiome == Biome.FROZEN_OCEAN || spikeBiome == Biome.DEEP_FROZEN_OCEAN) {
                                spikeMaterial = Material.CRYING_OBSIDIAN;
                            } else {
                                spikeMaterial = Material.GLOWSTONE;
                            }
                        } else {
                            int spikeBlockY = trueBottomSurfaceY - dy;
                            int spikeWorldX = chunkX * 16 + x;
                            int spikeWorldZ = chunkZ * 16 + z;
                            // Spike blocks take the same deepslate or stone choice as terrain at
                            // their height.
                            if (shouldBeDeepslate(spikeWorldX, spikeBlockY, spikeWorldZ)) {
                                spikeMaterial = Material.DEEPSLATE;
                            } else {
                                spikeMaterial = Material.STONE;
                            }
                        }

                        chunkData.setBlock(x, trueBottomSurfaceY - dy, z, spikeMaterial);
                    }
                }
            }
        }
    }

    /**
     * Intentionally empty: every terrain block is written in generateSurface.
     */
    @Override
    public void generateNoise(@NotNull WorldInfo worldInfo, @NotNull Random random, int chunkX, int chunkZ, @NotNull ChunkData chunkData) {

    }

    /**
     * Left empty, so this generator writes no bedrock layer.
     */
    @Override
    public void generateBedrock(@NotNull WorldInfo worldInfo, @NotNull Random random, int chunkX, int chunkZ, @NotNull ChunkData chunkData) {

    }

    /**
     * Left empty; caves are carved inside generateSurface using the cave noise field.
     */
    @Override
    public void generateCaves(@NotNull WorldInfo worldInfo, @NotNull Random random, int chunkX, int chunkZ, @NotNull ChunkData chunkData) {

    }

    /**
     * Keeps an existing spawn or searches the world for the highest dry, non-ocean ground, then
     * records spawn readiness so generateSurface can place the lite-mode portal island.
     */
    @Override
    @Nullable
    public Location getFixedSpawnLocation(@NotNull World world, @NotNull Random random) {
        plugin.getLogger().info("Finding safe spawn location...");
        Location existingSpawn = world.getSpawnLocation();

        // A spawn at exactly (0, 0, 0) is treated as unset; any other existing position is kept as
        // it is.
        if (existingSpawn != null && (existingSpawn.getBlockX() != 0 || existingSpawn.getBlockY() != 0 || existingSpawn.getBlockZ() != 0)) {
            plugin.getLogger().info("Respecting existing world spawn location set at: " + existingSpawn.getBlockX() + ", " + existingSpawn.getBlockY() + ", " + existingSpawn.getBlockZ());
            plugin.setSpawnLocationReady(world.getName(), true);
            if (plugin.isLiteMode()) {
                Location portalIslandLocation = new Location(world,
                        existingSpawn.getBlockX() + 0.5,
                        220,
                        existingSpawn.getBlockZ() + 0.5,
                        existingSpawn.getYaw(),
                        existingSpawn.getPitch()
                );
                // Registers the portal island position with the populator before any block is
                // placed, so it is known even before generateSurface schedules the placement.
                EndPortalIslandPopulator.registerLiteModePortalLocation(world.getName(), portalIslandLocation);
                plugin.getLogger().fine("LITE MODE: Proactively registered End Portal Island (based on existing spawn) at " + portalIslandLocation + " during getFixedSpawnLocation.");
            }
            return existingSpawn;
        }

        plugin.getLogger().info("No existing spawn location found, proceeding with plugin's automatic spawn search.");

        Location bestSpawnSoFar = null;
        int bestSpawnY = -1;

        // Spiral state: current column (x, z), current ring, which of the four legs is being
        // walked, and steps taken on that leg.
        int x = 0, z = 0, layer = 1, leg = 0, steps = 0;
        // At most 250,000 columns are tried; once a first spawn is found, the search continues for
        // 500 more columns to look for a higher one.
        int maxTotalAttempts = 250000;
        int attemptsSinceFirstFound = 0;
        int maxAttemptsAfterFirstFound = 500;

        int configuredIslandMinY = configManager.getHeightMin();
        int islandMaxY = configManager.getHeightMax();
        int worldMinYActual = world.getMinHeight();
        int maxSpikeLength = configManager.isSpikesEnabled() ? configManager.getSpikeMaxLength() : 0;
        int islandBodyMinY = Math.max(worldMinYActual, configuredIslandMinY + maxSpikeLength);
        islandBodyMinY = Math.min(islandBodyMinY, islandMaxY);
        // Fallback height is the midpoint of the island body, e.g. 150 for a body from 100 to 200.
        int configuredIslandSpawnHeight = (islandBodyMinY + islandMaxY) / 2;

        // The budget is built with the attempt cap, a 600,000 ms time limit and the system clock;
        // it is consulted only while no candidate has been found yet.
        SpawnSearchBudget spawnSearchBudget = new SpawnSearchBudget(maxTotalAttempts, 600_000L, System::currentTimeMillis);
        boolean spawnSearchBudgetExpired = false;

        for (int attempt = 0; attempt < maxTotalAttempts; attempt++) {
            if (attempt > 0 && attempt % 1000 == 0) {
                plugin.getLogger().info(String.format("Spawn search attempt %d at (%d, %d)... Best Y so far: %d",
                        attempt, x, z, bestSpawnY));
            }

            if (bestSpawnSoFar == null) {
                spawnSearchBudget.recordAttempt();
                if (spawnSearchBudget.expired()) {
                    plugin.getLogger().warning(String.format(
                            "Spawn search budget expired before finding any valid location (%s). Aborting search and using a deterministic fallback spawn instead of continuing to search.",
                            spawnSearchBudget.summary()));
                    spawnSearchBudgetExpired = true;
                    break;
                }
            }

            // The counter is reset whenever a higher spot is found, so the 500-column window
            // restarts after each improvement.
            if (bestSpawnSoFar != null) {
                attemptsSinceFirstFound++;
                if (attemptsSinceFirstFound >= maxAttemptsAfterFirstFound) {
                    plugin.getLogger().info(String.format("Stopping search after %d additional attempts since first valid spawn found.", attemptsSinceFirstFound));
                    break;
                }
            }

            int chunkX = x >> 4;
            int chunkZ = z >> 4;

            // Scans each column from the island top downward for grass, stone or dirt with two air
            // blocks above it.
            for (int y = islandMaxY; y >= islandBodyMinY; y--) {
                Block block = world.getBlockAt(x, y, z);
                Block blockAbove = world.getBlockAt(x, y + 1, z);
                Block blockTwoAbove = world.getBlockAt(x, y + 2, z);

                if ((block.getType() == Material.GRASS_BLOCK || block.getType() == Material.STONE || block.getType() == Material.DIRT) &&
                        blockAbove.getType().isAir() && blockTwoAbove.getType().isAir()) {

                    plugin.getLogger().fine(String.format("  Attempt %d: Found potential ground (%s) at (%d, %d, %d)", attempt, block.getType(), x, y, z));
                    Biome biome = world.getBiome(x, y, z);

                    // Ocean candidates are skipped and the scan goes further down the same column;
                    // the first non-ocean ground ends the scan whether or not it beats the current
                    // best.
                    if (!OCEAN_BIOMES.contains(biome)) {
                        plugin.getLogger().fine(String.format("  Attempt %d: Biome check PASSED (%s) at (%d, %d, %d)", attempt, biome, x, y, z));
                        // The spawn Y is the air block directly on top of the ground block.
                        int currentSpawnY = y + 1;
                        if (bestSpawnSoFar == null || currentSpawnY > bestSpawnY) {
                            if (bestSpawnSoFar == null) {
                                plugin.getLogger().fine(String.format("  Attempt %d: Found FIRST valid spawn location at (%d, %d, %d) with Y=%d", attempt, x, y, z, currentSpawnY));
                            } else {
                                plugin.getLogger().fine(String.format("  Attempt %d: Found NEW HIGHER valid spawn location at (%d, %d, %d) with Y=%d (was %d)", attempt, x, y, z, currentSpawnY, bestSpawnY));
                            }
                            bestSpawnSoFar = new Location(world, x + 0.5, currentSpawnY, z + 0.5);
                            bestSpawnY = currentSpawnY;
                            attemptsSinceFirstFound = 0;
                            break;
                        }
                        break; // Not higher than the current best, stop scanning this column
                    } else {
                        plugin.getLogger().fine(String.format("  Attempt %d: Biome check FAILED (%s is ocean) at (%d, %d, %d)", attempt, biome, x, y, z));
                    }
                }
            }

            // steps counts moves made on the current leg; each case compares it with that leg's
            // length and resets it when the leg ends.
            steps++;
            // The legs move +x for 2*layer-1 steps, -z for 2*layer-1 steps, -x for 2*layer and +z
            // for 2*layer, then the layer grows by one. The first layer visits (1,0), (1,-1),
            // (0,-1), (-1,-1), (-1,0) and (-1,1).
            switch (leg) {
                case 0:
                    x++;
                    if (steps == layer * 2 - 1) {
                        steps = 0;
                        leg = 1;
                    }
                    break;
                case 1:
                    z--;
                    if (steps == layer * 2 - 1) {
                        steps = 0;
                        leg = 2;
                    }
                    break;
                case 2:
                    x--;
                    if (steps == layer * 2) {
                        steps = 0;
                        leg = 3;
                    }
                    break;
                case 3:
                    z++;
                    if (steps == layer * 2) {
                        steps = 0;
                        leg = 0;
                        layer++;
                    }
                    break;
            }
        }

        Location finalSpawnLocation = null;

        // Priority: the best spot found, then the budget-expiry fallback, then a platform at the
        // origin after all attempts are used.
        if (bestSpawnSoFar != null) {
            plugin.getLogger().info(String.format("Final best spawn location selected at x:%.1f y:%d z:%.1f", bestSpawnSoFar.getX(), bestSpawnY, bestSpawnSoFar.getZ()));
            finalSpawnLocation = bestSpawnSoFar;
        } else if (spawnSearchBudgetExpired) {
            // After budget expiry a platform is built only if the origin chunk is already loaded;
            // otherwise the spawn is just placed at (0.5, mid-height, 0.5) with no blocks changed.
            if (world.isChunkLoaded(0, 0)) {
                plugin.getLogger().warning("Spawn search budget expired; origin chunk loaded, placing safety platform at fallback spawn.");
                finalSpawnLocation = buildFallbackPlatform(world, configuredIslandSpawnHeight);
            } else {
                finalSpawnLocation = new Location(world, 0.5, configuredIslandSpawnHeight, 0.5);
            }
        } else {
            plugin.getLogger().warning("Could not find any safe spawn location after " + maxTotalAttempts + " attempts. Creating fallback platform at origin.");
            finalSpawnLocation = buildFallbackPlatform(world, configuredIslandSpawnHeight);
        }

        // Set in every branch before returning, which enables the lite-mode portal placement in
        // generateSurface.
        plugin.setSpawnLocationReady(world.getName(), true);

        world.setSpawnLocation(
                finalSpawnLocation.getBlockX(),
                finalSpawnLocation.getBlockY(),
                finalSpawnLocation.getBlockZ()
        );

        plugin.getLogger().info("World spawn location has been set to: " +
                finalSpawnLocation.getBlockX() + ", " +
                finalSpawnLocation.getBlockY() + ", " +
                finalSpawnLocation.getBlockZ());

        return finalSpawnLocation;
    }

    /**
     * Makes a 5 by 5 stone floor centred on the origin at fallbackY, filling only air cells, and
     * clears the three levels above it; fallbackY 150 gives a floor at 150, clear space from 151
     * to 153, and a spawn at (0.5, 151, 0.5).
     */
    private Location buildFallbackPlatform(World world, int fallbackY) {
        Location fallback = new Location(world, 0.5, fallbackY + 1, 0.5);
        for (int px = -2; px <= 2; px++) {
            for (int pz = -2; pz <= 2; pz++) {
                Block block = world.getBlockAt(px, fallbackY, pz);
                if (block.getType().isAir()) {
                    block.setType(Material.STONE);
                }
                for (int py = 1; py <= 3; py++) {
                    block = world.getBlockAt(px, fallbackY + py, pz);
                    if (!block.getType().isAir()) {
                        block.setType(Material.AIR);
                    }
                }
            }
        }
        return fallback;
    }

    /**
     * Bukkit runs populators in list order, so structures and the portal island go in first and
     * liquid containment last, after the biome, vegetation, cave and structure-adapting steps.
     */
    @Override
    @NotNull
    public List<BlockPopulator> getDefaultPopulators(@NotNull World world) {
        List<BlockPopulator> populators = new ArrayList<>();
        IslandStructurePopulator islandStructurePopulator = new IslandStructurePopulator(plugin, world);
        // Structure positions are precalculated when the populator is created, before any chunk is
        // populated.
        islandStructurePopulator.ensureStructuresPrecalculated(world);
        populators.add(islandStructurePopulator);
        EndPortalIslandPopulator endPortalIslandPopulator = new EndPortalIslandPopulator(plugin, world);
        populators.add(endPortalIslandPopulator);
        populators.add(new BiomeReplacementPopulator(plugin));
        populators.add(new EnhancedBiomePopulator(plugin));
        populators.add(new BiomeBlendingPopulator(plugin));
        populators.add(new TreePopulator(plugin, world));
        populators.add(new SurfaceFloraPopulator(plugin, world));
        populators.add(new CaveSurfacePopulator(plugin));
        populators.add(new CaveFloraPopulator(plugin));
        populators.add(new StructureAdaptorPopulator(plugin, world));
        populators.add(new LiquidContainmentPopulator());
        return populators;
    }

    @Override
    public boolean shouldGenerateStructures() {
        return true;
    }

    /**
     * Returns one above the highest solid cell of a plain-noise column scan, so terrain contours
     * are not applied here; it shares the noise field with generateSurface and creates it if
     * needed.
     */
    @Override
    public int getBaseHeight(WorldInfo worldInfo, Random random, int x, int z, HeightMap heightMap) {
        long currentWorldSeed = worldInfo.getSeed();
        if (this.noiseGenerator == null || this.noiseGenerator.getSeed() != currentWorldSeed) {
            plugin.getLogger().fine("Initializing/Re-seeding noise generator for LanridorChunkGenerator instance (getBaseHeight). World: '" + worldInfo.getName() + "', Seed: " + currentWorldSeed + " (Previous seed: " + (this.noiseGenerator != null ? this.noiseGenerator.getSeed() : "null") + ")");
            this.noiseGenerator = new FastNoiseGenerator(currentWorldSeed);
        }

        int configuredIslandMinY = configManager.getHeightMin();
        int islandMaxY = configManager.getHeightMax();
        int worldMinYActual = worldInfo.getMinHeight();
        int maxSpikeLength = configManager.isSpikesEnabled() ? configManager.getSpikeMaxLength() : 0;
        int islandBodyMinY = Math.max(worldMinYActual, configuredIslandMinY + maxSpikeLength);
        islandBodyMinY = Math.min(islandBodyMinY, islandMaxY);

        double islandHeightRange = Math.max(1.0, (double) islandMaxY - islandBodyMinY);
        double islandCenterY = islandBodyMinY + (islandHeightRange / 2.0);

        double horizontalScale = configManager.getNoiseHorizontalScale();
        double verticalScale = configManager.getNoiseVerticalScale();
        double baseThreshold = configManager.getNoiseThreshold();
        int effectiveMaxY = Math.min(worldInfo.getMaxHeight(), islandMaxY);

        for (int y = effectiveMaxY - 1; y >= islandBodyMinY; y--) {
            double distFromCenter = Math.abs(y - islandCenterY);
            double normalizedDist = distFromCenter / (islandHeightRange / 2.0);
            double verticalGradient;
            // Full density inside 60% of the half-height, then a quadratic blend to the parabola
            // by 80%: at 0.7 the blend factor is (0.1 / 0.2)² = 0.25, the parabola is 0.51, and
            // the gradient is 1 - 0.25 * 0.49 = 0.8775.
            if (normalizedDist < 0.6) {
                verticalGradient = 1.0;
            } else if (normalizedDist < 0.8) {
                double transitionFactor = Math.pow((normalizedDist - 0.6) / 0.2, 2);
                double originalGradient = 1.0 - (normalizedDist * normalizedDist);
                verticalGradient = 1.0 - (transitionFactor * (1.0 - originalGradient));
            } else {
                verticalGradient = 1.0 - (normalizedDist * normalizedDist);
            }
            verticalGradient = Math.max(0.0, verticalGradient);
            double scaledX = x * horizontalScale;
            double scaledZ = z * horizontalScale;
            double scaledY = y * verticalScale;
            double noiseValue = noiseGenerator.noise3D(scaledX, scaledY, scaledZ);
            double finalDensity = noiseValue * verticalGradient;

            if (finalDensity <= baseThreshold) {
                // Clamped so the returned height stays within the world's build range.
                return Math.max(worldMinYActual, Math.min(y + 1, worldInfo.getMaxHeight() -1));
            }
        }
        // A column with no solid cell reports the body bottom as its height.
        return Math.max(worldMinYActual, islandBodyMinY);
    }

    /**
     * Repeats the first-pass top search without contours and returns the top of the topmost solid
     * run, or -1 for an empty column; it reads noiseGenerator directly, so it needs
     * generateSurface to have seeded that field.
     */
    private int calculateSurfaceHeightAt(int worldX, int worldZ, @NotNull WorldInfo worldInfo, @Nullable World world) {
        int worldMinYActual = worldInfo.getMinHeight();
        int worldMaxY = worldInfo.getMaxHeight();
        int configuredIslandMinY = configManager.getHeightMin();
        int islandMaxY = configManager.getHeightMax();
        int maxSpikeLength = configManager.isSpikesEnabled() ? configManager.getSpikeMaxLength() : 0;
        int islandBodyMinY = Math.max(worldMinYActual, configuredIslandMinY + maxSpikeLength);
        islandBodyMinY = Math.min(islandBodyMinY, islandMaxY);

        double islandHeightRange = Math.max(1.0, (double) islandMaxY - islandBodyMinY);
        double islandCenterY = islandBodyMinY + (islandHeightRange / 2.0);

        double horizontalScale = configManager.getNoiseHorizontalScale();
        double verticalScale = configManager.getNoiseVerticalScale();
        double baseThreshold = configManager.getNoiseThreshold();
        int effectiveMinY = islandBodyMinY;
        int effectiveMaxY = Math.min(worldMaxY, islandMaxY);

        int currentHighestY = -1;
        boolean foundSolid = false;

        for (int y = effectiveMaxY - 1; y >= effectiveMinY; y--) {
            double distFromCenter = Math.abs(y - islandCenterY);
            double normalizedDist = distFromCenter / (islandHeightRange / 2.0);
            double verticalGradient = 1.0 - (normalizedDist * normalizedDist);
            verticalGradient = Math.max(0.0, verticalGradient);

            double scaledX = worldX * horizontalScale;
            double scaledZ = worldZ * horizontalScale;
            double scaledY = y * verticalScale;

            double noiseValue = noiseGenerator.noise3D(scaledX, scaledY, scaledZ);
            double finalDensity = noiseValue * verticalGradient;

            if (finalDensity <= baseThreshold) {
                if (!foundSolid) {
                    currentHighestY = y;
                    foundSolid = true;
                }
            } else {
                if (foundSolid) {
                    return currentHighestY;
                }
            }
        }
        return currentHighestY;
    }

    /**
     * Compares the column with its four cardinal neighbours using fresh noise scans rather than
     * the chunk map, so columns on a chunk edge can also be tested; each call costs five column
     * scans.
     */
    private boolean isSurfaceLocallyFlat(int worldX, int worldZ, @NotNull WorldInfo worldInfo, @Nullable World world) {
        int centerHeight = calculateSurfaceHeightAt(worldX, worldZ, worldInfo, world);
        if (centerHeight == -1) {
            return false;
        }
        int[][] directions = {{0, 1}, {0, -1}, {1, 0}, {-1, 0}};
        for (int[] dir : directions) {
            int neighborX = worldX + dir[0];
            int neighborZ = worldZ + dir[1];
            int neighbourHeight = calculateSurfaceHeightAt(neighborX, neighborZ, worldInfo, world);
            if (neighbourHeight != centerHeight) {
                return false;
            }
        }
        return true;
    }

    /**
     * Inside the chunk it returns the stored top height; any position outside the 16 by 16 grid
     * returns -1.
     */
    private int getSurfaceHeight(int[][] initialHighestYMap, WorldInfo worldInfo, World world, int chunkX, int chunkZ, int relX, int relZ) {
        if (relX >= 0 && relX < 16 && relZ >= 0 && relZ < 16) {
            return initialHighestYMap[relX][relZ];
        }

        return -1;
    }

    /**
     * A column passes when at least 75% of in-chunk cardinal neighbours reach surfaceY and at
     * least 50% of in-chunk diagonals reach surfaceY - 1; neighbours outside the chunk are not
     * counted, so corner (0, 0) has two cardinals and needs both.
     */
    private boolean hasAdjacentSolidBlocks(int[][] initialHighestYMap, WorldInfo worldInfo, World world, int chunkX, int chunkZ, int x, int z, int surfaceY) {
        if (initialHighestYMap[x][z] == -1 || initialHighestYMap[x][z] < surfaceY) {
            return false;
        }

        int[][] directions = {{0, 1}, {0, -1}, {1, 0}, {-1, 0}};
        int[][] diagonals = {{1, 1}, {1, -1}, {-1, 1}, {-1, -1}};
        int[][] allDirections = new int[directions.length + diagonals.length][2];
        System.arraycopy(directions, 0, allDirections, 0, directions.length);
        System.arraycopy(diagonals, 0, allDirections, directions.length, diagonals.length);

        int validCardinalDirections = 0;
        int totalCardinalDirections = 0;

        for (int[] dir : directions) {
            int checkX = x + dir[0];
            int checkZ = z + dir[1];

            if (checkX >= 0 && checkX < 16 && checkZ >= 0 && checkZ < 16) {
                totalCardinalDirections++;
                int adjacentHeight = initialHighestYMap[checkX][checkZ];
                if (adjacentHeight != -1 && adjacentHeight >= surfaceY) {
                    validCardinalDirections++;
                }
            }
        }

        int validDiagonals = 0;
        int totalDiagonals = 0;

        // Starting at directions.length visits only the diagonal part of the combined array.
        for (int i = directions.length; i < allDirections.length; i++) {
            int[] dir = allDirections[i];
            int checkX = x + dir[0];
            int checkZ = z + dir[1];

            if (checkX >= 0 && checkX < 16 && checkZ >= 0 && checkZ < 16) {
                totalDiagonals++;
                int adjacentHeight = initialHighestYMap[checkX][checkZ];
                if (adjacentHeight != -1 && adjacentHeight >= surfaceY - 1) {
                    validDiagonals++;
                }
            }
        }
        // A set with no in-chunk members counts as passing, so the check cannot fail merely for
        // lack of neighbours.
        boolean cardinalsValid = (totalCardinalDirections == 0) ||
                ((double) validCardinalDirections / totalCardinalDirections >= 0.75);
        boolean diagonalsValid = (totalDiagonals == 0) ||
                ((double) validDiagonals / totalDiagonals >= 0.5);

        return cardinalsValid && diagonalsValid;
    }

    /**
     * Returns a liquid depth for either ponds or lava lakes, depending on the config path, or 0;
     * it requires a locally flat surface and more than three blocks between the surface and the
     * column bottom.
     */
    private int generateWaterFeature(int[][] initialHighestYMap, int[][] actualBottomYMap, WorldInfo worldInfo, World world, int chunkX, int chunkZ, int x, int z, int surfaceY, String featurePath) {
        if (surfaceY == -1) {
            return 0;
        }

        int worldX = chunkX * 16 + x;
        int worldZ = chunkZ * 16 + z;

        if (!isSurfaceLocallyFlat(worldX, worldZ, worldInfo, world)) {
            return 0;
        }

        int bottomY = actualBottomYMap[x][z];
        if (bottomY == -1 || surfaceY <= bottomY + 3) {
            return 0;
        }

        if ((surfaceY - bottomY) < 3) {
            return 0;
        }

        double noiseScale = configManager.getFeatureNoiseScale(featurePath);
        double threshold = configManager.getFeatureThreshold(featurePath);
        int minDepth = configManager.getFeatureMinDepth(featurePath);
        int maxDepth = configManager.getFeatureMaxDepth(featurePath);
        double offsetX = configManager.getFeatureNoiseOffsetX(featurePath);
        double offsetZ = configManager.getFeatureNoiseOffsetZ(featurePath);

        // Per-feature offsets move the 2D sample so ponds and lava lakes read different parts of
        // the same noise field.
        double scaledX = (worldX + offsetX) * noiseScale;
        double scaledZ = (worldZ + offsetZ) * noiseScale;

        double waterNoiseRaw = noiseGenerator.noise2D(scaledX, scaledZ);

        double waterNoiseNorm = (waterNoiseRaw + 1.0) / 2.0;

        if (waterNoiseNorm > threshold) {
            // Depth scales with how far noise exceeds the threshold: threshold 0.7 and normalised
            // noise 0.85 give 0.5, which with depths 2 to 6 yields 2 + round(0.5 * 4) = 4.
            double depthNoise = (waterNoiseNorm - threshold) / (1.0 - threshold);
            int depthRange = maxDepth - minDepth;
            int depth = minDepth + (int) Math.round(depthNoise * depthRange);
            // Depth is capped to leave the column bottom intact: a surface of 150 over a bottom of
            // 146 with depth 6 becomes 150 - 146 - 1 = 3, so liquid fills 150 to 148 and the
            // bottom material sits at 147.
            if (surfaceY - depth < bottomY) {
                depth = surfaceY - bottomY - 1;
            }
            if (depth > 0) {
                return depth;
            }
        }

        return 0;
    }

    /**
     * Weighted random choice over configured materials; an empty list or a total weight of zero or
     * less falls back to stone with a warning.
     */
    private Material selectFeatureBottomMaterial(Random random, String featurePath) {
        List<ConfigManager.WeightedMaterial> materials = configManager.getFeatureBottomMaterials(featurePath);

        if (materials.isEmpty()) {
            plugin.getLogger().warning("No valid bottom materials found for " + featurePath + ". Defaulting to STONE.");
            return Material.STONE;
        }

        double totalWeight = materials.stream().mapToDouble(ConfigManager.WeightedMaterial::weight).sum();
        if (totalWeight <= 0) {
            plugin.getLogger().warning("Total weight for bottom materials in " + featurePath + " is <= 0. Defaulting to STONE.");
            return Material.STONE;
        }

        // With weights 3 and 1 the total is 4; a draw of 2.9 picks the first material and 3.2
        // picks the second.
        double randomValue = random.nextDouble() * totalWeight;
        double cumulativeWeight = 0.0;

        for (ConfigManager.WeightedMaterial materialParams : materials) {
            cumulativeWeight += materialParams.weight();
            if (randomValue < cumulativeWeight) {
                return materialParams.material();
            }
        }

        // Reached only if rounding leaves the draw at or above the final cumulative sum, and
        // returns the first entry.
        return materials.get(0).material();
    }

    /**
     * Maps an ore to its deepslate form; every other material, including the stones and liquids in
     * ORE_PARAMS, is returned unchanged.
     */
    private static Material getDeepslateVariant(Material ore) {
        return switch (ore) {
            case COAL_ORE -> Material.DEEPSLATE_COAL_ORE;
            case IRON_ORE -> Material.DEEPSLATE_IRON_ORE;
            case COPPER_ORE -> Material.DEEPSLATE_COPPER_ORE;
            case GOLD_ORE -> Material.DEEPSLATE_GOLD_ORE;
            case REDSTONE_ORE -> Material.DEEPSLATE_REDSTONE_ORE;
            case EMERALD_ORE -> Material.DEEPSLATE_EMERALD_ORE;
            case LAPIS_ORE -> Material.DEEPSLATE_LAPIS_ORE;
            case DIAMOND_ORE -> Material.DEEPSLATE_DIAMOND_ORE;
            default -> ore;
        };
    }

    /**
     * Schedules the placement on the server's main thread: the bundled structure resource is
     * copied to a temporary file, loaded, placed, and the location is then registered with
     * EndPortalIslandPopulator, while the temporary file is deleted in every case.
     */
    private void placeEndPortalIsland(World world, Location location) {
        String schematicResourcePath = "schematics/portal/end_portal_island.nbt";

        plugin.getLogger().fine("LITE MODE: Attempting to schedule placement of end_portal_island at " + location.toString());

        // The registration uses its own copy of the location, while placement uses the one passed
        // in.
        final Location locationForRegistration = location.clone();

        plugin.getServer().getScheduler().runTask(plugin, () -> {
            plugin.getLogger().fine("LITE MODE: Executing scheduled placement of " + schematicResourcePath + " for world " + world.getName());
            StructureManager bukkitStructureManager = Bukkit.getStructureManager();
            File schematicFile = null;

            try (InputStream schematicStream = plugin.getResource(schematicResourcePath)) {
                if (schematicStream == null) {
                    plugin.getLogger().severe("LITE MODE: Could not find schematic resource in JAR: " + schematicResourcePath);
                    return;
                }

                File dataFolder = plugin.getDataFolder();
                if (!dataFolder.exists()) {
                    if (dataFolder.mkdirs()) {
                        plugin.getLogger().fine("LITE MODE: Created plugin data folder: " + dataFolder.getAbsolutePath());
                    } else {
                        plugin.getLogger().severe("LITE MODE: Failed to create plugin data folder: " + dataFolder.getAbsolutePath());
                        // With a null directory, File.createTempFile uses the JVM's default
                        // temporary directory.
                        dataFolder = null;
                        plugin.getLogger().warning("LITE MODE: Falling back to system temporary directory for schematic.");
                    }
                }

                // A uniquely named temporary file is used because loadStructure reads from a file,
                // not from the resource stream.
                schematicFile = File.createTempFile("portal_island_", ".nbt", dataFolder);
                Files.copy(schematicStream, schematicFile.toPath(), StandardCopyOption.REPLACE_EXISTING);

                Structure structure = bukkitStructureManager.loadStructure(schematicFile);

                if (structure != null) {
                    // Placed with entities included, no rotation or mirroring, palette 0 and full
                    // integrity, so every block of the structure is written.
                    structure.place(
                            location,
                            true,
                            StructureRotation.NONE,
                            Mirror.NONE,
                            0,
                            1.0f,
                            new Random()
                    );
                    plugin.getLogger().fine("LITE MODE: Successfully placed " + schematicResourcePath + " at " + location.toString() + " using Bukkit API via scheduler.");
                    // Registration happens only after a successful placement; a missing resource
                    // or a failed load leaves the location unregistered.
                    EndPortalIslandPopulator.registerLiteModePortalLocation(world.getName(), locationForRegistration);
                    plugin.getLogger().fine("LITE MODE: Registered portal at " + locationForRegistration + " with EndPortalIslandPopulator static maps.");
                } else {
                    plugin.getLogger().severe("LITE MODE: Failed to load structure from temporary file: " + (schematicFile != null ? schematicFile.getAbsolutePath() : "null"));
                }

            } catch (IOException e) {
                plugin.getLogger().log(Level.SEVERE, "LITE MODE: IOException while trying to load/place schematic via scheduler: " + schematicResourcePath, e);
            } catch (Exception e) {
                plugin.getLogger().log(Level.SEVERE, "LITE MODE: Unexpected error during schematic placement via scheduler: " + schematicResourcePath, e);
            } finally {
                if (schematicFile != null && schematicFile.exists()) {
                    if (!schematicFile.delete()) {
                        plugin.getLogger().warning("LITE MODE: Failed to delete temporary schematic file: " + schematicFile.getAbsolutePath());
                    }
                }
            }
        });
    }

    /**
     * Deepslate appears more than three blocks below the midpoint of the configured band and stone
     * more than three above; within that six-block band a high-frequency noise dithers the
     * boundary.
     */
    private boolean shouldBeDeepslate(int worldX, int y, int worldZ) {
        int baseDeepslateLevel = (configManager.getHeightMin() + configManager.getHeightMax()) / 2;

        double distanceFromBase = y - baseDeepslateLevel;

        if (distanceFromBase < -3) {
            return true;
        }

        if (distanceFromBase > 3) {
            return false;
        }

        double dithering = noiseGenerator.noise3D(worldX * 32.0, y * 32.0, worldZ * 32.0);

        // The stone share grows linearly across the band: three below the midpoint it is 0, at the
        // midpoint 0.5, and three above it is 1, so deepslate is chosen when normalised noise
        // exceeds this value.
        double stoneProbability = (distanceFromBase + 3.0) / 6.0;

        double normalizedNoise = (dithering + 1.0) / 2.0;

        return normalizedNoise > stoneProbability;
    }
}
