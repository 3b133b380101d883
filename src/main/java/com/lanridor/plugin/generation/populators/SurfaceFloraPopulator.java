/*
 * Decorates the surface of one 16x16 chunk by biome. A first pass scans each column from the top
 * down and caches the highest non-air block, its biome and its Y. A second pass then reads those
 * caches and, column by column, swaps surface blocks (podzol, sculk, stone, gravel, sand,
 * suspicious blocks) or places plants and features one or two blocks above. All block reads and
 * writes go through lambdas that target either a LimitedRegion or a Chunk, so one body serves both
 * the generator callback and direct chunk calls. Materials the running server may not define are
 * looked up by name into static fields, and a null field turns its feature off.
 */
package com.lanridor.plugin.generation.populators;

import com.lanridor.plugin.LanridorPlugin;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.bukkit.Bukkit;
import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.TreeType;
import org.bukkit.World;
import org.bukkit.block.Biome;
import org.bukkit.block.BlockFace;
import org.bukkit.block.BlockState;
import org.bukkit.block.BrushableBlock;
import org.bukkit.block.data.Bisected;
import org.bukkit.block.data.BlockData;
import org.bukkit.block.data.type.PinkPetals;
import org.bukkit.generator.BlockPopulator;
import org.bukkit.generator.LimitedRegion;
import org.bukkit.generator.WorldInfo;
import org.bukkit.loot.LootTable;
import org.jetbrains.annotations.NotNull;

/**
 * Places decorative surface features such as vegetation, kelp, ice spikes,
 * podzol, sculk variations, and suspicious blocks based on biome.
 */
public class SurfaceFloraPopulator extends BlockPopulator {

    /**
     * Rolled as random.nextInt(5) == 0, so one in five eligible columns with air above tries a
     * plant. getVegetationForBiome can still return null, so the real rate per biome is lower;
     * plains, for example, gives 1/5 × 1/10 = 1 in 50.
     */
    private static final int VEGETATION_CHANCE_PER_VALID_COLUMN = 5; // 1 in X
    /**
     * Shared by two rolls: getVegetationForBiome draws tryTall with it, and the seagrass code uses
     * it to choose tall over short seagrass. Each is a 1 in 4 chance.
     */
    private static final int TALL_VEGETATION_CHANCE = 4;          // 1 in X

    private static final int FLORA_CHANCE = 8;
    private static final int TALL_GRASS_CHANCE = 4;
    private static final int FLOWER_CHANCE = 10;
    /**
     * Rolled once per chunk after both column passes, whatever the biomes, so about one chunk in
     * fifteen even starts the search. Only then are random columns sampled and checked for
     * mushroom fields and mycelium.
     */
    private static final int MUSHROOM_CHANCE_GIANT = 15;      // 1 in X (Chance to place a *giant* mushroom in MUSHROOM_FIELDS)
    /**
     * Each attempt picks a fresh random column. The loop ends with a return at the first tree the
     * generator reports as placed, so at most one giant mushroom appears per chunk.
     */
    private static final int MAX_ATTEMPTS_GIANT_MUSHROOM = 5; // Attempts per chunk for a giant mushroom

    /**
     * Checked per column after the soil test and before any neighbour is read, so only one in a
     * hundred eligible columns looks for adjacent water at all. When this roll hits on a sand or
     * red sand column, the beach and desert branch in the same else-if chain is skipped for that
     * column.
     */
    private static final int SUGAR_CANE_CHANCE = 100;             // 1 in X
    /**
     * Cane height is 1 + nextInt(3), so 1 to 3 blocks. Growth also stops early at the first
     * non-air cell or at the world top.
     */
    private static final int MAX_SUGAR_CANE_HEIGHT = 3;

    /**
     * Rolled only after a cactus was placed, so a desert sand column gets a flower at about 1/250
     * × 1/100. It is placed only if the cell right above the drawn cactus height is air.
     */
    private static final int CACTUS_FLOWER_CHANCE = 100; // 1 in X chance per cactus column to add a flower
    /**
     * This field is static, so the constructor of any instance reassigns it for all instances. It
     * remains unset when the server has no constant by that name, and the flower step is then
     * skipped.
     */
    private static Material CACTUS_FLOWER_MATERIAL = null; // Stores the CACTUS_FLOWER material if available

    // Materials that may not exist in every Minecraft version
    private static Material SUSPICIOUS_GRAVEL_MATERIAL = null;
    /**
     * When null, both beach and desert suspicious sand are skipped. Otherwise the block is placed
     * first, and its loot table is set through the resulting BrushableBlock state.
     */
    private static Material SUSPICIOUS_SAND_MATERIAL = null;
    /**
     * When null, Cherry Grove columns get no petals but still reach the pumpkin and vegetation
     * steps.
     */
    private static Material PINK_PETALS_MATERIAL = null; // Used in Cherry Grove
    /**
     * Drawn per column only after vegetation has been tried. A hit ends the column with continue
     * even if no wildflower fits, which also skips the sugar cane step.
     */
    private static final int WILDFLOWER_CHANCE = 20; // 1 in X (about 5%)
    /**
     * Membership is tested with contains on the biome cached for the column, so only these three
     * biomes can receive wildflowers. MEADOW columns also get their own flower mix from
     * getVegetationForBiome before this roll.
     */
    private static final Set<Biome> WILDFLOWER_BIOMES = new HashSet<>(Arrays.asList(
            Biome.BIRCH_FOREST,
            Biome.OLD_GROWTH_BIRCH_FOREST,
            Biome.MEADOW
    ));
    /**
     * Left null when the lookup fails, which turns the whole wildflower step off because that step
     * tests this field first.
     */
    private static Material WILDFLOWERS_MATERIAL = null;

    /**
     * Compared against nextDouble(), which lies in [0,1), so draws below 0.08 convert. About 8 of
     * every 100 grass columns in the two old-growth taigas turn to podzol, and those columns then
     * count as podzol for later checks.
     */
    private static final double PODZOL_CHANCE_OLD_GROWTH = 0.08; // 8%
    /**
     * Rolled with nextDouble() against 0.15 for SNOWY_TAIGA columns topped with grass or podzol.
     * The snow layer goes one block up and only into a cell that is exactly AIR.
     */
    private static final double SNOW_PATCH_CHANCE_SNOWY_TAIGA = 0.15; // 15%
    /**
     * With 256 columns per chunk, a chunk fully covered by eligible grass expects 256 / 80000 ≈
     * 0.0032 patches, about one patch per 312 such chunks.
     */
    private static final int PUMPKIN_PATCH_CHANCE = 80000; // 1 in X chance per valid attempt
    /**
     * Patch radius is nextInt(3) + 1, so 1 to 3, and offsets run from -radius to +radius. A radius
     * of 3 spreads pumpkins over a 7x7 area around the chosen column.
     */
    private static final int PUMPKIN_PATCH_SIZE = 3; // Max radius of a pumpkin patch

    /**
     * Used for logging and for createBlockData when petal and wildflower states are rebuilt from
     * strings.
     */
    private final LanridorPlugin plugin;
    /**
     * Used to build every Location, for biome lookups in chunk mode, and as the target of
     * generateTree in chunk mode. When a LimitedRegion is given, the region's own methods are used
     * instead.
     */
    private final World world;

    // Horizontal directions used to randomize facing of petals and wildflowers
    private static final BlockFace[] HORIZONTAL_FACES = {
            BlockFace.NORTH, BlockFace.EAST, BlockFace.SOUTH, BlockFace.WEST
    };

    /**
     * Resolves optional materials with Material.valueOf, which throws IllegalArgumentException for
     * an unknown name. Each failure is logged and leaves its feature off. Because the targets are
     * static, every new instance repeats the lookups and overwrites the values seen by all
     * instances.
     */
    public SurfaceFloraPopulator(LanridorPlugin plugin, World world) {
        this.plugin = plugin;
        this.world = world;

        // Attempt to get materials added in different versions
        try {
            CACTUS_FLOWER_MATERIAL = Material.valueOf("CACTUS_FLOWER");
        } catch (IllegalArgumentException e) {
            Logger.getLogger("LanridorPlugin").log(Level.INFO, "CACTUS_FLOWER material not found in this Minecraft version, will be skipped");
        }

        try {
            SUSPICIOUS_GRAVEL_MATERIAL = Material.valueOf("SUSPICIOUS_GRAVEL");
        } catch (IllegalArgumentException e) {
            Logger.getLogger("LanridorPlugin").log(Level.INFO, "SUSPICIOUS_GRAVEL material not found. Will be skipped.");
        }

        try {
            SUSPICIOUS_SAND_MATERIAL = Material.valueOf("SUSPICIOUS_SAND");
        } catch (IllegalArgumentException e) {
            Logger.getLogger("LanridorPlugin").log(Level.INFO, "SUSPICIOUS_SAND material not found. Will be skipped.");
        }

        try {
            PINK_PETALS_MATERIAL = Material.valueOf("PINK_PETALS");
        } catch (IllegalArgumentException e) {
            Logger.getLogger("LanridorPlugin").log(Level.INFO, "PINK_PETALS material not found. Will be skipped.");
        }

        try {
            // Attempt to get the WILDFLOWERS material (plural)
            WILDFLOWERS_MATERIAL = Material.valueOf("WILDFLOWERS");
        } catch (IllegalArgumentException e) {
            // This lookup logs a WARNING through the plugin logger, while the other four log INFO
            // through a logger looked up by name.
            plugin.getLogger().log(Level.WARNING, "Material WILDFLOWERS not found. Wildflowers will not be placed.");
        }
    }

    /**
     * Generator callback. It forwards the world height bounds from WorldInfo and a null Chunk, so
     * the overload below runs in region mode here.
     */
    @Override
    public void populate(@NotNull WorldInfo worldInfo, @NotNull Random random, int chunkX, int chunkZ, @NotNull LimitedRegion limitedRegion) {
        populate(worldInfo.getMinHeight(), worldInfo.getMaxHeight(), random, chunkX, chunkZ, limitedRegion, null);
    }

