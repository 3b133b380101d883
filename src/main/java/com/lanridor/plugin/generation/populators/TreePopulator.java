/*
 * Grows trees in freshly generated chunks and scatters leaf litter or pink petals around them,
 * using either a LimitedRegion (the overriding populate) or a Chunk plus the stored World (the
 * second populate, when the region is null). For each of the 256 columns the scan goes down from
 * the top to the first grass or mycelium block and checks for air above it. It then picks a tree
 * type from the biome with random rolls and grows it with a 1 in 50 chance. Cherry trees get
 * petals and every other type gets litter. All block reads and writes go through lambdas that read
 * out-of-range positions as air and drop out-of-range writes.
 */
package com.lanridor.plugin.generation.populators;

import com.lanridor.plugin.LanridorPlugin;
import com.lanridor.plugin.compat.VersionCompat;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Random;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.logging.Level;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Registry;
import org.bukkit.TreeType;
import org.bukkit.World;
import org.bukkit.block.Biome;
import org.bukkit.block.BlockFace;
import org.bukkit.block.data.BlockData;
import org.bukkit.block.data.type.PinkPetals;
import org.bukkit.generator.BlockPopulator;
import org.bukkit.generator.LimitedRegion;
import org.bukkit.generator.WorldInfo;
import org.jetbrains.annotations.NotNull;

/**
 * Populates trees and associated decorations like leaf litter and pink petals.
 */
public class TreePopulator extends BlockPopulator {

    /**
     * Used as random.nextInt(50) == 0, so a column that has ground, space and a non-null tree type
     * gets a tree 2% of the time.
     */
    private static final int TREE_CHANCE_PER_VALID_COLUMN = 50; // 1 in N chance per valid column
    /**
     * Number of blocks checked for air in the space test. With ground at y=64 they are y=66
     * through y=70.
     */
    private static final int MIN_SPACE_ABOVE = 5; // Minimum air blocks above ground for tree growth
    /**
     * The decoration square runs from -4 to +4 on both axes: 9 x 9 = 81 columns, minus the tree's
     * own column, so 80.
     */
    private static final int LITTER_RADIUS = 4; // Radius around a tree to place leaf litter/petals
    /**
     * Each column in the square that has ground is decorated with this probability, giving about
     * 28 of 80 when all of them have ground.
     */
    private static final double LITTER_CHANCE_PER_BLOCK = 0.35; // Chance for litter/petals on a valid block in radius

    /**
     * Static and not final, so it is shared by every instance and reassigned by each constructor.
     * It stays null when Material.valueOf throws because the server has no such constant, and a
     * null here makes placeLeafLitter return at once.
     */
    private static Material LEAF_LITTER_MATERIAL = null;
    /**
     * Same rule as the litter material: null means placePinkPetals places nothing.
     */
    private static Material PINK_PETALS_MATERIAL = null;

    /**
     * Source of the random facing given to pink petals, in both the typed path and the
     * string-rebuild path.
     */
    private static final BlockFace[] HORIZONTAL_FACES = {BlockFace.NORTH, BlockFace.EAST, BlockFace.SOUTH, BlockFace.WEST};
    /**
     * Read only by the pale_garden and deep_dark branches, where an empty Optional becomes null,
     * which means no tree.
     */
    private static final Optional<TreeType> PALE_OAK_TREE_TYPE = VersionCompat.treeType("PALE_OAK"); // Empty if the server doesn't know this tree type

    private final LanridorPlugin plugin;
    /**
     * Needed in the Chunk path for generateTree and getBiome, and in both paths to build every
     * Location the lambdas receive.
     */
    private final World world; // Keep reference for specific world calls like generateTree

    public TreePopulator(LanridorPlugin plugin, World world) {
        this.plugin = plugin;
        this.world = world;

        // The constructor runs both lookups every time it is called. A missing material is logged
        // once per instance, and the static field keeps its last value.
        try {
            // Attempt to get the new materials, log a warning if they don't exist
            LEAF_LITTER_MATERIAL = Material.valueOf("LEAF_LITTER");
        } catch (IllegalArgumentException e) {
            plugin.getLogger().log(Level.WARNING, "Material LEAF_LITTER not found. Leaf litter will not be placed.");
        }
        try {
            PINK_PETALS_MATERIAL = Material.valueOf("PINK_PETALS");
        } catch (IllegalArgumentException e) {
            plugin.getLogger().log(Level.WARNING, "Material PINK_PETALS not found. Pink petals will not be placed.");
        }
    }