    /**
     * Shared body for both access modes. worldMinY is inclusive and worldMaxY exclusive
     * throughout. If a LimitedRegion is given it is used even when a Chunk is also passed. Only
     * when both are null does the call log and return without changes.
     */
    public void populate(int worldMinY, int worldMaxY, @NotNull Random random, int chunkX, int chunkZ, LimitedRegion limitedRegion, Chunk chunk) {
        if (limitedRegion == null && chunk == null) {
            plugin.getLogger().warning("SurfaceFloraPopulator called without LimitedRegion or Chunk for chunk " + chunkX + "," + chunkZ);
            return;
        }

        // Fixed once per call and captured by every helper lambda, so all reads and writes of this
        // call go through the same target.
        final boolean useChunk = (limitedRegion == null);
        // Block origin of the chunk: chunk -3 starts at block -48 and covers -48 to -33. The
        // chunk-mode helpers subtract this origin to get local 0..15 coordinates.
        final int baseX = chunkX * 16;
        final int baseZ = chunkZ * 16;

        // --- Block Access Helper Lambdas ---
        Function<Location, Material> getType = loc -> {
            // In chunk mode, coordinates outside this chunk or outside [worldMinY, worldMaxY) read
            // as AIR. In region mode, an IllegalArgumentException from the region also reads as
            // AIR. Callers therefore see such cells as empty and cannot tell them apart from real
            // air.
            if (useChunk) {
                int relX = loc.getBlockX() - baseX;
                int relZ = loc.getBlockZ() - baseZ;
                if (relX >= 0 && relX <= 15 && relZ >= 0 && relZ <= 15 && loc.getBlockY() >= worldMinY && loc.getBlockY() < worldMaxY) {
                    return chunk.getBlock(relX, loc.getBlockY(), relZ).getType();
                } else {
                    return Material.AIR;
                }
            } else {
                try {
                    return limitedRegion.getType(loc.getBlockX(), loc.getBlockY(), loc.getBlockZ());
                } catch (IllegalArgumentException e) {
                    return Material.AIR;
                }
            }
        };
        // Writes outside the chunk or height range are dropped in chunk mode, and region
        // exceptions are swallowed, so features that spill past the area, such as spike rings or
        // pumpkins, are simply cut off. In chunk mode the write passes applyPhysics false, so
        // neighbours get no physics updates.
        BiConsumer<Location, Material> setType = (loc, material) -> {
            if (useChunk) {
                int relX = loc.getBlockX() - baseX;
                int relZ = loc.getBlockZ() - baseZ;
                if (relX >= 0 && relX <= 15 && relZ >= 0 && relZ <= 15 && loc.getBlockY() >= worldMinY && loc.getBlockY() < worldMaxY) {
                    chunk.getBlock(relX, loc.getBlockY(), relZ).setType(material, false);
                }
            } else {
                try {
                    limitedRegion.setType(loc.getBlockX(), loc.getBlockY(), loc.getBlockZ(), material);
                } catch (IllegalArgumentException e) { /* Ignore */ }
            }
        };
        // Returns fresh AIR data for cells that cannot be read, following the same bounds rules as
        // getType.
        Function<Location, BlockData> getBlockData = loc -> {
            if (useChunk) {
                int relX = loc.getBlockX() - baseX;
                int relZ = loc.getBlockZ() - baseZ;
                if (relX >= 0 && relX <= 15 && relZ >= 0 && relZ <= 15 && loc.getBlockY() >= worldMinY && loc.getBlockY() < worldMaxY) {
                    return chunk.getBlock(relX, loc.getBlockY(), relZ).getBlockData();
                } else {
                    return Material.AIR.createBlockData();
                }
            } else {
                try {
                    return limitedRegion.getBlockData(loc.getBlockX(), loc.getBlockY(), loc.getBlockZ());
                } catch (IllegalArgumentException e) {
                    return Material.AIR.createBlockData();
                }
            }
        };
        // Same bounds rules as setType: out-of-range writes are dropped, and chunk mode disables
        // physics.
        BiConsumer<Location, BlockData> setBlockData = (loc, data) -> {
            if (useChunk) {
                int relX = loc.getBlockX() - baseX;
                int relZ = loc.getBlockZ() - baseZ;
                if (relX >= 0 && relX <= 15 && relZ >= 0 && relZ <= 15 && loc.getBlockY() >= worldMinY && loc.getBlockY() < worldMaxY) {
                    chunk.getBlock(relX, loc.getBlockY(), relZ).setBlockData(data, false);
                }
            } else {
                try {
                    limitedRegion.setBlockData(loc.getBlockX(), loc.getBlockY(), loc.getBlockZ(), data);
                } catch (IllegalArgumentException e) { /* Ignore */ }
            }
        };
        // Function to get biome (through the region when there is one)
        Function<Location, Biome> getBiome = loc -> useChunk ? world.getBiome(loc.getBlockX(), loc.getBlockY(), loc.getBlockZ()) : limitedRegion.getBiome(loc.getBlockX(), loc.getBlockY(), loc.getBlockZ());
        // Function to get BlockState (needs conditional logic)
        Function<Location, BlockState> getBlockStateFromLoc = loc -> {
            // Returns null when the cell cannot be read. Callers test the result with instanceof
            // BrushableBlock, which is false for null, so the loot-table step is skipped for such
            // cells.
            if (useChunk) {
                int relX = loc.getBlockX() - baseX;
                int relZ = loc.getBlockZ() - baseZ;
                if (relX >= 0 && relX <= 15 && relZ >= 0 && relZ <= 15 && loc.getBlockY() >= worldMinY && loc.getBlockY() < worldMaxY) {
                    return chunk.getBlock(relX, loc.getBlockY(), relZ).getState();
                } else {
                    return null; // Cannot get state for out-of-bounds chunk block
                }
            } else {
                try {
                    return limitedRegion.getBlockState(loc.getBlockX(), loc.getBlockY(), loc.getBlockZ());
                } catch (IllegalArgumentException e) {
                    return null; // Cannot get state for out-of-bounds region block
                }
            }
        };
        // --- End Block Access Helpers ---

        Material[][] surfaceMaterials = new Material[16][16];
        // Per-column caches indexed [localX][localZ] from 0 to 15. The first pass fills them and
        // the second pass only reads them. A height of -1 marks a column to skip.
        Biome[][] surfaceBiomes = new Biome[16][16];
        int[][] surfaceHeights = new int[16][16];

        // First pass: find each column's surface before any block is changed, so decorations
        // placed later do not shift the surface recorded for a column still to be visited.
        for (int x = 0; x < 16; x++) {
            for (int z = 0; z < 16; z++) {
                int worldX = baseX + x;
                int worldZ = baseZ + z;
                int highestY = -1;

                // Scans down from the top cell and stops at the first non-air block, so leaves,
                // water, snow layers or any other block count as the surface. If every cell is
                // air, highestY stays -1.
                for (int y = worldMaxY - 1; y >= worldMinY; y--) {
                    try {
                        Material m = getType.apply(new Location(world, worldX, y, worldZ));
                        if (!m.isAir()) {
                            highestY = y;
                            break;
                        }
                    } catch (IllegalArgumentException e) {
                        if (y == worldMinY) break;
                    }
                }

                if (highestY >= worldMinY && highestY < worldMaxY) { // Ensure highestY is within valid range
                    try {
                        surfaceMaterials[x][z] = getType.apply(new Location(world, worldX, highestY, worldZ));
                        // The biome is sampled at the surface block's height.
                        surfaceBiomes[x][z] = getBiome.apply(new Location(world, worldX, highestY, worldZ));
                        surfaceHeights[x][z] = highestY;
                    } catch (IllegalArgumentException e) {
                        surfaceMaterials[x][z] = null;
                        surfaceBiomes[x][z] = null;
                        surfaceHeights[x][z] = -1;
                    }
                } else {
                    // If no solid block found within vertical bounds, mark as invalid for this column
                    surfaceMaterials[x][z] = null;
                    surfaceBiomes[x][z] = null;
                    surfaceHeights[x][z] = -1;
                }
            }
        }

        // Second pass: each column runs its steps in a fixed order. The local surfaceMaterial is
        // updated after each surface swap, so later steps in the same column see the new block.
        // The caches themselves are not rewritten.
        for (int x = 0; x < 16; x++) {
            for (int z = 0; z < 16; z++) {
                int worldX = baseX + x;
                int worldZ = baseZ + z;

                if (surfaceHeights[x][z] == -1) continue;

                int highestY = surfaceHeights[x][z];
                Material surfaceMaterial = surfaceMaterials[x][z];
                Biome currentBiome = surfaceBiomes[x][z];

                // --- Podzol ---
                if ((currentBiome == Biome.OLD_GROWTH_PINE_TAIGA || currentBiome == Biome.OLD_GROWTH_SPRUCE_TAIGA) &&
                        surfaceMaterial == Material.GRASS_BLOCK && random.nextDouble() < PODZOL_CHANCE_OLD_GROWTH) {
                    setType.accept(new Location(world, worldX, highestY, worldZ), Material.PODZOL);
                    surfaceMaterial = Material.PODZOL; // Update material for subsequent checks
                }

                // --- Snow Patches ---
                if (currentBiome == Biome.SNOWY_TAIGA && (surfaceMaterial == Material.GRASS_BLOCK || surfaceMaterial == Material.PODZOL) && random.nextDouble() < SNOW_PATCH_CHANCE_SNOWY_TAIGA) {
                    // decorationY is the cell above the surface. Most steps check it against
                    // worldMaxY before reading and compare it with Material.AIR exactly, so other
                    // air kinds such as CAVE_AIR block placement.
                    int decorationY = highestY + 1;
                    if (decorationY < worldMaxY) {
                        try {
                            Material aboveMaterial = getType.apply(new Location(world, worldX, decorationY, worldZ));
                            if (aboveMaterial == Material.AIR) {
                                setType.accept(new Location(world, worldX, decorationY, worldZ), Material.SNOW);
                            }
                        } catch (IllegalArgumentException e) { /* Ignore */ }
                    }
                }

                // --- Sculk Variants ---
                if (currentBiome == Biome.DEEP_DARK) {
                    // Non-sculk surfaces convert with a 1 in 5 chance. On existing or new sculk,
                    // the feature roll of 0..99 gives a vein for 0-29, a sensor for 30-34, a
                    // shrieker for 35-37 and nothing for 38-99, so 30%, 5%, 3% and 62%.
                    if (surfaceMaterial != Material.SCULK && random.nextInt(5) == 0) {
                        setType.accept(new Location(world, worldX, highestY, worldZ), Material.SCULK);
                        surfaceMaterial = Material.SCULK;
                    }
                    if (surfaceMaterial == Material.SCULK) {
                        int decorationY = highestY + 1;
                        if (decorationY < worldMaxY && getType.apply(new Location(world, worldX, decorationY, worldZ)) == Material.AIR) {
                            int deepDarkRoll = random.nextInt(100);
                            Material featureMaterial = null;
                            if (deepDarkRoll < 30) featureMaterial = Material.SCULK_VEIN;
                            else if (deepDarkRoll < 35) featureMaterial = Material.SCULK_SENSOR;
                            else if (deepDarkRoll < 38) featureMaterial = Material.SCULK_SHRIEKER;
                            if (featureMaterial != null) setType.accept(new Location(world, worldX, decorationY, worldZ), featureMaterial);
                        }
                    }
                    // The continue ends the column here whatever happened above, so a DEEP_DARK
                    // column never reaches the ice spike, vegetation, sugar cane, sand or water
                    // steps.
                    continue; // Skip other surface decorations in Deep Dark
                }

                // --- Ice Spikes --- (Wrapped in else block)
                else {
                    // A spike needs a SNOW_BLOCK surface, air above and a 1 in 30 roll. After a
                    // spike the column is finished, but a failed roll or a blocked cell lets it
                    // fall through to the later steps.
                    if (currentBiome == Biome.ICE_SPIKES && surfaceMaterial == Material.SNOW_BLOCK && random.nextInt(30) == 0) {
                        int decorationY = highestY + 1;
                        if (decorationY < worldMaxY && getType.apply(new Location(world, worldX, decorationY, worldZ)) == Material.AIR) {
                            generateIceSpike(world, worldX, decorationY, worldZ, random, setType, getType, worldMaxY);
                            continue; // Skip other surface decorations on this column after placing ice spike
                        }
                    }

                    // --- Windswept Hills Terrain Modification & Sparse Grass ---
                    if (currentBiome == Biome.WINDSWEPT_HILLS) {
                        // Terrain modification
                        if (surfaceMaterial == Material.GRASS_BLOCK) {
                            // patchRoll 0-1 gives stone and 2-3 gives coarse dirt; the other six
                            // values keep the grass.
                            int patchRoll = random.nextInt(10); // 20% stone, 20% coarse dirt
                            if (patchRoll < 2) {
                                setType.accept(new Location(world, worldX, highestY, worldZ), Material.STONE);
                                surfaceMaterial = Material.STONE; // Update for sparse grass check below
                            } else if (patchRoll < 4) {
                                setType.accept(new Location(world, worldX, highestY, worldZ), Material.COARSE_DIRT);
                                surfaceMaterial = Material.COARSE_DIRT; // Update for sparse grass check below
                            }
                        }

                        // Sparse grass placement (lower chance than other biomes)
                        int decorationY = highestY + 1;
                        // Only grass or coarse dirt surfaces, including those just converted, get
                        // the 1 in 25 short grass roll, so stone patches stay bare. This biome has
                        // no other vegetation step, because the gravelly and general branches
                        // below are else alternatives.
                        if (decorationY < worldMaxY && getType.apply(new Location(world, worldX, decorationY, worldZ)) == Material.AIR &&
                                (surfaceMaterial == Material.GRASS_BLOCK || surfaceMaterial == Material.COARSE_DIRT) && random.nextInt(25) == 0) { // 1 in 25 chance for grass
                            setType.accept(new Location(world, worldX, decorationY, worldZ), Material.SHORT_GRASS);
                        }
                    }
                    // --- Windswept Gravelly Hills: gravel surface ---
                    else if (currentBiome == Biome.WINDSWEPT_GRAVELLY_HILLS) {
                        // Soil surfaces become gravel
                        if (surfaceMaterial == Material.GRASS_BLOCK ||
                                surfaceMaterial == Material.DIRT ||
                                surfaceMaterial == Material.COARSE_DIRT ||
                                surfaceMaterial == Material.PODZOL) {
                            // Every soil surface is replaced by gravel before the suspicious roll,
                            // so converted soil can become suspicious gravel in the same step.
                            setType.accept(new Location(world, worldX, highestY, worldZ), Material.GRAVEL);
                            surfaceMaterial = Material.GRAVEL; // Update the material variable
                        }

                        // Only 4% of gravel would be suspicious
                        if (surfaceMaterial == Material.GRAVEL && SUSPICIOUS_GRAVEL_MATERIAL != null) {
                            int decorationY = highestY + 1;
                            // One gravel column in 25 (4%) turns suspicious. The block is placed
                            // first and its state read back afterwards, because only the new
                            // block's state is a BrushableBlock whose loot table can be set.
                            if (random.nextInt(25) == 0) {
                                Location loc = new Location(world, worldX, highestY, worldZ);
                                setType.accept(loc, SUSPICIOUS_GRAVEL_MATERIAL);

                                BlockState blockState = getBlockStateFromLoc.apply(loc);

                                if (blockState instanceof BrushableBlock) {
                                    BrushableBlock brushableBlock = (BrushableBlock) blockState;
                                    // The table is looked up by key for each placement. A null
                                    // result means the server has no table under that key; only a
                                    // warning is logged, and the block stays without a table.
                                    LootTable lootTable = Bukkit.getLootTable(NamespacedKey.minecraft("archaeology/trail_ruins_common"));

                                    if (lootTable != null) {
                                        brushableBlock.setLootTable(lootTable);
                                        // Bukkit block states are snapshots, so update(true) is
                                        // what writes the loot table back to the block in the
                                        // world.
                                        brushableBlock.update(true); // force = true
                                    } else {
                                        plugin.getLogger().warning("Could not find loot table for suspicious gravel: archaeology/trail_ruins_common");
                                    }
                                }
                            }
                        }
                    }
                    else {
                        // --- Pink Petals for Cherry Grove ---
                        if (currentBiome == Biome.CHERRY_GROVE && PINK_PETALS_MATERIAL != null && surfaceMaterial == Material.GRASS_BLOCK) {
                            int decorationY = highestY + 1;
                            // Petals need grass, air above and a 1 in 5 roll. The type is set
                            // first, so that reading the block data back yields petal data whose
                            // properties can then be randomised.
                            if (decorationY < worldMaxY && getType.apply(new Location(world, worldX, decorationY, worldZ)) == Material.AIR && random.nextInt(5) == 0) {
                                // First set the basic block type
                                setType.accept(new Location(world, worldX, decorationY, worldZ), PINK_PETALS_MATERIAL);

                                // Try to randomize flower_amount property after setting the block
                                BlockData petalData = getBlockData.apply(new Location(world, worldX, decorationY, worldZ));
                                try {
                                    if (petalData instanceof PinkPetals) {
                                        // If getMaximumFlowerAmount returns 4, nextInt(4) + 1
                                        // gives 1 to 4 flowers. Facing is one of the four
                                        // horizontal faces, each with equal chance.
                                        PinkPetals pinkPetals = (PinkPetals) petalData;
                                        // Randomize flower amount between 1 and maximum allowed
                                        pinkPetals.setFlowerAmount(random.nextInt(pinkPetals.getMaximumFlowerAmount()) + 1);
                                        // Also randomize facing direction
                                        pinkPetals.setFacing(HORIZONTAL_FACES[random.nextInt(HORIZONTAL_FACES.length)]);
                                        setBlockData.accept(new Location(world, worldX, decorationY, worldZ), pinkPetals);
                                    } else {
                                        // Alternative approach - use string properties directly
                                        // Parse the current properties into a map
                                        String dataString = petalData.getAsString();
                                        // Here the amount range is fixed at 1 to 4 rather than
                                        // read from the block.
                                        int amount = random.nextInt(4) + 1;
                                        BlockFace facing = HORIZONTAL_FACES[random.nextInt(HORIZONTAL_FACES.length)];

                                        // Extract base material
                                        String baseMaterial = dataString.split("\\[")[0];

                                        // Create a map of properties
                                        Map<String, String> properties = new HashMap<>();

                                        // Parse existing properties if any
                                        Pattern pattern = Pattern.compile("\\[(.*)\\]");
                                        // The greedy group captures everything between the first
                                        // '[' and the last ']'. Pairs that do not split into
                                        // exactly one key and one value are dropped.
                                        Matcher matcher = pattern.matcher(dataString);
                                        if (matcher.find()) {
                                            String propsString = matcher.group(1);
                                            String[] pairs = propsString.split(",");
                                            for (String pair : pairs) {
                                                String[] kv = pair.split("=");
                                                if (kv.length == 2) {
                                                    properties.put(kv[0], kv[1]);
                                                }
                                            }
                                        }

                                        // Override/add our properties
                                        properties.put("flower_amount", String.valueOf(amount));
                                        // facing is written as the lowercase enum name, so EAST
                                        // becomes east.
                                        properties.put("facing", facing.name().toLowerCase());

                                        // Reconstruct the properties string
                                        String newPropsString = properties.entrySet().stream()
                                                .map(entry -> entry.getKey() + "=" + entry.getValue())
                                                .collect(Collectors.joining(","));

                                        // If the rebuilt string cannot be parsed, createBlockData
                                        // throws, and the catch below leaves the petals with the
                                        // default state from setType.
                                        String newStateString = baseMaterial + "[" + newPropsString + "]";
                                        BlockData newPetalData = plugin.getServer().createBlockData(newStateString);
                                        setBlockData.accept(new Location(world, worldX, decorationY, worldZ), newPetalData);
                                    }
                                } catch (Exception e) {
                                    // Failures are logged only when nextInt(1000) hits 0, about
                                    // once per thousand failures. That roll draws from the
                                    // generation Random, but only on the failure path.
                                    if (random.nextInt(1000) == 0) { // Limit logging
                                        plugin.getLogger().warning("Failed to set PINK_PETALS properties: " + e.getMessage());
                                    }
                                }
                            }
                        }

                        // --- Pumpkins ---
                        if ((currentBiome == Biome.PLAINS || currentBiome == Biome.SUNFLOWER_PLAINS || currentBiome == Biome.FOREST || currentBiome == Biome.FLOWER_FOREST || currentBiome == Biome.RIVER || currentBiome == Biome.FROZEN_RIVER) &&
                                surfaceMaterial == Material.GRASS_BLOCK && random.nextInt(PUMPKIN_PATCH_CHANCE) == 0) {
                            // Pumpkin patches are tried on grass in these six biomes at 1 in
                            // PUMPKIN_PATCH_CHANCE, before vegetation, so a patch can take the
                            // cell above this column before the vegetation step checks it for air.
                            generatePumpkinPatch(world, worldX, worldZ, highestY, random, setType, getType, worldMaxY);
                        }

                        // --- Vegetation Placement & River Sand ---
                        boolean canHaveVegetation = surfaceMaterial == Material.GRASS_BLOCK ||
                                surfaceMaterial == Material.DIRT ||
                                surfaceMaterial == Material.PODZOL ||
                                surfaceMaterial == Material.COARSE_DIRT ||
                                surfaceMaterial == Material.RED_SAND ||
                                surfaceMaterial.toString().contains("TERRACOTTA");

                        // Eligible soils are grass, dirt, podzol, coarse dirt, red sand and any
                        // material whose name contains TERRACOTTA. Plain sand is not included, so
                        // desert sand gets no vegetation here and is handled by the sand branch
                        // below.
                        if (canHaveVegetation) { // Outer IF
                            int decorationY = highestY + 1;

                            // River sand placement (Prioritizes over vegetation on grass)
                            if ((currentBiome == Biome.RIVER || currentBiome == Biome.FROZEN_RIVER) && random.nextInt(50) == 0) {
                                // River columns on eligible soil turn to sand at 1 in 50, before
                                // the air check. The continue then skips vegetation, wildflowers,
                                // sugar cane and every later step for that column.
                                setType.accept(new Location(world, worldX, highestY, worldZ), Material.SAND);
                                continue; // Skip vegetation placement for this column
                            }

                            // Regular vegetation placement (Only if decorationY is valid and AIR)
                            try {
                                // The air check comes before the roll, and the biome picker runs
                                // only after both pass. An IllegalArgumentException raised inside
                                // ends the column through the continue in the catch.
                                if (decorationY < worldMaxY && getType.apply(new Location(world, worldX, decorationY, worldZ)) == Material.AIR && random.nextInt(VEGETATION_CHANCE_PER_VALID_COLUMN) == 0) {
                                    Material vegetation = getVegetationForBiome(currentBiome, random);
                                    if (vegetation != null) {
                                        // Two-block plants need air in both cells. For the lower
                                        // cell and then the upper, the type is placed, its
                                        // Bisected data read back, the half set and the data
                                        // written again. If the upper cell is occupied, nothing is
                                        // placed at all.
                                        if (isDoublePlant(vegetation)) {
                                            if (decorationY + 1 < worldMaxY && getType.apply(new Location(world, worldX, decorationY + 1, worldZ)) == Material.AIR) {
                                                setType.accept(new Location(world, worldX, decorationY, worldZ), vegetation);
                                                Bisected bottomData = (Bisected) getBlockData.apply(new Location(world, worldX, decorationY, worldZ));
                                                bottomData.setHalf(Bisected.Half.BOTTOM);
                                                setBlockData.accept(new Location(world, worldX, decorationY, worldZ), bottomData);
                                                setType.accept(new Location(world, worldX, decorationY + 1, worldZ), vegetation);
                                                Bisected topData = (Bisected) getBlockData.apply(new Location(world, worldX, decorationY + 1, worldZ));
                                                topData.setHalf(Bisected.Half.TOP);
                                                setBlockData.accept(new Location(world, worldX, decorationY + 1, worldZ), topData);
                                            }
                                        } else {
                                            // Single-block plants, sweet berry bushes and small
                                            // mushrooms included, go straight into the air cell.
                                            setType.accept(new Location(world, worldX, decorationY, worldZ), vegetation);
                                        }
                                    }
                                }
                            } catch (IllegalArgumentException e) { continue; } // Catch location errors

                            // --- Wildflower Placement ---
                            if (WILDFLOWERS_MATERIAL != null &&
                                    WILDFLOWER_BIOMES.contains(currentBiome) &&
                                    random.nextInt(WILDFLOWER_CHANCE) == 0) {

                                // Wildflowers are tried after the vegetation step. On a column
                                // that just got a plant, the air check fails and nothing is
                                // placed, yet the continue below still runs.
                                int decorationYWF = highestY + 1;
                                if (decorationYWF < worldMaxY) {
                                    Location wfLocation = new Location(world, worldX, decorationYWF, worldZ);
                                    try {
                                        if (getType.apply(wfLocation) == Material.AIR) {
                                            // 1. Set the base block type first
                                            setType.accept(wfLocation, WILDFLOWERS_MATERIAL);

                                            // 2. Get the corresponding BlockData
                                            BlockData wfData = getBlockData.apply(wfLocation);

                                            // 3. Set states by rebuilding the block data string
                                            try {
                                                // The amount of 1 to 4 and a random horizontal
                                                // facing are written into a rebuilt state string, as
                                                // in the petal fallback; no typed interface is tried
                                                // first here.
                                                int amount = random.nextInt(4) + 1; // 1-4
                                                BlockFace facing = HORIZONTAL_FACES[random.nextInt(HORIZONTAL_FACES.length)];

                                                String dataString = wfData.getAsString();

                                                String baseMaterial = dataString.split("\\[")[0];
                                                Map<String, String> properties = new HashMap<>();

                                                Pattern pattern = Pattern.compile("\\[(.*)\\]");
                                                Matcher matcher = pattern.matcher(dataString);
                                                if (matcher.find()) {
                                                    String propsPart = matcher.group(1);
                                                    String[] pairs = propsPart.split(",");
                                                    for (String pair : pairs) {
                                                        String[] kv = pair.split("=");
                                                        if (kv.length == 2) {
                                                            properties.put(kv[0], kv[1]);
                                                        }
                                                    }
                                                }
                                                // Override/add states
                                                properties.put("flower_amount", String.valueOf(amount));
                                                properties.put("facing", facing.name().toLowerCase());

                                                String propsString = properties.entrySet().stream()
                                                        .map(entry -> entry.getKey() + "=" + entry.getValue())
                                                        .collect(Collectors.joining(","));

                                                String newStateString = baseMaterial + "[" + propsString + "]";
                                                // A parse failure lands in the inner catch and
                                                // leaves the wildflowers with the default state set
                                                // above.
                                                BlockData newWfData = plugin.getServer().createBlockData(newStateString);
                                                setBlockData.accept(wfLocation, newWfData);

                                            } catch (Exception ex) {
                                                // Both catches log at 1 in 100 using the generation
                                                // Random, and only on failure.
                                                if (random.nextInt(100) == 0)
                                                    plugin.getLogger().log(Level.WARNING, "Failed to set states for WILDFLOWERS via fallback at " + wfLocation, ex);
                                            }
                                        }
                                    } catch (Exception e) { // Catch other potential errors
                                        if (random.nextInt(100) == 0) {
                                            plugin.getLogger().log(Level.WARNING, "Error placing WILDFLOWERS at " + worldX + "," + decorationYWF + "," + worldZ, e);
                                        }
                                    }
                                }
                                continue;
                            }
                            // --- End Wildflower Placement ---
                        }

                        // --- Sugarcane ---
                        boolean canHaveSugarcane = surfaceMaterial == Material.GRASS_BLOCK ||
                                surfaceMaterial == Material.DIRT ||
                                surfaceMaterial == Material.SAND ||
                                surfaceMaterial == Material.RED_SAND ||
                                surfaceMaterial == Material.PODZOL || // Allow planting on podzol
                                surfaceMaterial == Material.COARSE_DIRT;

                        // Eligible soils here include sand but not terracotta. The chance roll is
                        // drawn before adjacent water is searched, so only one in a hundred such
                        // columns pays for the neighbour reads.
                        if (canHaveSugarcane && random.nextInt(SUGAR_CANE_CHANCE) == 0) { // 1 in 100
                            boolean hasAdjacentWater = false;
                            BlockFace[] sugarcaneAdjacentFaces = {BlockFace.NORTH, BlockFace.SOUTH, BlockFace.EAST, BlockFace.WEST};

                            // Only the four horizontal neighbours inside this chunk are read, at
                            // the surface block's own height. An edge column checks three
                            // neighbours and a corner column two, so water lying only across the
                            // chunk border gives no cane.
                            for (BlockFace face : sugarcaneAdjacentFaces) {
                                int adjX = worldX + face.getModX();
                                int adjZ = worldZ + face.getModZ();
                                // Check if adjacent column is within current chunk bounds before checking material
                                if (adjX >= baseX && adjX < baseX + 16 && adjZ >= baseZ && adjZ < baseZ + 16) {
                                    try {
                                        Material adjMaterial = getType.apply(new Location(world, adjX, highestY, adjZ)); // Check block at same level as base
                                        if (adjMaterial == Material.WATER) {
                                            hasAdjacentWater = true;
                                            break;
                                        }
                                    } catch (IllegalArgumentException e) { /* Ignore out of bounds */ }
                                }
                            }

                            if (hasAdjacentWater) {
                                int decorationY = highestY + 1;
                                // Ensure plant height starts within world bounds
                                if (decorationY < worldMaxY) {
                                    try {
                                        // Check if base is air before trying to place plant
                                        if (getType.apply(new Location(world, worldX, decorationY, worldZ)) == Material.AIR) {
                                            setType.accept(new Location(world, worldX, decorationY, worldZ), Material.SUGAR_CANE);
                                            // Try to grow taller (1 to 3 blocks total height)
                                            int caneHeight = 1 + random.nextInt(MAX_SUGAR_CANE_HEIGHT);
                                            // h runs from 1 to caneHeight - 1, so a drawn height
                                            // of 3 adds cells at decorationY + 1 and + 2 above the
                                            // base. A blocked cell stops growth, so that draw may
                                            // still yield just 1 or 2 blocks.
                                            for (int h = 1; h < caneHeight; h++) {
                                                int nextY = decorationY + h;
                                                if (nextY < worldMaxY) {
                                                    try {
                                                        // Ensure block above is also AIR
                                                        if (getType.apply(new Location(world, worldX, nextY, worldZ)) == Material.AIR) {
                                                            setType.accept(new Location(world, worldX, nextY, worldZ), Material.SUGAR_CANE);
                                                        } else {
                                                            break; // Stop growing if blocked
                                                        }
                                                    } catch (IllegalArgumentException e) {
                                                        break; // Stop if location invalid
                                                    }
                                                } else {
                                                    break; // Stop if out of bounds
                                                }
                                            }
                                        }
                                    } catch (IllegalArgumentException e) { /* Ignore errors placing base */ }
                                }
                            }
                        } else if (surfaceMaterial == Material.MYCELIUM) {
                            // Mycelium is not sugar cane soil, so every mycelium column reaches
                            // this branch. Small mushrooms grow only in MUSHROOM_FIELDS, at 1 in
                            // 8, red or brown with equal odds.
                            int decorationY = highestY + 1;
                            // Ensure placement starts within world bounds
                            if (decorationY < worldMaxY) {
                                try {
                                    // Ensure the block above is air
                                    if (getType.apply(new Location(world, worldX, decorationY, worldZ)) == Material.AIR) {
                                        if (currentBiome == Biome.MUSHROOM_FIELDS && random.nextInt(8) == 0) {
                                            Material mushroomType = random.nextBoolean() ? Material.RED_MUSHROOM : Material.BROWN_MUSHROOM;
                                            setType.accept(new Location(world, worldX, decorationY, worldZ), mushroomType);
                                        }
                                    }
                                } catch (IllegalArgumentException e) { /* Ignore errors placing mushrooms */ }
                            }
                        }

                        else if (surfaceMaterial == Material.SAND || surfaceMaterial == Material.RED_SAND) { // Beach and desert/badlands decorations
                            // Reached by sand and red sand columns whose sugar cane roll missed.
                            // Every feature in this branch needs air above the sand.
                            int decorationY = highestY + 1;
                            if (decorationY < worldMaxY) { // Deploy above the sand if in bounds
                                try {
                                    // Ensure the block above is air before placing decorations
                                    if (getType.apply(new Location(world, worldX, decorationY, worldZ)) == Material.AIR) {
                                        // --- Beach Dead Bush placement ---
                                        if (currentBiome == Biome.BEACH || currentBiome == Biome.SNOWY_BEACH) {
                                            // beachRoll 0-2 places a dead bush (3%). The
                                            // suspicious sand roll that follows is independent, so
                                            // the sand under a new dead bush can also become
                                            // suspicious.
                                            int beachRoll = random.nextInt(100);
                                            if (beachRoll < 3) { // 3% chance for Dead Bush
                                                setType.accept(new Location(world, worldX, decorationY, worldZ), Material.DEAD_BUSH);
                                            }
                                            // --- Suspicious Sand in Beaches ---
                                            if (SUSPICIOUS_SAND_MATERIAL != null && random.nextInt(250) == 0) { // 1 in 250 chance
                                                // The beach loot table is fetched by key for each
                                                // placement; a missing table only logs a warning.
                                                Location loc = new Location(world, worldX, highestY, worldZ); // Place at sand level
                                                setType.accept(loc, SUSPICIOUS_SAND_MATERIAL);
                                                BlockState blockState = getBlockStateFromLoc.apply(loc);
                                                if (blockState instanceof BrushableBlock) {
                                                    BrushableBlock brushableBlock = (BrushableBlock) blockState;
                                                    NamespacedKey lootTableKey = NamespacedKey.minecraft("archaeology/ocean_ruin_warm");
                                                    LootTable lootTable = Bukkit.getLootTable(lootTableKey);
                                                    if (lootTable != null) {
                                                        brushableBlock.setLootTable(lootTable);
                                                        brushableBlock.update(true);
                                                    } else {
                                                        plugin.getLogger().warning("Could not find loot table for suspicious sand: " + lootTableKey);
                                                    }
                                                }
                                            }
                                        }
                                        // --- Desert/Badlands Logic ---
                                        else if (currentBiome == Biome.DESERT || currentBiome == Biome.BADLANDS ||
                                                currentBiome == Biome.ERODED_BADLANDS || currentBiome == Biome.WOODED_BADLANDS) {

                                            // One draw decides the plant: 0 tries a cactus (0.4%),
                                            // 1-6 places a dead bush (2.4%), and 7-249 places
                                            // nothing.
                                            int desertRoll = random.nextInt(250); // Roll 0-249

                                            if (desertRoll == 0) { // 1 in 250 chance for Cactus
                                                // A cactus needs air, tested with isAir, at its own
                                                // height in each in-chunk neighbour. Neighbours
                                                // across the chunk border are not read and do not
                                                // block it.
                                                boolean canPlaceCactus = true;
                                                BlockFace[] adjacentFaces = { BlockFace.NORTH, BlockFace.SOUTH, BlockFace.EAST, BlockFace.WEST };
                                                for (BlockFace face : adjacentFaces) {
                                                    int adjX = worldX + face.getModX();
                                                    int adjZ = worldZ + face.getModZ();
                                                    if (adjX >= baseX && adjX < baseX + 16 && adjZ >= baseZ && adjZ < baseZ + 16) {
                                                        try {
                                                            if (!getType.apply(new Location(world, adjX, decorationY, adjZ)).isAir()) {
                                                                canPlaceCactus = false; break;
                                                            }
                                                        } catch (IllegalArgumentException e) { /* Allow placement if adjacent check fails */ }
                                                    }
                                                }

                                                if (canPlaceCactus) {
                                                    setType.accept(new Location(world, worldX, decorationY, worldZ), Material.CACTUS);
                                                    // Height is 1 to 3, as for cane: the loop adds cells
                                                    // above the base while they are air and inside the
                                                    // world.
                                                    int cactusHeight = random.nextInt(3) + 1; // Height 1 to 3
                                                    for (int h = 1; h < cactusHeight; h++) {
                                                        int nextY = decorationY + h;
                                                        if (nextY < worldMaxY) {
                                                            try {
                                                                if (getType.apply(new Location(world, worldX, nextY, worldZ)) == Material.AIR) {
                                                                    setType.accept(new Location(world, worldX, nextY, worldZ), Material.CACTUS);
                                                                } else { break; }
                                                            } catch (IllegalArgumentException e) { break; }
                                                        } else { break; }
                                                    }

                                                    // Add Cactus Flower (If material exists)
                                                    int topCactusY = decorationY + cactusHeight;
                                                    // topCactusY is the cell right above the drawn
                                                    // height, so after a full 3-block cactus at Y 64..66
                                                    // the flower goes to 67.
                                                    if (CACTUS_FLOWER_MATERIAL != null && topCactusY < worldMaxY && random.nextInt(CACTUS_FLOWER_CHANCE) == 0) {
                                                        try {
                                                            if (getType.apply(new Location(world, worldX, topCactusY, worldZ)) == Material.AIR) {
                                                                setType.accept(new Location(world, worldX, topCactusY, worldZ), CACTUS_FLOWER_MATERIAL);
                                                            }
                                                        } catch (IllegalArgumentException e) { /* Ignore if location check fails */ }
                                                    }
                                                }
                                            } else if (desertRoll >= 1 && desertRoll < 7) { // 6/250 chance for Dead Bush
                                                setType.accept(new Location(world, worldX, decorationY, worldZ), Material.DEAD_BUSH);
                                            }
                                            // --- Suspicious Sand in Deserts ---
                                            if (SUSPICIOUS_SAND_MATERIAL != null && random.nextInt(200) == 0) { // 1 in 200 chance
                                                // Suspicious desert sand is rolled at 1 in 200 for
                                                // every desert or badlands sand column with air
                                                // above, whatever the plant roll gave. It replaces
                                                // the surface sand itself, with the desert pyramid
                                                // table.
                                                Location loc = new Location(world, worldX, highestY, worldZ); // Place at sand level
                                                setType.accept(loc, SUSPICIOUS_SAND_MATERIAL);
                                                BlockState blockState = getBlockStateFromLoc.apply(loc);
                                                if (blockState instanceof BrushableBlock) {
                                                    BrushableBlock brushableBlock = (BrushableBlock) blockState;
                                                    NamespacedKey lootTableKey = NamespacedKey.minecraft("archaeology/desert_pyramid");
                                                    LootTable lootTable = Bukkit.getLootTable(lootTableKey);
                                                    if (lootTable != null) {
                                                        brushableBlock.setLootTable(lootTable);
                                                        brushableBlock.update(true);
                                                    } else {
                                                        plugin.getLogger().warning("Could not find loot table for suspicious sand in desert: " + lootTableKey);
                                                    }
                                                }
                                            }
                                        } // End desert check
                                    }
                                } catch (IllegalArgumentException e) {}
                            }
                        }

                        else if (surfaceMaterial == Material.WATER) {
                            // decorationY is the top water block, which lily pads sit on. Seagrass
                            // goes to bottomY, the water cell on the floor.
                            int decorationY = highestY;
                            // bottomY and belowMaterial keep these starting values if the scan
                            // finds no non-water block. The null material then skips all floor
                            // features.
                            int bottomY = decorationY; // Initialize bottomY
                            Material belowMaterial = null; // Initialize belowMaterial

                            // --- Find bottomY and belowMaterial ---
                            for (int currentScanY = decorationY - 1; currentScanY >= worldMinY; currentScanY--) {
                                // Scans down from just below the surface to the first non-water
                                // block. For example, water at Y 58-62 over sand at 57 gives
                                // belowMaterial SAND and bottomY 58, the lowest water cell. A
                                // null, air, non-solid or ICE floor skips seagrass, suspicious
                                // gravel and kelp, but not lily pads.
                                try {
                                    Material currentScanMaterial = getType.apply(new Location(world, worldX, currentScanY, worldZ));
                                    if (currentScanMaterial != Material.WATER) {
                                        belowMaterial = currentScanMaterial; // Found floor
                                        bottomY = currentScanY + 1;      // bottomY is one above floor
                                        break; // Exit loop
                                    }
                                } catch (IllegalArgumentException e) {
                                    break; // Stop scanning on invalid location
                                }
                            }

                            // Check belowMaterial validity
                            if (belowMaterial == null || belowMaterial.isAir() || !belowMaterial.isSolid() || belowMaterial == Material.ICE) {
                                // Cannot place sea grass if no solid floor found or floor is air/ice
                            } else {
                                // Place sea grass / kelp AT bottomY inside water

                                // If the material below the bottomY location is GRAVEL, consider making it suspicious
                                if (belowMaterial == Material.GRAVEL && SUSPICIOUS_GRAVEL_MATERIAL != null) {
                                    // Define biomes where pond-like gravel will be suspicious
                                    List<Biome> suspiciousGravelBiomes = Arrays.asList(
                                            Biome.RIVER, Biome.FROZEN_RIVER, Biome.SWAMP, Biome.MANGROVE_SWAMP
                                    );
                                    // Check if current biome is in the list
                                    if (suspiciousGravelBiomes.contains(currentBiome) && random.nextInt(150) == 0) { // Chance to make suspicious

                                        // bottomY - 1 is the floor block itself, so the gravel
                                        // floor is swapped in place. The 1 in 150 roll applies
                                        // only in the four listed river and swamp biomes.
                                        Location gravelFloorLoc = new Location(world, worldX, bottomY - 1, worldZ);
                                        setType.accept(gravelFloorLoc, SUSPICIOUS_GRAVEL_MATERIAL);

                                        BlockState blockState = getBlockStateFromLoc.apply(gravelFloorLoc);
                                        if (blockState instanceof BrushableBlock) {
                                            BrushableBlock brushableBlock = (BrushableBlock) blockState;

                                            // Pond floors use the rare trail ruins table, while
                                            // surface gravel in the gravelly hills uses the common
                                            // one.
                                            NamespacedKey gravelLootTableKey = NamespacedKey.minecraft("archaeology/trail_ruins_rare");
                                            LootTable lootTable = Bukkit.getLootTable(gravelLootTableKey);
                                            if (lootTable != null) {
                                                brushableBlock.setLootTable(lootTable);
                                                brushableBlock.update(true);
                                            } else {
                                                plugin.getLogger().warning("Could not find loot table for suspicious gravel at pond bottom: " + gravelLootTableKey);
                                            }
                                        }
                                    }
                                }

                                // Attempt sea grass placement if position is free
                                try {
                                    // Read before any placement, so it reflects the water column
                                    // as found. In a pool one cell deep, bottomY equals the
                                    // surface cell and this cell is the air above it.
                                    Material blockAboveBottom = getType.apply(new Location(world, worldX, bottomY + 1, worldZ));

                                    // One floor in three gets seagrass, and one in four of those
                                    // tries tall seagrass. In the example above, bottomY 58 with
                                    // water at 59 gives tall seagrass in 58 and 59, while a pool
                                    // one cell deep falls back to short seagrass.
                                    if (random.nextInt(3) == 0) {
                                        // Check for Tall Seagrass first
                                        boolean placeTall = random.nextInt(TALL_VEGETATION_CHANCE ) == 0;

                                        if (placeTall) {
                                            // Tall seagrass needs water in the cell above
                                            // bottomY. Otherwise a single seagrass is placed, if
                                            // bottomY is still water.
                                            if (bottomY + 1 < worldMaxY && blockAboveBottom == Material.WATER) {
                                                // Place Tall Seagrass
                                                setType.accept(new Location(world, worldX, bottomY, worldZ), Material.TALL_SEAGRASS);
                                                // Each half is placed by type, then its Bisected
                                                // data is read back, set to BOTTOM or TOP and
                                                // written again.
                                                Bisected bottomData = (Bisected) getBlockData.apply(new Location(world, worldX, bottomY, worldZ));
                                                bottomData.setHalf(Bisected.Half.BOTTOM);
                                                setBlockData.accept(new Location(world, worldX, bottomY, worldZ), bottomData);
                                                setType.accept(new Location(world, worldX, bottomY + 1, worldZ), Material.TALL_SEAGRASS);
                                                Bisected topData = (Bisected) getBlockData.apply(new Location(world, worldX, bottomY + 1, worldZ));
                                                topData.setHalf(Bisected.Half.TOP);
                                                setBlockData.accept(new Location(world, worldX, bottomY + 1, worldZ), topData);
                                            } else if (getType.apply(new Location(world, worldX, bottomY, worldZ)) == Material.WATER) {
                                                // Fallback to short seagrass if tall can't be placed
                                                setType.accept(new Location(world, worldX, bottomY, worldZ), Material.SEAGRASS);
                                            }
                                        } else if (getType.apply(new Location(world, worldX, bottomY, worldZ)) == Material.WATER) {
                                            // Place Short Seagrass (always check current block)
                                            setType.accept(new Location(world, worldX, bottomY, worldZ), Material.SEAGRASS);
                                        }
                                    }
                                } catch (IllegalArgumentException e) { /* Ignore */ }

                                // --- Kelp Placement ---
                                if (currentBiome == Biome.DESERT || currentBiome == Biome.BEACH || currentBiome == Biome.SNOWY_BEACH) {
                                    // Don't place kelp in river, frozen river, frozen ocean, or deep frozen ocean
                                    if (currentBiome != Biome.FROZEN_OCEAN && currentBiome != Biome.DEEP_FROZEN_OCEAN && currentBiome != Biome.RIVER && currentBiome != Biome.FROZEN_RIVER) {
                                        // waterDepth counts the water cells from floor to surface:
                                        // with the floor at 57 and the top water at 62 it is 62 -
                                        // 57 = 5. kelpMaxHeight is then min(4, 10) = 4, so
                                        // kelpHeight is 1 to 4. Kelp is tried only for DESERT,
                                        // BEACH and SNOWY_BEACH columns, at 1 in 6.
                                        int waterDepth = highestY - (bottomY - 1);
                                        // Requires some space below for placing the base
                                        if (waterDepth >= 2 && random.nextInt(6) == 0) { // 1 in 6 chance
                                            // Limit kelp height to the water depth and a max of 10
                                            int kelpMaxHeight = Math.min(waterDepth - 1, 10); // Ensure space for base
                                            if (kelpMaxHeight > 0) {
                                                int kelpHeight = 1 + random.nextInt(kelpMaxHeight);

                                                // Set the base block ONE LEVEL BELOW bottomY
                                                setType.accept(new Location(world, worldX, bottomY - 1, worldZ), Material.KELP_PLANT);

                                                // Place KELP starting at bottomY
                                                for (int ky = 0; ky < kelpHeight; ky++) { // Loop from 0
                                                    // The floor block has already become KELP_PLANT, so
                                                    // that block remains even when the first cell is not
                                                    // water and the loop breaks at once.
                                                    int kelpY = bottomY + ky; // Start placing KELP AT the bottomY level
                                                    try {
                                                        // Growth stops at the first cell that is no longer
                                                        // water, such as seagrass placed at bottomY.
                                                        if (getType.apply(new Location(world, worldX, kelpY, worldZ)) == Material.WATER) {
                                                            setType.accept(new Location(world, worldX, kelpY, worldZ), Material.KELP);
                                                        } else {
                                                            break; // Stop if blocked
                                                        }
                                                    } catch (IllegalArgumentException e) {
                                                        break; // Stop if location invalid
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }

                            } // End of else block for placing sea grass

                            // Place Lily Pads on water surface in Swamp/Mangrove Swamp
                            if ((currentBiome == Biome.SWAMP || currentBiome == Biome.MANGROVE_SWAMP) &&
                                    decorationY == highestY && // Ensure we are placing in the water block AT the surface (not inside submerged water)
                                    decorationY + 1 < worldMaxY) { // Ensure space above

                                // Lily pads depend only on the biome and on air above the top
                                // water cell, so they are placed even when no solid floor was
                                // found. The chance is 1 in 15 in SWAMP and 1 in 12 in
                                // MANGROVE_SWAMP.
                                Material aboveWater = getType.apply(new Location(world, worldX, decorationY + 1, worldZ));

                                if (aboveWater == Material.AIR) {
                                    int lilyChance = currentBiome == Biome.SWAMP ? 15 : 12; // 1 in 15 for Swamp, 1 in 12 for Mangrove
                                    if (random.nextInt(lilyChance) == 0) {
                                        setType.accept(new Location(world, worldX, decorationY + 1, worldZ), Material.LILY_PAD);
                                    }
                                }
                            }

                        } // End of else if (WATER)
                    }
                }
            } // End inner loop z
        } // End outer loop x

        // Runs after all columns: one roll per chunk gates the giant mushroom search.
        if (random.nextInt(MUSHROOM_CHANCE_GIANT) == 0) {
            World currentWorld = this.world;
            if (currentWorld == null) {
                plugin.getLogger().severe("[LanridorPlugin] Could not get World instance in SurfaceFloraPopulator for giant mushrooms!");
                return;
            }

            // Each attempt picks a random local column and rescans it from the top instead of
            // using the cached heights, so blocks placed by the column passes are seen.
            for (int i = 0; i < MAX_ATTEMPTS_GIANT_MUSHROOM; i++) {
                int x = random.nextInt(16);
                int z = random.nextInt(16);
                int worldX = baseX + x;
                int worldZ = baseZ + z;
                int y = -1;
                for (int scanY = worldMaxY - 1; scanY >= worldMinY; scanY--) {
                    if (!getType.apply(new Location(world, worldX, scanY, worldZ)).isAir()) { y = scanY; break; }
                }

                if (y >= worldMinY) {
                    Material surfaceMaterial = getType.apply(new Location(world, worldX, y, worldZ));
                    Biome currentBiome = getBiome.apply(new Location(world, worldX, y, worldZ));
                    // Requires MUSHROOM_FIELDS at the surface cell, a mycelium surface and air
                    // above it; any other column just uses up an attempt.
                    if (currentBiome == Biome.MUSHROOM_FIELDS && surfaceMaterial == Material.MYCELIUM && getType.apply(new Location(world, worldX, y + 1, worldZ)).isAir()) {
                        TreeType mushroomType = random.nextBoolean() ? TreeType.RED_MUSHROOM : TreeType.BROWN_MUSHROOM;
                        // The Location is centred in the block with +0.5 and sits one above the
                        // mycelium, which is the base the space check measures from.
                        Location loc = new Location(currentWorld, worldX + 0.5, y + 1, worldZ + 0.5);
                        if (hasEnoughSpaceForGiantMushroom(loc, mushroomType, getType, currentWorld, worldMinY, worldMaxY)) {
                            // The tree is placed through the region, or the World in chunk mode,
                            // not through the setType helper. A false result moves on to the next
                            // attempt.
                            boolean success = useChunk ? currentWorld.generateTree(loc, mushroomType) : limitedRegion.generateTree(loc, random, mushroomType);
                            if (success) { return; }
                        }
                    }
                }
            }
        }
    } // End populate method

    // Helper to check vertical space for giant mushroom
    private boolean hasEnoughSpaceForGiantMushroom(Location baseLocation, TreeType mushroomType, Function<Location, Material> getType, World world, int worldMinY, int worldMaxY) {
        // Every cell of a box 7 layers tall from the base must be exactly AIR and inside
        // [worldMinY, worldMaxY). Red uses radius 2, a 5x5 square per layer, so 7 × 25 = 175
        // cells. Brown uses radius 3 but only the inner 5x5 on its two lowest layers, so 2 × 25 +
        // 5 × 49 = 295 cells. Any other TreeType returns false.
        final int height = 7; // Max height check, adjust if needed
        int radius;
        if (mushroomType == TreeType.RED_MUSHROOM) {
            radius = 2; // Red giant cap radius is ~2
        } else if (mushroomType == TreeType.BROWN_MUSHROOM) {
            radius = 3; // Brown giant cap radius is ~3
        } else {
            return false; // Not a giant mushroom type we handle
        }

        int baseX = baseLocation.getBlockX();
        int baseY = baseLocation.getBlockY();
        int baseZ = baseLocation.getBlockZ();

        // Check blocks in the volume above the base
        for (int dy = 0; dy < height; dy++) { // Check upwards from base
            for (int dx = -radius; dx <= radius; dx++) {
                for (int dz = -radius; dz <= radius; dz++) {
                    // Brown mushroom: the lowest two layers only need the inner 5x5 area
                    if (mushroomType == TreeType.BROWN_MUSHROOM && dy < 2) {
                        if (Math.abs(dx) > 2 || Math.abs(dz) > 2) continue;
                    }

                    int checkX = baseX + dx;
                    int checkY = baseY + dy;
                    int checkZ = baseZ + dz;

                    // Check bounds before getting type
                    if (checkY < worldMinY || checkY >= worldMaxY) {
                        // A box that reaches past the world top or below the bottom fails
                        // outright.
                        return false; // Out of bounds height means not enough space
                    }

                    Location checkLoc = new Location(world, checkX, checkY, checkZ);
                    // Cells beyond the chunk or region read as AIR through getType, so they never
                    // block the mushroom.
                    Material matAtCheck = getType.apply(checkLoc); // Use the passed getType function
                    if (matAtCheck != Material.AIR) {
                        return false; // Found obstruction
                    }
                }
            }
        }
        return true; // No obstructions found
    }

    // Helper method to find highest Y
    private int findHighestYInChunk(int chunkX, int chunkZ, LimitedRegion limitedRegion, int worldMinY) {
        // Returns the largest getHighestBlockYAt over the chunk's 256 columns. If none is higher
        // than the start value worldMinY - 1, that value comes back, below every valid Y.
        int highestYFallback = worldMinY - 1; // Initialize below min height
        for (int x = 0; x < 16; x++) {
            for (int z = 0; z < 16; z++) {
                int currentY = limitedRegion.getHighestBlockYAt(chunkX * 16 + x, chunkZ * 16 + z);
                if (currentY > highestYFallback) {
                    highestYFallback = currentY;
                }
            }
        }
        // Return the highest found Y, even if it's below minY (should be handled by caller checks)
        return highestYFallback;
    }

    // Helper to return a vegetation material based on biome
    private Material getVegetationForBiome(Biome biome, Random random) {
        // Determine if this should be a tall plant *if possible* for this biome
        boolean tryTall = (random.nextInt(TALL_VEGETATION_CHANCE) == 0);

        // PLAINS: Very sparse flora (~10% chance total)
        if (biome == Biome.PLAINS) {
            // Picks one plant for a column, or null, from the cached biome; tryTall is drawn first
            // for every biome, even where it is ignored. Plains returns null 90% of the time. In
            // the rest, tall grass needs tryTall and a 1 in 10 roll, so 1/4 × 1/10 = 1 in 40. Then
            // roll values 0-4 give five flowers at 1% each, and anything else gives short grass.
            if (random.nextInt(100) < 90) return null; // 90% no flora
            if (tryTall && random.nextInt(10) == 0) return Material.TALL_GRASS;
            int plainsRoll = random.nextInt(100);
            if (plainsRoll < 1) return Material.DANDELION;
            if (plainsRoll < 2) return Material.POPPY;
            if (plainsRoll < 3) return Material.AZURE_BLUET;
            if (plainsRoll < 4) return Material.CORNFLOWER;
            if (plainsRoll < 5) return Material.OXEYE_DAISY;
            return Material.SHORT_GRASS;
        } else if (biome == Biome.MEADOW) {
            // Meadow returns null 30% of the time, then tall grass whenever tryTall holds.
            // Otherwise meadowRoll values 0-39 spread 40% over ten flower kinds, and 40-99 give
            // short grass.
            if (random.nextInt(100) < 30) return null; // 70% flora chance
            if (tryTall) return Material.TALL_GRASS; // High chance for tall grass
            int meadowRoll = random.nextInt(100);
            if (meadowRoll < 5) return Material.DANDELION;
            if (meadowRoll < 10) return Material.POPPY;
            if (meadowRoll < 15) return Material.AZURE_BLUET;
            if (meadowRoll < 20) return Material.CORNFLOWER;
            if (meadowRoll < 25) return Material.OXEYE_DAISY;
            if (meadowRoll < 28) return Material.ALLIUM;
            if (meadowRoll < 31) return Material.ORANGE_TULIP;
            if (meadowRoll < 34) return Material.RED_TULIP;
            if (meadowRoll < 37) return Material.PINK_TULIP;
            if (meadowRoll < 40) return Material.WHITE_TULIP;
            return Material.SHORT_GRASS; // High chance for short grass otherwise
        }
        // SUNFLOWER PLAINS
        else if (biome == Biome.SUNFLOWER_PLAINS) {
            // Only 15% of calls go on, and 5% of those give a sunflower, so 0.15 × 0.05 = 0.75% of
            // calls. Sunflowers are two-block plants and need two air cells in the caller.
            if (random.nextInt(100) < 85) return null; // 85% no flora
            if (random.nextInt(100) < 5) return Material.SUNFLOWER; // 5% chance of sunflower within the flora
            if (tryTall && random.nextInt(10) == 0) return Material.TALL_GRASS; // Low chance for tall grass
            // Fallback to very sparse plains flowers/grass
            int sunflowerRoll = random.nextInt(100);
            if (sunflowerRoll < 1) return Material.DANDELION;
            if (sunflowerRoll < 2) return Material.POPPY;
            if (sunflowerRoll < 3) return Material.AZURE_BLUET;
            if (sunflowerRoll < 4) return Material.OXEYE_DAISY;
            return Material.SHORT_GRASS; // Default plant
        }
        // FOREST & WINDSWEPT_FOREST: Always some flora
        else if (biome == Biome.FOREST || biome == Biome.WINDSWEPT_FOREST) {
            // Forest never returns null. tryTall gives tall grass or large fern 50/50; otherwise
            // forestRoll 0-6 gives a flower (7/15) and 7-14 gives short grass or fern. Lilac,
            // peony and rose bush are two-block plants.
            if (tryTall) return random.nextBoolean() ? Material.TALL_GRASS : Material.LARGE_FERN;
            int forestRoll = random.nextInt(15);
            if (forestRoll < 2) return Material.DANDELION; // 2/15
            if (forestRoll < 4) return Material.POPPY;     // 2/15
            if (forestRoll < 5) return Material.LILAC;     // 1/15
            if (forestRoll < 6) return Material.PEONY;     // 1/15
            if (forestRoll < 7) return Material.ROSE_BUSH; // 1/15
            return random.nextBoolean() ? Material.SHORT_GRASS : Material.FERN; // 8/15 grass/fern
        }
        // FLOWER FOREST: High flower count
        else if (biome == Biome.FLOWER_FOREST) {
            // tryTall plus a 1 in 3 roll gives tall grass at 1 in 12. Otherwise 24 of the 25 roll
            // values are flowers, and only value 24 falls to short grass.
            if (tryTall && random.nextInt(3) == 0) return Material.TALL_GRASS; // Slightly higher chance for tall grass
            int flowerForestRoll = random.nextInt(25); // Higher divisor for more flowers
            if (flowerForestRoll < 2) return Material.DANDELION;
            if (flowerForestRoll < 4) return Material.POPPY;
            if (flowerForestRoll < 6) return Material.AZURE_BLUET;
            if (flowerForestRoll < 8) return Material.CORNFLOWER;
            if (flowerForestRoll < 10) return Material.OXEYE_DAISY;
            if (flowerForestRoll < 12) return Material.ALLIUM;
            if (flowerForestRoll < 14) return Material.LILY_OF_THE_VALLEY;
            if (flowerForestRoll < 15) return Material.ORANGE_TULIP;
            if (flowerForestRoll < 16) return Material.RED_TULIP;
            if (flowerForestRoll < 17) return Material.PINK_TULIP;
            if (flowerForestRoll < 18) return Material.WHITE_TULIP;
            if (flowerForestRoll < 20) return Material.LILAC;
            if (flowerForestRoll < 22) return Material.PEONY;
            if (flowerForestRoll < 24) return Material.ROSE_BUSH;
            return Material.SHORT_GRASS; // Mostly flowers
        }
        // BIRCH FOREST
        else if (biome == Biome.BIRCH_FOREST || biome == Biome.OLD_GROWTH_BIRCH_FOREST) {
            // Roll 0-2 gives a dandelion and 3-5 a poppy. Value 6 gives lily of the valley only in
            // BIRCH_FOREST; in OLD_GROWTH_BIRCH_FOREST it falls through, so 6-9 give short grass
            // there and 7-9 elsewhere.
            if (tryTall) return Material.TALL_GRASS;
            int birchRoll = random.nextInt(10);
            if (birchRoll < 3) return Material.DANDELION;
            if (birchRoll < 6) return Material.POPPY;
            if (birchRoll < 7 && biome == Biome.BIRCH_FOREST) return Material.LILY_OF_THE_VALLEY; // Rare
            return Material.SHORT_GRASS; // Mostly grass with some flowers
        }
        // DARK FOREST
        else if (biome == Biome.DARK_FOREST) {
            // Large fern needs tryTall and a 1 in 3 roll (1 in 12). After that come small
            // mushrooms at 1 in 5, then ferns at 1 in 4 of what remains, and null otherwise.
            if (tryTall && random.nextInt(3) == 0) return Material.LARGE_FERN; // More ferns
            // Dense undergrowth-like
            if (random.nextInt(5) == 0) return random.nextBoolean() ? Material.RED_MUSHROOM : Material.BROWN_MUSHROOM; // More common small mushrooms
            if (random.nextInt(4) == 0) return Material.FERN;
            return null; // Still sparse otherwise
        }
        // TAIGA & SNOWY TAIGA & OLD GROWTH TAIGAS: Focus on ferns and mushrooms
        else if (biome == Biome.TAIGA || biome == Biome.SNOWY_TAIGA || biome == Biome.OLD_GROWTH_PINE_TAIGA || biome == Biome.OLD_GROWTH_SPRUCE_TAIGA) {
            // tryTall gives a large fern or tall grass 50/50 before taigaRoll is drawn.
            if (tryTall) return random.nextBoolean() ? Material.LARGE_FERN : Material.TALL_GRASS;
            // Roll 0-19: 0-1 gives a sweet berry bush outside snowy taiga, the rest of 0-4 fern
            // (all of 0-4 in snowy taiga), 5-10 a mushroom, 11-12 a flower outside snowy taiga, and
            // 13 nothing in old growth. The rest up to 16 gives short grass, and 17-19 nothing. In
            // snowy taiga, 11-16 all give short grass.
            int taigaRoll = random.nextInt(20);
            if (taigaRoll < 2 && biome != Biome.SNOWY_TAIGA) return Material.SWEET_BERRY_BUSH;
            if (taigaRoll < 5) return Material.FERN;
            if (taigaRoll < 11) return random.nextBoolean() ? Material.RED_MUSHROOM : Material.BROWN_MUSHROOM;
            if (taigaRoll < 13 && biome != Biome.SNOWY_TAIGA) { // Occasional flowers in regular taiga
                int flowerRoll = random.nextInt(4);
                if (flowerRoll == 0) return Material.DANDELION;
                if (flowerRoll == 1) return Material.POPPY;
                if (flowerRoll == 2) return Material.ALLIUM;
                return Material.AZURE_BLUET;
            }
            if (taigaRoll < 14 && (biome == Biome.OLD_GROWTH_PINE_TAIGA || biome == Biome.OLD_GROWTH_SPRUCE_TAIGA)) return null; // Keep old growth sparse
            if (taigaRoll < 17) return Material.SHORT_GRASS; // Short grass chance
            return null; // No plant
        }
        // SAVANNA & JUNGLE
        else if (biome == Biome.SAVANNA || biome == Biome.SAVANNA_PLATEAU || biome == Biome.WINDSWEPT_SAVANNA) {
            // Savanna ignores tryTall and never returns null: 4 in 5 tall grass and 1 in 5 short
            // grass, so most columns here need two free cells to get a plant.
            if (random.nextInt(5) != 0) return Material.TALL_GRASS;
            return Material.SHORT_GRASS;
        }
        else if (biome == Biome.JUNGLE || biome == Biome.SPARSE_JUNGLE || biome == Biome.BAMBOO_JUNGLE) {
            // A quarter of calls give a large fern through tryTall, and the rest a fern.
            if (tryTall) return Material.LARGE_FERN;
            return Material.FERN;
        }

        // Rivers
        else if (biome == Biome.RIVER || biome == Biome.FROZEN_RIVER) {
            // Each test draws anew: 60% tall grass, then a fern kind for 1 in 5 of the remaining
            // 40% (8% overall: 2% large fern, 6% fern), and short grass for the last 32%.
            if (random.nextInt(10) < 6) return Material.TALL_GRASS; // 60% tall grass
            if (random.nextInt(5) == 0) return random.nextInt(4) == 0 ? Material.LARGE_FERN : Material.FERN;
            return Material.SHORT_GRASS;
        }
        else if (biome == Biome.SWAMP) {
            // Cumulative swamp odds: 10% blue orchid, 0.9 × 1/8 = 11.25% mushroom, 0.7875 / 3 =
            // 26.25% short grass, and the remaining 52.5% null.
            if (random.nextInt(10) == 0) return Material.BLUE_ORCHID; // 10% chance for Blue Orchid
            if (random.nextInt(8) == 0) return random.nextBoolean() ? Material.RED_MUSHROOM : Material.BROWN_MUSHROOM; // Then 1 in 8 for a small mushroom
            if (random.nextInt(3) == 0) return Material.SHORT_GRASS; // Then 1 in 3 for short grass
            return null; // Plenty of empty patches
        }
        else if (biome == Biome.MANGROVE_SWAMP) {
            if (random.nextInt(5) == 0) return Material.SHORT_GRASS; // 1 in 5 chance
            return null;
        }
        else if (biome == Biome.CHERRY_GROVE) {
            // Roll 0-1 gives a dandelion, 2-3 a poppy and 4 short grass; this biome never returns
            // null.
            int cherryRoll = random.nextInt(5);
            if (cherryRoll < 2) return Material.DANDELION;
            if (cherryRoll < 4) return Material.POPPY;
            return Material.SHORT_GRASS;
        }
        else if (biome == Biome.LUSH_CAVES) {
            return random.nextInt(3) == 0 ? Material.FERN : null;
        } else if (biome == Biome.DESERT || biome == Biome.BADLANDS || biome == Biome.ERODED_BADLANDS || biome == Biome.WOODED_BADLANDS) {
            // Of these biomes, only WOODED_BADLANDS can give grass (1 in 10, tall when tryTall
            // holds). BADLANDS and ERODED_BADLANDS give a dead bush at 1 in 15, and DESERT returns
            // null.
            if (biome == Biome.WOODED_BADLANDS && random.nextInt(10) == 0) return tryTall ? Material.TALL_GRASS : Material.SHORT_GRASS;
            if (biome == Biome.BADLANDS || biome == Biome.ERODED_BADLANDS) return random.nextInt(15) == 0 ? Material.DEAD_BUSH : null;
            return null;
        }

        // SNOWY BIOMES: Very sparse
        else if (biome == Biome.SNOWY_PLAINS || biome == Biome.ICE_SPIKES || biome == Biome.SNOWY_SLOPES || biome == Biome.GROVE ) {
            // GROVE first tries a fern at 1 in 5. Every listed snowy biome then has a 1 in 25
            // short grass roll.
            if (biome == Biome.GROVE && random.nextInt(5) == 0) return Material.FERN;
            return random.nextInt(25) == 0 ? Material.SHORT_GRASS : null;
        }
        // SHORE and peaks - no surface vegetation
        else if (biome == Biome.STONY_SHORE || biome == Biome.THE_VOID || biome == Biome.FROZEN_PEAKS || biome == Biome.JAGGED_PEAKS || biome == Biome.STONY_PEAKS) {
            return null;
        }
        // OCEAN biomes
        else if (biome == Biome.OCEAN || biome == Biome.COLD_OCEAN || biome == Biome.DEEP_COLD_OCEAN || biome == Biome.DEEP_FROZEN_OCEAN || biome == Biome.DEEP_LUKEWARM_OCEAN || biome == Biome.DEEP_OCEAN || biome == Biome.FROZEN_OCEAN || biome == Biome.LUKEWARM_OCEAN || biome == Biome.WARM_OCEAN ) {
            // Called here only for ocean columns whose top block is an eligible soil. Odds: 10%
            // sweet berry bush, 0.9 × 0.6 = 54% tall grass, then a fern kind for 1 in 5 of the
            // remaining 36% (7.2%), and short grass for 28.8%.
            if (random.nextInt(10) == 0) return Material.SWEET_BERRY_BUSH;
            if (random.nextInt(10) < 6) return Material.TALL_GRASS;
            if (random.nextInt(5) == 0) return random.nextInt(4) == 0 ? Material.LARGE_FERN : Material.FERN;
            return Material.SHORT_GRASS;
        }
        // WINDSWEPT HILLS (Non-forest version)
        else if (biome == Biome.WINDSWEPT_HILLS) {
            return random.nextInt(30) == 0 ? Material.SHORT_GRASS : null; // Very sparse
        }
        // Biomes not matched above get short grass at 1 in 15 and null otherwise.
        return random.nextInt(15) == 0 ? Material.SHORT_GRASS : null; // Default fallback (sparse)
    }

    // Helper method to check two-block plants
    private boolean isDoublePlant(Material material) {
        // These are the six two-block plants getVegetationForBiome can return. The caller places a
        // lower and an upper half for them and needs air in both cells.
        switch (material) {
            case TALL_GRASS:
            case LARGE_FERN:
            case SUNFLOWER:
            case LILAC:
            case ROSE_BUSH:
            case PEONY:
                return true;
            default:
                return false;
        }
    }

    // Helper method to check if a location is adjacent to an air block (potentially outside the current chunk)
    private boolean isAdjacentToAirLocal(Location targetLocation, Function<Location, Material> getType) {
        // Returns true at the first horizontal neighbour that reads as air. Because getType
        // reports unreadable or out-of-chunk cells as AIR, such neighbours count as air too. A
        // neighbour whose read throws is logged and treated as not air.
        int[][] directions = {{1,0}, {-1,0}, {0,1}, {0,-1}}; // Check the four horizontal neighbours at the same Y
        for (int[] dir : directions) {
            Location neighborLoc = targetLocation.clone().add(dir[0], 0, dir[1]);
            try {
                // Use the provided getType lambda to check neighbor
                Material neighborType = getType.apply(neighborLoc);
                if (neighborType.isAir()) return true;
            } catch (Exception e) {
                // Log error if checking neighbor fails (e.g., LimitedRegion access violation)
                plugin.getLogger().warning("Exception checking adjacent block type at " + neighborLoc + ": " + e.getMessage());
            }
        }
        return false;
    }

    // Helper method to get random coral blocks
    private Material getCoralMaterial(Random random) {
        // Each of the five coral blocks comes from one nextInt(5) value, so each has a 20% chance;
        // value 4 falls to the default case.
        switch (random.nextInt(5)) {
            case 0: return Material.BRAIN_CORAL_BLOCK;
            case 1: return Material.BUBBLE_CORAL_BLOCK;
            case 2: return Material.FIRE_CORAL_BLOCK;
            case 3: return Material.HORN_CORAL_BLOCK;
            default: return Material.TUBE_CORAL_BLOCK;
        }
    }

    /**
     * Builds an ice spike upward from decorationY in one of two shapes, chosen 50/50. Height is
     * nextInt(10) + 3, so 3 to 12. Each layer ends the build at the first non-air centre cell or
     * at worldMaxY. Side blocks go only into AIR cells, and in chunk mode setType drops those past
     * the chunk.
     */
    private void generateIceSpike(World world, int worldX, int decorationY, int worldZ, Random random, BiConsumer<Location, Material> setType, Function<Location, Material> getType, int worldMaxY) {
        int spikeHeight = random.nextInt(10) + 3;
        boolean tallSpike = random.nextBoolean();
        // Tall shape: a single packed ice column. On each of its three lowest layers there is a 1
        // in 3 chance of a ring of plain ice in the four side cells.
        if (tallSpike) {
            for (int i = 0; i < spikeHeight && (decorationY + i) < worldMaxY; i++) {
                Location spikeLocation = new Location(world, worldX, decorationY + i, worldZ);
                if (getType.apply(spikeLocation) != Material.AIR) break;
                setType.accept(spikeLocation, Material.PACKED_ICE);
                // Add ice blocks around
                if (i < 3 && random.nextInt(3) == 0) {
                    // Simple 4-direction check outward
                    int[] offsetsX = {-1, 1, 0, 0};
                    int[] offsetsZ = {0, 0, -1, 1};
                    for (int j = 0; j < offsetsX.length; j++) {
                        Location adjacentLocation = new Location(world, worldX + offsetsX[j], decorationY + i, worldZ + offsetsZ[j]);
                        if (getType.apply(adjacentLocation) == Material.AIR) {
                            setType.accept(adjacentLocation, Material.ICE); // Use regular ice for outside
                        }
                    }
                }
            }
        } else {
            // Bulky ice spike logic using simpler radius check
            int baseRadius = 1 + random.nextInt(2); // 1 or 2
            // Bulky shape: height is capped at 8, and a base radius of 1 or 2 shrinks by one every
            // three layers. With radius 2, layers 0-2 use 2, layers 3-5 use 1, and layers 6-7 use
            // 0, a bare centre.
            spikeHeight = Math.min(spikeHeight, 8); // Cap height
            for (int i = 0; i < spikeHeight && (decorationY + i) < worldMaxY; i++) {
                int currentRadius = Math.max(0, baseRadius - (i / 3)); // Reduce radius upwards, min 0
                // Place central block first
                Location centerLocation = new Location(world, worldX, decorationY + i, worldZ);
                if (getType.apply(centerLocation) != Material.AIR) break; // Stop if blocked
                setType.accept(centerLocation, Material.PACKED_ICE);

                // Place surrounding blocks based on simplified radius
                for (int dx = -currentRadius; dx <= currentRadius; dx++) {
                    for (int dz = -currentRadius; dz <= currentRadius; dz++) {
                        if (dx == 0 && dz == 0) continue; // Skip center already placed
                        // Simple distance check for rounder shape (Manhattan distance is simple)
                        if (Math.abs(dx) + Math.abs(dz) <= currentRadius) {
                            Location spikeLocation = new Location(world, worldX + dx, decorationY + i, worldZ + dz);
                            if (getType.apply(spikeLocation) == Material.AIR) {
                                // Cells within Manhattan distance of the radius form a diamond.
                                // Distance-1 cells get packed ice and distance-2 cells plain ice,
                                // so a radius-2 layer has 4 packed and 8 plain side cells.
                                Material iceType = (Math.abs(dx) + Math.abs(dz) == 1) ? Material.PACKED_ICE : Material.ICE; // Mix for outer layer
                                setType.accept(spikeLocation, iceType);
                            }
                        }
                    }
                }
            }
        }
    }

    // Helper method to generate pumpkin patches
    private void generatePumpkinPatch(World world, int centerX, int centerZ, int groundY, Random random, BiConsumer<Location, Material> setType, Function<Location, Material> getType, int worldMaxY) {
        // Patch radius is 1 to 3 and the target is 2 to 6 pumpkins, with up to three attempts per
        // target pumpkin. A target of 4 therefore allows 12 attempts and stops early once 4 are
        // placed.
        int patchRadius = random.nextInt(PUMPKIN_PATCH_SIZE) + 1; // Random radius 1 to PUMPKIN_PATCH_SIZE
        int numPumpkins = random.nextInt(5) + 2; // Place 2 to 6 pumpkins
        int placed = 0;

        for (int attempt = 0; attempt < numPumpkins * 3 && placed < numPumpkins; attempt++) { // Multiple attempts per pumpkin for spread
            // Offsets span -radius to +radius; with radius 2, nextInt(5) - 2 gives -2 to 2.
            int offsetX = random.nextInt(patchRadius * 2 + 1) - patchRadius;
            int offsetZ = random.nextInt(patchRadius * 2 + 1) - patchRadius;
            int pumpkinX = centerX + offsetX;
            int pumpkinZ = centerZ + offsetZ;

            // Find a valid Y for this pumpkin (simple check around the column's groundY)
            int pumpkinGroundY = -1;
            // Scan down from groundY + 2 to groundY - 3 to find a spot
            for (int scanY = groundY + 2; scanY >= groundY - 3; scanY--) {
                // Scans six levels, groundY + 2 down to groundY - 3, for soil with air right
                // above. With groundY 70 it tests soil at 72 down to 67, so pumpkins follow slopes
                // of a few blocks.
                Location groundLoc = new Location(world, pumpkinX, scanY, pumpkinZ);
                Material groundMaterial = getType.apply(groundLoc);
                Location aboveLoc = new Location(world, pumpkinX, scanY + 1, pumpkinZ);
                Material aboveMaterial = getType.apply(aboveLoc);

                if ((groundMaterial == Material.GRASS_BLOCK || groundMaterial == Material.DIRT || groundMaterial == Material.COARSE_DIRT || groundMaterial == Material.PODZOL) &&
                        aboveMaterial == Material.AIR) {
                    // pumpkinGroundY is the air cell on top of the soil, where the pumpkin goes.
                    pumpkinGroundY = scanY + 1;
                    break;
                }
            }

            if (pumpkinGroundY != -1 && pumpkinGroundY < worldMaxY) {
                // Check if the exact spot for the pumpkin is free
                Location pumpkinLoc = new Location(world, pumpkinX, pumpkinGroundY, pumpkinZ);
                // The cell is checked for air again before placing, and only a placed pumpkin
                // counts toward the target.
                if (getType.apply(pumpkinLoc) == Material.AIR) {
                    setType.accept(pumpkinLoc, Material.PUMPKIN);
                    placed++;
                    // Chance for a carved pumpkin/jack-o-lantern near this pumpkin
                    if (random.nextInt(4) == 0) { // 1 in 4 chance
                        // One placed pumpkin in four tries up to three cells, with offsets -1 to 1
                        // at the same height, for a carved pumpkin or jack o'lantern. An offset of
                        // 0,0 hits the pumpkin itself and fails the air check. These extras do not
                        // count toward the target.
                        for(int i=0; i<3; i++) { // Try a few times to find a spot for a special pumpkin
                            int nearbyX = pumpkinX + random.nextInt(3)-1;
                            int nearbyZ = pumpkinZ + random.nextInt(3)-1;
                            Location nearbyGroundLoc = new Location(world, nearbyX, pumpkinGroundY, nearbyZ);
                            if(getType.apply(nearbyGroundLoc) == Material.AIR) {
                                Material specialPumpkin = random.nextBoolean() ? Material.CARVED_PUMPKIN : Material.JACK_O_LANTERN;
                                setType.accept(nearbyGroundLoc, specialPumpkin);
                                break;
                            }
                        }
                    }
                }
            }
        }
    }
}