    /**
     * The modern generation entry point. It passes a null chunk, so useChunk is false and every
     * read, write and tree goes through the region.
     */
    @Override
    public void populate(@NotNull WorldInfo worldInfo, @NotNull Random random, int chunkX, int chunkZ, @NotNull LimitedRegion limitedRegion) {
        populate(worldInfo.getMinHeight(), worldInfo.getMaxHeight(), random, chunkX, chunkZ, limitedRegion, null);
    }

    /**
     * The Chunk path is used only when limitedRegion is null. If both are given, the region wins.
     * Here worldMinY is inclusive and worldMaxY is exclusive, matching the y loop and every bounds
     * check.
     */
    @SuppressWarnings({"deprecation", "unused"})
    public void populate(int worldMinY, int worldMaxY, @NotNull Random random, int chunkX, int chunkZ, LimitedRegion limitedRegion, Chunk chunk) {
        if (limitedRegion == null && chunk == null) { // Need one of them
            plugin.getLogger().warning("TreePopulator called without LimitedRegion or Chunk for chunk " + chunkX + "," + chunkZ);
            return;
        }

        final boolean useChunk = (limitedRegion == null);
        // Block origin of the chunk. For chunkX = -2, baseX = -32, so world x = -30 maps to relX =
        // 2.
        final int baseX = chunkX * 16;
        final int baseZ = chunkZ * 16;

        // Helper lambdas to unify operations, handling null parameters appropriately
        Function<Location, Material> getType = (loc) -> {
            if (useChunk) {
                // Positions outside this chunk or the height range read as air
                int relX = loc.getBlockX() - baseX;
                int relZ = loc.getBlockZ() - baseZ;
                if (relX < 0 || relX > 15 || relZ < 0 || relZ > 15 || loc.getBlockY() < worldMinY || loc.getBlockY() >= worldMaxY)
                    return Material.AIR;
                return chunk.getBlock(relX, loc.getBlockY(), relZ).getType();
            } else {
                try {
                    return limitedRegion.getType(loc.getBlockX(), loc.getBlockY(), loc.getBlockZ());
                } catch (IllegalArgumentException e) {
                    return Material.AIR;
                }
            }
        };
        // Trees are grown with the same Random the populator was given, so the tree shape follows
        // the same seeded sequence as the placement rolls.
        BiConsumer<Location, TreeType> generateTree = (loc, type) -> {
            if (useChunk) {
                world.generateTree(loc, random, type);
            } else {
                limitedRegion.generateTree(loc, random, type);
            }
        };
        BiConsumer<Location, BlockData> setBlockData = (loc, data) -> {
            if (useChunk) {
                int relX = loc.getBlockX() - baseX;
                int relZ = loc.getBlockZ() - baseZ;
                if (relX < 0 || relX > 15 || relZ < 0 || relZ > 15 || loc.getBlockY() < worldMinY || loc.getBlockY() >= worldMaxY)
                    return;
                chunk.getBlock(relX, loc.getBlockY(), relZ).setBlockData(data, false);
            } else {
                try {
                    limitedRegion.setBlockData(loc.getBlockX(), loc.getBlockY(), loc.getBlockZ(), data);
                } catch (IllegalArgumentException ignored) {
                }
            }
        };

        // Covers all 256 columns of the chunk, with x and z relative to baseX and baseZ.
        for (int x = 0; x < 16; x++) {
            for (int z = 0; z < 16; z++) {
                int worldX = chunkX * 16 + x;
                int worldZ = chunkZ * 16 + z;

                // The scan goes from the top downward. With a height range of -64 to 320, y runs
                // from 319 down to -64.
                for (int y = worldMaxY - 1; y >= worldMinY; y--) {
                    Material currentMaterial;
                    try {
                        currentMaterial = getType.apply(new Location(world, worldX, y, worldZ));
                    } catch (IllegalArgumentException e) {
                        // Block is outside the loaded region, skip this y level
                        continue;
                    }

                    // The first grass or mycelium reached from above is taken as the surface.
                    // Anything below it is never looked at, because every outcome of this branch
                    // ends the y loop.
                    if (currentMaterial == Material.GRASS_BLOCK || currentMaterial == Material.MYCELIUM) {
                        int highestY = y; // This is the ground block

                        // --- Check Space Above ---
                        int placementBaseY = highestY + 1;
                        // Ground in the top layer leaves no block above it to plant in, so the
                        // column is skipped.
                        if (placementBaseY >= worldMaxY) break; // Not enough space vertically for base placement
                        boolean hasSpace = true;
                        // The checked blocks are placementBaseY+1 to placementBaseY+5. Water
                        // counts as occupied here, so grass under water fails this test even
                        // though the scan passed down through the water.
                        for (int dy = 1; dy <= MIN_SPACE_ABOVE; dy++) {
                            int checkY = placementBaseY + dy;
                            if (checkY >= worldMaxY) { hasSpace = false; break; } // Hit max height
                            try {
                                if (getType.apply(new Location(world, worldX, checkY, worldZ)) != Material.AIR) { hasSpace = false; break; }
                            } catch (IllegalArgumentException e) { hasSpace = false; break; } // Treat as occupied if outside region
                        }
                        // --- End Check Space ---

                        if (hasSpace) {
                            // The biome is sampled one block above the ground, at the tree's base
                            // height, from whichever source is in use.
                            Biome biome = useChunk ? world.getBiome(worldX, placementBaseY, worldZ) : limitedRegion.getBiome(worldX, placementBaseY, worldZ); // Use placementBaseY here
                            // This draws random numbers for every column that passes the space
                            // test, before the 1 in 50 roll. Changing the order of these calls
                            // shifts all later results for the same seed.
                            TreeType selectedType = getTreeTypeForBiome(biome, random);

                            // Mushrooms are only placed on mycelium
                            if ((selectedType == TreeType.BROWN_MUSHROOM || selectedType == TreeType.RED_MUSHROOM)
                                    && currentMaterial != Material.MYCELIUM) {
                                // Mushroom Fields rolls a mushroom for every column, but a surface
                                // of grass rather than mycelium gets no tree. The Azalea swap has
                                // already run at this point, so an Azalea result is not affected.
                                selectedType = null; // Cancel mushroom placement if not on mycelium
                            }

                            // Because of short-circuit evaluation, nextInt(50) is drawn only when
                            // a type was chosen.
                            if (selectedType != null && random.nextInt(TREE_CHANCE_PER_VALID_COLUMN) == 0) {
                                // Adding 0.5 centres the tree on the block. Later code uses
                                // getBlockX and getBlockZ, which give back worldX and worldZ.
                                Location treeLocation = new Location(world, worldX + 0.5, placementBaseY, worldZ + 0.5);
                                generateTree.accept(treeLocation, selectedType);
                                // Every non-cherry type, including mushrooms, Azalea and null-free
                                // rare picks, gets leaf litter.
                                if (selectedType == TreeType.CHERRY) {
                                    placePinkPetals(treeLocation, limitedRegion, chunk, useChunk, baseX, baseZ, worldMinY, worldMaxY, random);
                                    break;
                                } else {
                                    placeLeafLitter(treeLocation, limitedRegion, chunk, useChunk, baseX, baseZ, worldMinY, worldMaxY, random);
                                }
                            }
                        }
                        // The loop ends after the first ground block whether or not a tree was
                        // placed, so each column gets at most one attempt.
                        break; // Stop searching downwards
                    } else if (currentMaterial != Material.AIR && currentMaterial != Material.WATER) {
                        // Stone, sand, leaves and any other non-air, non-water block end the
                        // column without a tree. Only air and water let the scan go deeper.
                        break; // Hit a non-ground, non-air, non-water block. Stop searching.
                    }
                    // Continue searching downwards if Air or Water
                }
            }
        }
    }

    /**
     * Wraps the biome table. nextInt(1000) is drawn only when the table returned a type, and it
     * turns about 0.1% of those picks into Azalea, so biomes with no trees never get Azalea this
     * way.
     */
    @SuppressWarnings("deprecation")
    private TreeType getTreeTypeForBiome(Biome biome, Random random) {
        // Wrap the main logic to add the rare tree check
        TreeType selectedType = getTreeTypeForBiomeInternal(biome, random);
        // 0.1% chance (1 in 1000) to replace the selected tree type with AZALEA
        if (selectedType != null && random.nextInt(1000) == 0) {
            return TreeType.AZALEA;
        }
        return selectedType;
    }

    @SuppressWarnings({"RedundantSuppression", "RedundantIfStatement"})
    private TreeType getTreeTypeForBiomeInternal(Biome biome, Random random) {
        // forestRoll 0–1 gives Birch (20%), 2–3 gives Big Tree (20%) and 4–9 gives Tree (60%).
        if (biome == Biome.FOREST || biome == Biome.WINDSWEPT_FOREST) {
            int forestRoll = random.nextInt(10);
            if (forestRoll < 2) return TreeType.BIRCH;
            if (forestRoll < 4) return TreeType.BIG_TREE;
            return TreeType.TREE;
        } else if (biome == Biome.FLOWER_FOREST) {
            // Flower Forest has a sparser mix: roll 0 is Birch (10%), 1 is Big Tree (10%) and 2–9
            // is Tree (80%).
            int flowerRoll = random.nextInt(10);
            if (flowerRoll < 1) return TreeType.BIRCH;
            if (flowerRoll < 2) return TreeType.BIG_TREE;
            return TreeType.TREE;
        } else if (biome == Biome.BIRCH_FOREST || biome == Biome.OLD_GROWTH_BIRCH_FOREST) {
            return random.nextBoolean() ? TreeType.BIRCH : TreeType.TALL_BIRCH;
        } else if (biome == Biome.DARK_FOREST) {
            return TreeType.DARK_OAK;
        } else if (biome == Biome.RIVER || biome == Biome.FROZEN_RIVER) {
            // Out of 35 values, 0–14 is Tree (15/35), 15–24 is Dark Oak (10/35), 25–27 is Big Tree
            // (3/35) and 28–34 is nothing (7/35).
            int riverTreeRoll = random.nextInt(35);
            if (riverTreeRoll < 15) return TreeType.TREE;
            if (riverTreeRoll < 25) return TreeType.DARK_OAK;
            if (riverTreeRoll < 28) return TreeType.BIG_TREE;
            return null;
        } else if (biome == Biome.OCEAN || biome == Biome.COLD_OCEAN || biome == Biome.DEEP_COLD_OCEAN ||
                biome == Biome.DEEP_FROZEN_OCEAN || biome == Biome.DEEP_LUKEWARM_OCEAN ||
                biome == Biome.DEEP_OCEAN || biome == Biome.FROZEN_OCEAN ||
                biome == Biome.LUKEWARM_OCEAN || biome == Biome.WARM_OCEAN) {
            // Ocean biomes use the same 35-value split as rivers. The tree still needs grass or
            // mycelium with air above it, which the column scan has already found.
            int riverTreeRoll = random.nextInt(35);
            if (riverTreeRoll < 15) return TreeType.TREE;
            if (riverTreeRoll < 25) return TreeType.DARK_OAK;
            if (riverTreeRoll < 28) return TreeType.BIG_TREE;
            return null;
        } else if (biome == Biome.PLAINS || biome == Biome.SUNFLOWER_PLAINS) {
            // Combined with the 1 in 50 placement roll, a valid plains column gets a tree about
            // once in 4000.
            return random.nextInt(80) == 0 ? TreeType.TREE : null;
        } else if (biome == Biome.SAVANNA || biome == Biome.SAVANNA_PLATEAU || biome == Biome.WINDSWEPT_SAVANNA) {
            return TreeType.ACACIA;
        } else if (biome == Biome.TAIGA || biome == Biome.SNOWY_TAIGA || biome == Biome.OLD_GROWTH_PINE_TAIGA || biome == Biome.OLD_GROWTH_SPRUCE_TAIGA) {
            return TreeType.REDWOOD;
        } else if (biome == Biome.JUNGLE || biome == Biome.SPARSE_JUNGLE || biome == Biome.BAMBOO_JUNGLE) {
            // Rolls 0–5 and 9 give Jungle (70%) and rolls 6–8 give Jungle Bush (30%).
            int jungleRoll = random.nextInt(10);
            if (jungleRoll < 6) return TreeType.JUNGLE;
            if (jungleRoll < 9) return TreeType.JUNGLE_BUSH;
            return TreeType.JUNGLE;
        } else if (biome == Biome.SWAMP) {
            return TreeType.TREE;
        } else if (biome == Biome.MANGROVE_SWAMP) {
            return TreeType.MANGROVE;
        } else if (biome == Biome.SNOWY_PLAINS || biome == Biome.ICE_SPIKES) {
            // Snowy Plains and Ice Spikes give a spruce-type Redwood 1 time in 20, before the 1 in
            // 50 roll.
            return random.nextInt(20) == 0 ? TreeType.REDWOOD : null;
        } else if (biome == Biome.GROVE) {
            return TreeType.REDWOOD;
        } else if (biome == Biome.MUSHROOM_FIELDS) {
            return random.nextBoolean() ? TreeType.BROWN_MUSHROOM : TreeType.RED_MUSHROOM;
        } else if (biome == Biome.CHERRY_GROVE) {
            return TreeType.CHERRY;
        } else if (biome == Biome.MEADOW) {
            // Meadow gives Tree for rolls 0–1 (20%), Birch for roll 2 (10%) and nothing for 3–9
            // (70%).
            int meadowRoll = random.nextInt(10);
            if (meadowRoll < 2) return TreeType.TREE;
            if (meadowRoll < 3) return TreeType.BIRCH;
            return null;
        } else if (biome == Biome.WOODED_BADLANDS) {
            return random.nextInt(15) == 0 ? TreeType.TREE : null;
        } else if (biome == Biome.LUSH_CAVES) {
            return TreeType.AZALEA;
        } else if (biome == Biome.DRIPSTONE_CAVES) {
            return random.nextInt(40) == 0 ? TreeType.REDWOOD : null;
        } else if (biome.equals(Registry.BIOME.get(NamespacedKey.minecraft("pale_garden")))) {
            return PALE_OAK_TREE_TYPE.orElse(null);
        } else if (biome == Biome.DEEP_DARK) {
            // Deep Dark gives a pale oak 1 time in 1000 and nothing when PALE_OAK_TREE_TYPE is
            // empty. It still needs grass or mycelium with air above.
            return random.nextInt(1000) == 0 ? PALE_OAK_TREE_TYPE.orElse(null) : null;
        } else if (biome == Biome.WINDSWEPT_HILLS) {
            return random.nextInt(100) == 0 ? TreeType.TREE : null;
        } else if (biome == Biome.DESERT || biome == Biome.BEACH || biome == Biome.SNOWY_BEACH ||
                biome == Biome.STONY_SHORE || biome == Biome.THE_VOID || biome == Biome.BADLANDS ||
                biome == Biome.ERODED_BADLANDS || biome == Biome.FROZEN_PEAKS ||
                biome == Biome.JAGGED_PEAKS || biome == Biome.STONY_PEAKS || biome == Biome.SNOWY_SLOPES) {
            // These listed biomes get no trees, and the same is true of any biome not matched
            // above.
            return null;
        }
        return null; // Default: no trees
    }

    /**
     * Places leaf litter (if available) around a given tree location.
     *
     * @param treeBase       The base location of the tree.
     * @param region         The {@link LimitedRegion} to operate on.
     * @param random         The random number generator.
     */
    private void placeLeafLitter(Location treeBase, LimitedRegion region, Chunk chunk, boolean useChunk, int baseX, int baseZ, int minY, int maxY, Random random) {
        // A null material means the server lacks leaf litter, so nothing is placed and no random
        // numbers are drawn.
        if (LEAF_LITTER_MATERIAL == null) return;

        int treeX = treeBase.getBlockX();
        int treeZ = treeBase.getBlockZ();

        // Lambdas with the same bounds rules as in populate. In Chunk mode, neighbouring columns
        // outside this chunk read as air all the way down, so no ground is found there and litter
        // is clipped at the chunk edge.
        Function<Location, Material> getType = createGetTypeLambda(region, chunk, useChunk, baseX, baseZ, minY, maxY);
        BiConsumer<Location, Material> setType = createSetTypeLambda(region, chunk, useChunk, baseX, baseZ, minY, maxY);
        Function<Location, BlockData> getBlockData = createGetBlockDataLambda(region, chunk, useChunk, baseX, baseZ, minY, maxY);
        BiConsumer<Location, BlockData> setBlockData = createSetBlockDataLambda(region, chunk, useChunk, baseX, baseZ, minY, maxY);

        for (int dx = -LITTER_RADIUS; dx <= LITTER_RADIUS; dx++) {
            for (int dz = -LITTER_RADIUS; dz <= LITTER_RADIUS; dz++) {
                // The tree's own column is skipped, since its trunk stands there.
                if (dx == 0 && dz == 0) continue;

                int currentX = treeX + dx;
                int currentZ = treeZ + dz;
                // Sentinel meaning no ground was found. It fails the groundY >= minY test below.
                int groundY = minY - 1;

                // The scan starts two blocks above the tree base so that slightly higher
                // neighbours are reached. It takes the first air block that sits on grass, sand or
                // podzol; leaves and other blocks are passed over and the scan goes deeper.
                for (int scanY = treeBase.getBlockY() + 2; scanY >= minY; scanY--) {
                    Location scanLoc = new Location(world, currentX, scanY, currentZ);
                    Material matBelow = getType.apply(scanLoc.clone().subtract(0, 1, 0));
                    Material matCurrent = getType.apply(scanLoc);

                    boolean isAllowedGround = (matBelow == Material.GRASS_BLOCK || matBelow == Material.SAND || matBelow == Material.PODZOL);
                    boolean isNotLeaves = !matBelow.toString().endsWith("_LEAVES");
                    if (isAllowedGround && isNotLeaves && matCurrent.isAir()) {
                        groundY = scanY;
                        break;
                    }
                }

                // The chance roll is drawn only for columns where ground was found, so the number
                // of random draws depends on the terrain.
                if (groundY >= minY && groundY < maxY && random.nextDouble() < LITTER_CHANCE_PER_BLOCK) {
                    Location litterLocation = new Location(world, currentX, groundY, currentZ);
                    try {
                        // The plain material is placed first so that the block data read back
                        // holds the server's default state string for leaf litter, which is then
                        // edited.
                        setType.accept(litterLocation, LEAF_LITTER_MATERIAL); // Place the base material
                        BlockData data = getBlockData.apply(litterLocation);

                        // For a state string shaped like name[k1=v1,k2=v2], baseMaterial is the
                        // part before "[" and the regex captures k1=v1,k2=v2 into the map. A
                        // string without brackets leaves the map empty.
                        String baseMaterial = data.getAsString().split("\\[")[0];
                        Map<String, String> properties = new HashMap<>();
                        Pattern pattern = Pattern.compile("\\[(.*)\\]");
                        Matcher matcher = pattern.matcher(data.getAsString());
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

                        // Set the property we need
                        properties.put("segment_amount", String.valueOf(random.nextInt(4) + 1));

                        // Reconstruct the state string
                        String propsString = properties.entrySet().stream()
                                .map(entry -> entry.getKey() + "=" + entry.getValue())
                                .collect(Collectors.joining(","));
                        // The map is a HashMap, so the properties may be joined in a different
                        // order from the one they were read in.
                        String newStateString = baseMaterial + "[" + propsString + "]";

                        // Create new BlockData and place it
                        BlockData newData = plugin.getServer().createBlockData(newStateString);
                        // Any failure from parsing or placing the rebuilt state lands in the catch
                        // below. That catch draws a random number and logs only about 1 failure in
                        // 100.
                        setBlockData.accept(litterLocation, newData);
                    } catch (Exception ex) {
                        // Only log occasionally
                        if (random.nextInt(100) == 0) {
                            plugin.getLogger().log(Level.WARNING, "Failed to set segment_amount for LEAF_LITTER via fallback at " + litterLocation, ex);
                        }
                    }
                }
            }
        }
    }

    /**
     * Places pink petals (if available) around a given cherry tree location.
     *
     * @param treeBase The base location of the cherry tree.
     * @param region   The {@link LimitedRegion} to operate on.
     * @param random   The random number generator.
     */
    private void placePinkPetals(Location treeBase, LimitedRegion region, Chunk chunk, boolean useChunk, int baseX, int baseZ, int minY, int maxY, Random random) {
        // A null material means the server lacks pink petals, so nothing is placed.
        if (PINK_PETALS_MATERIAL == null) return;

        int treeX = treeBase.getBlockX();
        int treeZ = treeBase.getBlockZ();

        Function<Location, Material> getType = createGetTypeLambda(region, chunk, useChunk, baseX, baseZ, minY, maxY);
        BiConsumer<Location, Material> setType = createSetTypeLambda(region, chunk, useChunk, baseX, baseZ, minY, maxY);
        Function<Location, BlockData> getBlockData = createGetBlockDataLambda(region, chunk, useChunk, baseX, baseZ, minY, maxY);
        BiConsumer<Location, BlockData> setBlockData = createSetBlockDataLambda(region, chunk, useChunk, baseX, baseZ, minY, maxY);

        // Petals use the same 9 x 9 square as litter, minus the trunk column.
        for (int dx = -LITTER_RADIUS; dx <= LITTER_RADIUS; dx++) {
            for (int dz = -LITTER_RADIUS; dz <= LITTER_RADIUS; dz++) {
                if (dx == 0 && dz == 0) continue;

                int currentX = treeX + dx;
                int currentZ = treeZ + dz;
                int groundY = minY - 1;

                // Scan downwards from a slightly higher position than the tree base
                for (int scanY = treeBase.getBlockY() + 2; scanY >= minY; scanY--) {
                    Location scanLoc = new Location(world, currentX, scanY, currentZ);
                    // In Chunk mode, a lookup below minY or outside the chunk reads as air, which
                    // fails the solid test, so such columns are never used.
                    Material matBelow = getType.apply(scanLoc.clone().subtract(0, 1, 0));
                    Material matCurrent = getType.apply(scanLoc);

                    // Check if the block below is valid and the current block is air
                    if (!matBelow.isAir() && matBelow.isSolid() && matCurrent.isAir()) {
                        // Allow placement on cherry leaves or other ground blocks
                        boolean isSuitableGround = matBelow == Material.GRASS_BLOCK ||
                                matBelow == Material.DIRT ||
                                matBelow == Material.PODZOL ||
                                matBelow == Material.MYCELIUM ||
                                matBelow == Material.COARSE_DIRT ||
                                matBelow == Material.ROOTED_DIRT ||
                                matBelow == Material.MOSS_BLOCK ||
                                matBelow == Material.STONE || // Allow petals on stone too
                                matBelow.toString().endsWith("_LEAVES"); // Allow on all leaf types

                        if (isSuitableGround) {
                            groundY = scanY;
                            break;
                        }
                    }
                }

                // The roll is drawn only when ground was found, as in placeLeafLitter.
                if (groundY >= minY && groundY < maxY && random.nextDouble() < LITTER_CHANCE_PER_BLOCK) {
                    Location petalLocation = new Location(world, currentX, groundY, currentZ);
                    try {
                        // The base material is placed first, and its block data is then read back
                        // to be edited.
                        setType.accept(petalLocation, PINK_PETALS_MATERIAL);
                        BlockData data = getBlockData.apply(petalLocation);

                        try {
                            // The typed path draws flower amount 1 to the block's own maximum and
                            // one of four horizontal facings. It then writes the edited data, and
                            // continue skips the string fallback.
                            if (data instanceof PinkPetals) {
                                PinkPetals petalData = (PinkPetals) data;
                                petalData.setFlowerAmount(random.nextInt(petalData.getMaximumFlowerAmount()) + 1);
                                petalData.setFacing(HORIZONTAL_FACES[random.nextInt(HORIZONTAL_FACES.length)]);
                                setBlockData.accept(petalLocation, petalData);
                                continue; // Success, move on to the next column
                            }
                            // --- Fallback: rebuild the block state string ---
                            String dataString = data.getAsString();
                            // When the data isn't a PinkPetals instance, the state string is
                            // rebuilt instead, with an amount fixed to 1–4 and a lower-case facing
                            // name such as "north".
                            int amount = random.nextInt(4) + 1;
                            BlockFace facing = HORIZONTAL_FACES[random.nextInt(HORIZONTAL_FACES.length)];

                            // The string is parsed as in placeLeafLitter: the name before "[" and
                            // the key=value pairs inside the brackets, with flower_amount and
                            // facing then overwritten.
                            String baseMaterial = dataString.split("\\[")[0];
                            Map<String, String> properties = new HashMap<>();
                            Pattern pattern = Pattern.compile("\\[(.*)\\]");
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

                            // Set the properties we need
                            properties.put("flower_amount", String.valueOf(amount));
                            properties.put("facing", facing.name().toLowerCase());

                            // Reconstruct the state string
                            String newPropsString = properties.entrySet().stream()
                                    .map(entry -> entry.getKey() + "=" + entry.getValue())
                                    .collect(Collectors.joining(","));
                            String newStateString = baseMaterial + "[" + newPropsString + "]";

                            // Create new BlockData and place it
                            BlockData newPetalData = plugin.getServer().createBlockData(newStateString);
                            // Failures in either the typed or the string path are caught by the
                            // next catch, which logs about 1 in 1000. Failures from the initial
                            // setType or getBlockData are dropped by the outer catch without any
                            // log.
                            setBlockData.accept(petalLocation, newPetalData);
                        } catch (Exception ex) {
                            // Only log occasionally
                            if (random.nextInt(1000) == 0) {
                                plugin.getLogger().warning("Failed to set PINK_PETALS properties in TreePopulator: " + ex.getMessage());
                            }
                        }
                    } catch (Exception ignored) {
                    }
                }
            }
        }
    }

    // Helpers that build the block access lambdas for either a chunk or a limited region
    private Function<Location, Material> createGetTypeLambda(LimitedRegion region, Chunk chunk, boolean useChunk, int baseX, int baseZ, int minY, int maxY) {
        // A Chunk-mode read outside the 16 x 16 columns or outside [minY, maxY) gives AIR, and a
        // region-mode read that the region rejects with IllegalArgumentException gives AIR too.
        // Callers rely on this to treat unreachable columns as having no ground.
        return (loc) -> {
            if (useChunk) {
                int relX = loc.getBlockX() - baseX;
                int relZ = loc.getBlockZ() - baseZ;
                if (relX < 0 || relX > 15 || relZ < 0 || relZ > 15 || loc.getBlockY() < minY || loc.getBlockY() >= maxY)
                    return Material.AIR;
                return chunk.getBlock(relX, loc.getBlockY(), relZ).getType();
            } else {
                try {
                    return region.getType(loc.getBlockX(), loc.getBlockY(), loc.getBlockZ());
                } catch (IllegalArgumentException e) {
                    return Material.AIR;
                }
            }
        };
    }

    /**
     * Writes outside the chunk or height range are silently dropped in Chunk mode. Chunk writes
     * pass false so that neighbouring blocks are not given physics updates; region writes drop
     * IllegalArgumentException.
     */
    private BiConsumer<Location, Material> createSetTypeLambda(LimitedRegion region, Chunk chunk, boolean useChunk, int baseX, int baseZ, int minY, int maxY) {
        return (loc, material) -> {
            if (useChunk) {
                int relX = loc.getBlockX() - baseX;
                int relZ = loc.getBlockZ() - baseZ;
                if (relX < 0 || relX > 15 || relZ < 0 || relZ > 15 || loc.getBlockY() < minY || loc.getBlockY() >= maxY)
                    return;
                chunk.getBlock(relX, loc.getBlockY(), relZ).setType(material, false);
            } else {
                try {
                    region.setType(loc.getBlockX(), loc.getBlockY(), loc.getBlockZ(), material);
                } catch (IllegalArgumentException ignored) {
                }
            }
        };
    }

    /**
     * Out-of-range reads return a new AIR block data. This is never PinkPetals, so the petal code
     * would take the string fallback.
     */
    private Function<Location, BlockData> createGetBlockDataLambda(LimitedRegion region, Chunk chunk, boolean useChunk, int baseX, int baseZ, int minY, int maxY) {
        return (loc) -> {
            if (useChunk) {
                int relX = loc.getBlockX() - baseX;
                int relZ = loc.getBlockZ() - baseZ;
                if (relX < 0 || relX > 15 || relZ < 0 || relZ > 15 || loc.getBlockY() < minY || loc.getBlockY() >= maxY)
                    return Material.AIR.createBlockData();
                return chunk.getBlock(relX, loc.getBlockY(), relZ).getBlockData();
            } else {
                try {
                    return region.getBlockData(loc.getBlockX(), loc.getBlockY(), loc.getBlockZ());
                } catch (IllegalArgumentException e) {
                    return Material.AIR.createBlockData();
                }
            }
        };
    }

    /**
     * Follows the same bounds and exception rules as createSetTypeLambda, but writes a full block
     * state, so the edited properties are kept.
     */
    private BiConsumer<Location, BlockData> createSetBlockDataLambda(LimitedRegion region, Chunk chunk, boolean useChunk, int baseX, int baseZ, int minY, int maxY) {
        return (loc, data) -> {
            if (useChunk) {
                int relX = loc.getBlockX() - baseX;
                int relZ = loc.getBlockZ() - baseZ;
                if (relX < 0 || relX > 15 || relZ < 0 || relZ > 15 || loc.getBlockY() < minY || loc.getBlockY() >= maxY)
                    return;
                chunk.getBlock(relX, loc.getBlockY(), relZ).setBlockData(data, false);
            } else {
                try {
                    region.setBlockData(loc.getBlockX(), loc.getBlockY(), loc.getBlockZ(), data);
                } catch (IllegalArgumentException ignored) {
                }
            }
        };
    }
}
