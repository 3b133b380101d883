/*
 * Decorates cave surfaces around marker blocks during chunk population. populate first scans the
 * chunk's full height for the marker material. For each marker it reads the biome there and routes
 * to one decorator family: dripstone/desert, deep dark, cherry grove, icy, or generic. Each family
 * may rewrite the solid block directly above and below the marker, and every family except the
 * generic one also rewrites solid blocks beside it in the four horizontal directions. All
 * randomness comes from the Random handed to populate, so the number and order of draws shape the
 * result. Writes go through safeSetBlock, which discards exceptions.
 */
package com.lanridor.plugin.generation.populators;

import com.lanridor.plugin.LanridorPlugin;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Biome;
import org.bukkit.block.BlockFace;
import org.bukkit.block.data.BlockData;
import org.bukkit.block.data.type.SculkVein;
import org.bukkit.generator.BlockPopulator;
import org.bukkit.generator.LimitedRegion;
import org.bukkit.generator.WorldInfo;
import org.jetbrains.annotations.NotNull;

/**
 * Decorates cave surfaces with biome-specific features for underground areas.
 * Looks for marker blocks (green stained glass) and populates their ceiling/floor/walls accordingly.
 */
public class CaveSurfacePopulator extends BlockPopulator {

    /**
     * Used here only to reach the plugin logger for fine-level traces.
     */
    private final LanridorPlugin plugin;
    /**
     * populate looks for blocks of this type. isSolid and canPlaceWallWater also refuse it, so a
     * marker is never treated as wall, floor or ceiling.
     */
    private static final Material MARKER_BLOCK = Material.GREEN_STAINED_GLASS;
    /**
     * The N, E, S, W order fixes the order in which walls are visited and random values are drawn.
     * It also decides which sculk vein survives in decorateDeepDarkWalls.
     */
    private static final BlockFace[] HORIZONTAL_FACES = {
            BlockFace.NORTH, BlockFace.EAST, BlockFace.SOUTH, BlockFace.WEST
    };
    private static final double CHERRY_CEILING_AMETHYST_CHANCE = 0.2;
    private static final double CHERRY_CEILING_BUDDING_AMETHYST_CHANCE = 0.05;
    private static final double CHERRY_CEILING_CALCITE_CHANCE = 0.25;
    private static final double CHERRY_CEILING_TUFF_CHANCE = 0.25;
    private static final double CHERRY_CEILING_PEARLESCENT_FROGLIGHT_CHANCE = 0.15;
    private static final double CHERRY_CEILING_SMOOTH_BASALT_CHANCE = 0.15;
    private static final double CHERRY_FLOOR_AMETHYST_CHANCE = 0.3;
    private static final double CHERRY_FLOOR_BUDDING_AMETHYST_CHANCE = 0.1;
    private static final double CHERRY_FLOOR_CALCITE_CHANCE = 0.3;
    private static final double CHERRY_FLOOR_TUFF_CHANCE = 0.3;
    private static final double CHERRY_FLOOR_SMOOTH_BASALT_CHANCE = 0.15;
    private static final double CHERRY_WALL_AMETHYST_CHANCE = 0.25;
    private static final double CHERRY_WALL_CALCITE_CHANCE = 0.3;
    private static final double CHERRY_WALL_TUFF_CHANCE = 0.3;
    private static final double CHERRY_WALL_PEARLESCENT_FROGLIGHT_CHANCE = 0.15;
    private static final double CHERRY_WALL_SMOOTH_BASALT_CHANCE = 0.15;

    public CaveSurfacePopulator(LanridorPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * The ceiling (marker y+1) and floor (marker y-1) are decorated only when they lie inside the
     * world height and are solid non-marker blocks. Wall decorators check each side themselves.
     * Order per marker is always ceiling, then floor, then walls.
     */
    @Override
    public void populate(@NotNull WorldInfo worldInfo, @NotNull Random random, int chunkX, int chunkZ,
                         @NotNull LimitedRegion limitedRegion) {
        // Find all green glass markers in this chunk
        List<Location> markerLocations = findMarkerBlocks(worldInfo, chunkX, chunkZ, limitedRegion);

        if (markerLocations.isEmpty()) {
            return; // No markers in this chunk
        }

        for (Location markerLoc : markerLocations) {
            int x = markerLoc.getBlockX();
            int y = markerLoc.getBlockY();
            int z = markerLoc.getBlockZ();

            // The biome is read at the marker's own coordinates, and exactly one branch below runs
            // for it.
            Biome biome = limitedRegion.getBiome(x, y, z);
            // Clones keep markerLoc unchanged, because the wall decorators below still need the
            // marker's own position.
            Location ceilingLoc = markerLoc.clone().add(0, 1, 0);
            Location floorLoc = markerLoc.clone().add(0, -1, 0);

            // Apply biome-specific decoration
            if (biome == Biome.DRIPSTONE_CAVES || biome == Biome.DESERT) { // Desert caves use dripstone logic but with lava instead of water
                // The same decorator serves ceiling and floor here. It decides which one it has by
                // looking at the block above the given location, not by which call this is.
                if (isValidBlock(ceilingLoc, worldInfo) && isSolid(ceilingLoc, limitedRegion)) {
                    decorateDripstoneCeilingOrFloor(ceilingLoc, random, limitedRegion, worldInfo, biome);
                }
                if (isValidBlock(floorLoc, worldInfo) && isSolid(floorLoc, limitedRegion)) {
                    decorateDripstoneCeilingOrFloor(floorLoc, random, limitedRegion, worldInfo, biome);
                }
                decorateDripstoneWalls(markerLoc, random, limitedRegion, worldInfo, biome);
            } else if (biome == Biome.DEEP_DARK) {
                if (isValidBlock(ceilingLoc, worldInfo) && isSolid(ceilingLoc, limitedRegion)) {
                    decorateDeepDarkCeilingOrFloor(ceilingLoc, true, random, limitedRegion, worldInfo);
                }
                if (isValidBlock(floorLoc, worldInfo) && isSolid(floorLoc, limitedRegion)) {
                    decorateDeepDarkCeilingOrFloor(floorLoc, false, random, limitedRegion, worldInfo);
                }
                decorateDeepDarkWalls(markerLoc, random, limitedRegion, worldInfo);
            } else if (biome == Biome.CHERRY_GROVE) {
                // Fine-level trace; it appears only if the logger is configured to show that
                // level.
                plugin.getLogger().fine(String.format("[CaveSurfacePopulator] Applying CHERRY_GROVE specific surface decorations at %d,%d,%d", x, y, z));
                if (isValidBlock(ceilingLoc, worldInfo) && isSolid(ceilingLoc, limitedRegion)) {
                    decorateCherryGroveCeiling(ceilingLoc, random, limitedRegion, worldInfo);
                }
                if (isValidBlock(floorLoc, worldInfo) && isSolid(floorLoc, limitedRegion)) {
                    decorateCherryGroveFloor(floorLoc, random, limitedRegion, worldInfo);
                }
                decorateCherryGroveWall(markerLoc, random, limitedRegion, worldInfo);
            } else if (isIcyBiome(biome)) {
                // Icy branch: any biome accepted by isIcyBiome ends up here.
                plugin.getLogger().fine(String.format("[CaveSurfacePopulator] Applying ICY BIOME specific surface decorations at %d,%d,%d for biome %s", x, y, z, biome.name()));
                if (isValidBlock(ceilingLoc, worldInfo) && isSolid(ceilingLoc, limitedRegion)) {
                    decorateIcyCaveCeilingOrFloor(ceilingLoc, true, random, limitedRegion, worldInfo, biome);
                }
                if (isValidBlock(floorLoc, worldInfo) && isSolid(floorLoc, limitedRegion)) {
                    decorateIcyCaveCeilingOrFloor(floorLoc, false, random, limitedRegion, worldInfo, biome);
                }
                decorateIcyCaveWalls(markerLoc, random, limitedRegion, worldInfo, biome);
            } else {
                // Apply generic decoration for other biomes
                if (isValidBlock(ceilingLoc, worldInfo) && isSolid(ceilingLoc, limitedRegion)) {
                    // The generic branch decorates only ceiling and floor; it never touches walls.
                    decorateGenericCaveSurface(ceilingLoc, true, random, limitedRegion, worldInfo);
                }
                if (isValidBlock(floorLoc, worldInfo) && isSolid(floorLoc, limitedRegion)) {
                    decorateGenericCaveSurface(floorLoc, false, random, limitedRegion, worldInfo);
                }
            }
        }
    }

    /**
     * Collects every marker in the 16x16 column of the chunk across the full world height,
     * scanning y outermost. For example, chunkX = -2 gives x from -32 to -17. With a height range
     * of 384 this makes 98,304 getType lookups per chunk.
     */
    private List<Location> findMarkerBlocks(WorldInfo worldInfo, int chunkX, int chunkZ, LimitedRegion limitedRegion) {
        List<Location> locations = new ArrayList<>();
        int minX = chunkX * 16;
        int minZ = chunkZ * 16;
        int maxX = minX + 15;
        int maxZ = minZ + 15;
        int minY = worldInfo.getMinHeight();
        int maxY = worldInfo.getMaxHeight();

        // Scan the entire chunk volume for marker blocks
        for (int y = minY; y < maxY; y++) {
            for (int x = minX; x <= maxX; x++) {
                for (int z = minZ; z <= maxZ; z++) {
                    try {
                        // getType throws IllegalArgumentException for coordinates the
                        // LimitedRegion does not cover; those positions are skipped.
                        if (limitedRegion.getType(x, y, z) == MARKER_BLOCK) {
                            // The world is left null; later code reads only the block coordinates
                            // of these locations.
                            locations.add(new Location(null, x, y, z));
                        }
                    } catch (IllegalArgumentException e) {
                        // Outside LimitedRegion bounds, ignore.
                        continue;
                    }
                }
            }
        }
        return locations;
    }

    /**
     * A location counts as floor when the block above it is air or the marker; otherwise it is
     * ceiling. Floors may get water (lava in DESERT), clay (basalt in DESERT) or dripstone.
     * Ceilings get dripstone half the time and are otherwise left alone.
     */
    private void decorateDripstoneCeilingOrFloor(Location loc, Random random, LimitedRegion limitedRegion, WorldInfo worldInfo, Biome biome) {
        int x = loc.getBlockX();
        int y = loc.getBlockY();
        int z = loc.getBlockZ();
        Material newMat = null;
        boolean isFloor = false;

        // Determine if it's a floor or ceiling by checking the block *above* the original marker's surface location
        // If the block above 'y' is AIR or MARKER, it's a floor.
        try {
            // For the floor call (marker y-1), the block above is the marker, so it is a floor.
            // For the ceiling call (marker y+1), the block above is the rock beyond the ceiling.
            // If that block is air, as with a one-block-thick ceiling, it is treated as a floor
            // too.
            Material above = limitedRegion.getType(x, y + 1, z);
            if (above == Material.AIR || above == MARKER_BLOCK) {
                isFloor = true;
            }
        } catch (Exception e) {
            /* Ignore, assume ceiling */
        }

        if (isFloor) {
            // Check if water/lava could be placed nearby
            if (random.nextDouble() < 0.95 && canPlaceWater(x, y, z, limitedRegion, worldInfo)) { // 95% chance water, if possible
                newMat = (biome == Biome.DESERT) ? Material.LAVA : Material.WATER;
            } else if (random.nextDouble() < 0.5) { // Otherwise half the time clay (basalt in deserts)
                newMat = (biome == Biome.DESERT) ? Material.BASALT : Material.CLAY;
            } else {
                newMat = Material.DRIPSTONE_BLOCK;
            }
        } else { // Ceiling
            if (random.nextDouble() < 0.5) {
                newMat = Material.DRIPSTONE_BLOCK;
            }
        }

        if (newMat != null) {
            safeSetBlock(limitedRegion, x, y, z, newMat);
            // If water/lava placed on floor, place dripstone below it
            if ((newMat == Material.WATER || newMat == Material.LAVA)) {
                // A liquid on a floor at y = marker-1 puts dripstone two blocks below the marker.
                // The check stops that write from falling under the world floor.
                int belowY = y - 1;
                if (isFloor && belowY >= worldInfo.getMinHeight()) {
                    safeSetBlock(limitedRegion, x, belowY, z, Material.DRIPSTONE_BLOCK);
                }
            }
        }
    }

    /**
     * Returns true only when all four horizontal neighbours lie away from chunk columns 0 and 15
     * and are each water or a solid non-marker block. Any out-of-region neighbour gives false.
     */
    private boolean canPlaceWater(int x, int y, int z, LimitedRegion limitedRegion, WorldInfo worldInfo) {
        for (BlockFace face : HORIZONTAL_FACES) {
            int nx = x + face.getModX();
            int nz = z + face.getModZ();
            // Check if block and neighbors are within bounds
            if (Math.floorMod(nx, 16) == 0 || Math.floorMod(nx, 16) == 15 || Math.floorMod(nz, 16) == 0 || Math.floorMod(nz, 16) == 15) return false; // Don't place water on chunk edges
            try {
                Material mat = limitedRegion.getType(nx, y, nz);
                if (mat == MARKER_BLOCK) return false; // Don't place water if neighbor *is* the marker block itself
                // Require solid block OR another liquid source next
                if (mat != Material.WATER && !mat.isSolid()) return false;
            } catch (IllegalArgumentException e) {
                return false; // Out of bounds
            }
        }
        return true;
    }

    /**
     * For each solid side wall, rewrites a run of 1 to 3 blocks going straight away from the
     * marker. The run stops early at the first block that is out of height range or not solid.
     */
    private void decorateDripstoneWalls(Location markerLoc, Random random, LimitedRegion limitedRegion, WorldInfo worldInfo, Biome biome) {
        for (BlockFace face : HORIZONTAL_FACES) {
            Location wallLoc = markerLoc.clone().add(face.getModX(), 0, face.getModZ());
            if (isValidBlock(wallLoc, worldInfo) && isSolid(wallLoc, limitedRegion)) {
                // Vary the depth of dripstone/water/lava on walls
                int depth = 1 + random.nextInt(3); // 1 to 3 blocks deep
                Location current = wallLoc.clone();
                for(int i=0; i< depth; i++) {
                    double roll = random.nextDouble();
                    Material mat;
                    // Each step draws a fresh roll. 80% dripstone; otherwise a liquid if
                    // canPlaceWallWater allows it; otherwise a coin flip between keeping the block
                    // and dripstone.
                    if (roll < 0.80) { // 80% Dripstone fill block
                        mat = Material.DRIPSTONE_BLOCK;
                    } else if (canPlaceWallWater(current.getBlockX(), current.getBlockY(), current.getBlockZ(), limitedRegion)) { // 20% Water/Lava source if space allows
                        mat = (biome == Biome.DESERT) ? Material.LAVA : Material.WATER;
                    } else { // Fallback if no space for liquid
                        // STONE is used only as a "leave as is" signal; it is never written.
                        mat = random.nextBoolean() ? Material.STONE : Material.DRIPSTONE_BLOCK; // STONE means keep the original block
                    }

                    // Only set the block if it's not STONE (to preserve original cave walls)
                    if (mat != Material.STONE) {
                        safeSetBlock(limitedRegion, current.getBlockX(), current.getBlockY(), current.getBlockZ(), mat);
                    }
                    // The position advances before the check, so the next iteration only runs on a
                    // block already confirmed to be solid and in range.
                    current.add(face.getModX(), 0, face.getModZ()); // Move one block further back
                    if (!isValidBlock(current, worldInfo) || !isSolid(current, limitedRegion)) break; // Stop if we hit air or edge
                }
            }
        }
    }

    /**
     * True only when none of the six face neighbours (±x, ±y, ±z) is air or the marker. A
     * neighbour outside the region gives false.
     */
    private boolean canPlaceWallWater(int x, int y, int z, LimitedRegion region) {
        Material[] forbidden = {Material.AIR, MARKER_BLOCK};
        int[] dx = {1, -1, 0, 0, 0, 0};
        int[] dy = {0, 0, 1, -1, 0, 0};
        int[] dz = {0, 0, 0, 0, 1, -1};
        
        for (int i = 0; i < 6; i++) {
            try {
                Material mat = region.getType(x + dx[i], y + dy[i], z + dz[i]);
                for (Material f : forbidden) {
                    if (mat == f) return false; // bail if any element matches a forbidden block
                }
            } catch (IllegalArgumentException e) {
                return false; // out of bounds
            }
        }
        return true;
    }

    /**
     * Checks only the height range [min, max). Horizontal region limits are handled by the
     * IllegalArgumentException catches elsewhere.
     */
    private boolean isValidBlock(Location loc, WorldInfo worldInfo) {
        int y = loc.getBlockY();
        return y >= worldInfo.getMinHeight() && y < worldInfo.getMaxHeight();
    }

    /**
     * Air and the marker are excluded by name before Material.isSolid is consulted. A position
     * outside the region counts as not solid.
     */
    private boolean isSolid(Location loc, LimitedRegion limitedRegion) {
        try {
            Material mat = limitedRegion.getType(loc);
            return mat != Material.AIR && mat != MARKER_BLOCK && mat.isSolid();
        } catch (IllegalArgumentException e) {
            return false; // Out of bounds
        }
    }

    /**
     * Any exception from the write is discarded, so callers get no signal whether the block
     * actually changed.
     */
    private void safeSetBlock(LimitedRegion region, int x, int y, int z, Material material) {
        try {
            region.setType(x, y, z, material);
        } catch (Exception e) {
        }
    }

    /**
     * When data is non-null it is written as is and material is ignored; otherwise only the
     * material is set.
     */
    private void safeSetBlock(LimitedRegion region, int x, int y, int z, Material material, BlockData data) {
         try {
             if (data != null) {
                 region.setBlockData(x, y, z, data);
             } else {
                 region.setType(x, y, z, material);
             }
         } catch (Exception e) {
         }
    }


    /**
     * The caller decides isCeiling, so no block-above check is made here. If water is placed,
     * dripstone goes directly underneath it.
     */
    private void decorateGenericCaveSurface(Location surfaceLoc, boolean isCeiling, Random random, LimitedRegion limitedRegion, WorldInfo worldInfo) {
        int x = surfaceLoc.getBlockX();
        int y = surfaceLoc.getBlockY();
        int z = surfaceLoc.getBlockZ();
        Material newMat = null;

        // Ceiling: 30% tuff. Floor: each else-if draws a new value. Where water is not possible,
        // that gives moss 0.6, clay 0.4 × 0.7 = 0.28, and unchanged 0.12.
        if (isCeiling) {
            if (random.nextDouble() < 0.3) newMat = Material.TUFF; // Add some tuff on ceilings
        } else { // Floor
            // Chance of water/moss/clay
            if (random.nextDouble() < 0.15 && canPlaceWater(x, y, z, limitedRegion, worldInfo)) newMat = Material.WATER; // Lower water chance generally
            else if (random.nextDouble() < 0.6) newMat = Material.MOSS_BLOCK;
            else if (random.nextDouble() < 0.7) newMat = Material.CLAY;
        }

        if (newMat != null) {
            safeSetBlock(limitedRegion, x, y, z, newMat);
            // If water placed, also place dripstone underneath
            if (newMat == Material.WATER) {
                 // The height check keeps this write above the world floor.
                 int belowY = y - 1;
                 if (belowY >= worldInfo.getMinHeight()) safeSetBlock(limitedRegion, x, belowY, z, Material.DRIPSTONE_BLOCK);
            }
        }
    }

     // --- Deep Dark Specific Population Methods ---

     private void decorateDeepDarkCeilingOrFloor(Location surfaceLoc, boolean isCeiling, Random random, LimitedRegion limitedRegion, WorldInfo worldInfo) {
        // Ceilings mostly become a deepslate variant or sculk. Floors mostly become sculk. No
        // block above or below is touched.
        int x = surfaceLoc.getBlockX();
        int y = surfaceLoc.getBlockY();
        int z = surfaceLoc.getBlockZ();
        Material newMat = null;

        // Ceiling odds: 70% deepslate variant (17.5% each of four), 25% sculk, 5% unchanged. The
        // variant choice is a second draw, nextInt(4).
        if (isCeiling) {
            double roll = random.nextDouble();
            if (roll < 0.7) {
                // Use a variety of deepslate variants instead of just sculk
                newMat = switch (random.nextInt(4)) {
                    case 0 -> Material.DEEPSLATE;
                    case 1 -> Material.COBBLED_DEEPSLATE;
                    case 2 -> Material.DEEPSLATE_TILES;
                    default -> Material.POLISHED_DEEPSLATE;
                };
            } else if (roll < 0.95) {
                newMat = Material.SCULK;
            }
            // Small chance (~5%) to leave original block
        } else { // Floor
            // Floor odds: 85% sculk, 13% deepslate, 2% unchanged.
            double roll = random.nextDouble();
            if (roll < 0.85) { // 85% chance sculk floor
                newMat = Material.SCULK;
            } else if (roll < 0.98) { // 13% chance deepslate
                newMat = Material.DEEPSLATE;
            }
        }

        if (newMat != null) {
            safeSetBlock(limitedRegion, x, y, z, newMat);
        }
    }

    /**
     * Each solid side wall is replaced by one sculk or deepslate block. With 40% odds per wall, a
     * sculk vein attached toward that wall is written into the marker's own position, replacing
     * the marker.
     */
    private void decorateDeepDarkWalls(Location markerLoc, Random random, LimitedRegion limitedRegion, WorldInfo worldInfo) {
        for (BlockFace face : HORIZONTAL_FACES) {
            Location wallLoc = markerLoc.clone().add(face.getModX(), 0, face.getModZ());
            if (isValidBlock(wallLoc, worldInfo) && isSolid(wallLoc, limitedRegion)) {
                 double roll = random.nextDouble();
                 Material wallMaterial;
                 // 75% sculk, 20% deepslate, 5% cobbled deepslate; only the first block of each
                 // wall is changed.
                 if (roll < 0.75) wallMaterial = Material.SCULK; // 75% sculk
                 else if (roll < 0.95) wallMaterial = Material.DEEPSLATE; // (20% deepslate)
                 else wallMaterial = Material.COBBLED_DEEPSLATE; // Remaining ~5% cobbled deepslate
                 safeSetBlock(limitedRegion, wallLoc.getBlockX(), wallLoc.getBlockY(), wallLoc.getBlockZ(), wallMaterial);

                 // Add sculk veins on walls
                 if (random.nextDouble() < 0.4) {
                     // Fresh data is built for each face with only that face set. When several
                     // walls roll a vein, the last one in N, E, S, W order is what remains at the
                     // marker.
                     BlockData sculkVeinData = Material.SCULK_VEIN.createBlockData();
                     // The pattern match both checks and casts the created data, so setFace is
                     // only called when it really is a SculkVein.
                     if (sculkVeinData instanceof SculkVein sculkVein) {
                          sculkVein.setFace(face, true);
                           // Place the sculk vein AT the marker location, facing the wall.
                          safeSetBlock(limitedRegion, markerLoc.getBlockX(), markerLoc.getBlockY(), markerLoc.getBlockZ(), Material.SCULK_VEIN, sculkVeinData);
                     }
                 }
            }
        }
    }

    // --- Cherry Grove Specific Population Methods ---

    private void decorateCherryGroveCeiling(Location ceilingLoc, Random random, LimitedRegion limitedRegion, WorldInfo worldInfo) {
        // Odds: froglight 0.15, budding amethyst 0.05, amethyst 0.20, calcite 0.25, tuff 0.25,
        // smooth basalt 0.10. nextDouble is below 1.0, so some branch always matches and the
        // ceiling is always replaced.
        int x = ceilingLoc.getBlockX();
        int y = ceilingLoc.getBlockY();
        int z = ceilingLoc.getBlockZ();
        Material newCeilingMaterial = null;

        double roll = random.nextDouble();
        if (roll < 0.15) {
            newCeilingMaterial = Material.PEARLESCENT_FROGLIGHT;
        } else if (roll < 0.20) {
            newCeilingMaterial = Material.BUDDING_AMETHYST;
        } else if (roll < 0.40) { 
            newCeilingMaterial = Material.AMETHYST_BLOCK;
        } else if (roll < 0.65) { 
            newCeilingMaterial = Material.CALCITE;
        } else if (roll < 0.90) { 
            newCeilingMaterial = Material.TUFF;
        } else if (roll < 1.05) { // Remaining 10% Smooth Basalt
            newCeilingMaterial = Material.SMOOTH_BASALT;
        }

        if (newCeilingMaterial != null) {
            safeSetBlock(limitedRegion, x, y, z, newCeilingMaterial);
            plugin.getLogger().fine(String.format("[CaveSurfacePopulator] CHERRY_GROVE: Set ceiling block at %d,%d,%d to %s", x, y, z, newCeilingMaterial.name()));
        }
    }

    /**
     * Floor odds: amethyst 0.30, budding amethyst 0.10, calcite 0.30, tuff 0.30. Every roll below
     * 1.0 is covered, so the floor is always replaced.
     */
    private void decorateCherryGroveFloor(Location floorLoc, Random random, LimitedRegion limitedRegion, WorldInfo worldInfo) {
        int x = floorLoc.getBlockX();
        int y = floorLoc.getBlockY();
        int z = floorLoc.getBlockZ();
        Material newFloorMaterial = null;

        double roll = random.nextDouble();
        if (roll < 0.30) { // 30% Amethyst Block
            newFloorMaterial = Material.AMETHYST_BLOCK;
        } else if (roll < 0.40) { // 10% Budding Amethyst
            newFloorMaterial = Material.BUDDING_AMETHYST;
        } else if (roll < 0.70) { // 30% Calcite
            newFloorMaterial = Material.CALCITE;
        } else if (roll < 1.00) { // 30% Tuff
            newFloorMaterial = Material.TUFF;
        } else if (roll < 1.15) { // Never reached, roll is always below 1.0
             newFloorMaterial = Material.SMOOTH_BASALT;
        }

        if (newFloorMaterial != null) {
            safeSetBlock(limitedRegion, x, y, z, newFloorMaterial);
            plugin.getLogger().fine(String.format("[CaveSurfacePopulator] CHERRY_GROVE: Set floor block at %d,%d,%d to %s", x, y, z, newFloorMaterial.name()));
        }
    }

    /**
     * Uses isSolidWallCherry rather than isSolid, so only the listed stone-like materials are
     * replaced. Each side gets exactly one new block: froglight 0.15, amethyst 0.25, calcite 0.30,
     * tuff 0.30.
     */
    private void decorateCherryGroveWall(Location markerLoc, Random random, LimitedRegion limitedRegion, WorldInfo worldInfo) {
        for (BlockFace wallFace : HORIZONTAL_FACES) {
            Location adjacentWallBlockLoc = markerLoc.clone().add(wallFace.getModX(), 0, wallFace.getModZ());

            if (isValidBlock(adjacentWallBlockLoc, worldInfo) && isSolidWallCherry(adjacentWallBlockLoc, limitedRegion)) {
                Material newWallMaterial = null;
                double roll = random.nextDouble();
                // Walls have a slightly different mix
                if (roll < 0.15) { // 15% Pearlescent Froglight
                    newWallMaterial = Material.PEARLESCENT_FROGLIGHT;
                } else if (roll < 0.40) { // 25% Amethyst Block 
                    newWallMaterial = Material.AMETHYST_BLOCK;
                } else if (roll < 0.70) { // 30% Calcite
                    newWallMaterial = Material.CALCITE;
                } else if (roll < 1.00) { // 30% Tuff
                    newWallMaterial = Material.TUFF;
                } else if (roll < 1.15) { // Never reached, roll is always below 1.0
                    newWallMaterial = Material.SMOOTH_BASALT;
                }

                if (newWallMaterial != null) {
                    safeSetBlock(limitedRegion, adjacentWallBlockLoc.getBlockX(), adjacentWallBlockLoc.getBlockY(), adjacentWallBlockLoc.getBlockZ(), newWallMaterial);
                     plugin.getLogger().fine(String.format("[CaveSurfacePopulator] CHERRY_GROVE: Set wall block at %d,%d,%d to %s", adjacentWallBlockLoc.getBlockX(), adjacentWallBlockLoc.getBlockY(), adjacentWallBlockLoc.getBlockZ(), newWallMaterial.name()));
                }
            }
        }
    }

    /**
     * Accepts natural stone types plus the materials the cherry decorators themselves place. A
     * block already decorated from a nearby marker can therefore be rewritten again. Anything
     * else, such as dirt or gravel, counts as not a wall.
     */
    private boolean isSolidWallCherry(Location loc, LimitedRegion limitedRegion) {
        try {
            Material mat = limitedRegion.getType(loc);
            return mat == Material.STONE || mat == Material.DEEPSLATE || mat == Material.ANDESITE ||
                   mat == Material.DIORITE || mat == Material.GRANITE || mat == Material.TUFF ||
                   mat == Material.CALCITE || mat == Material.AMETHYST_BLOCK || mat == Material.PEARLESCENT_FROGLIGHT ||
                   mat == Material.SMOOTH_BASALT;
        } catch (IllegalArgumentException e) {
            return false; // Out of bounds
        }
    }

    // --- Icy Biome Specific Population Methods ---

    private static final Material ICY_CEILING_PRIMARY = Material.BLUE_ICE;
    /**
     * Icy materials: ICE takes the place of water on floors, and blue ice is both the common fill
     * and the block set under that ice.
     */
    private static final Material ICY_FLOOR_LIQUID_REPLACEMENT = Material.ICE;
    private static final Material ICY_FLOOR_SOLID_REPLACEMENT = Material.SNOW_BLOCK;
    private static final Material ICY_FLOOR_BASE = Material.BLUE_ICE; // Common base under ice/snow
    private static final Material ICY_WALL_PRIMARY = Material.BLUE_ICE;
    private static final Material ICY_WALL_SECONDARY = Material.PACKED_ICE;
    private static final Material ICY_WALL_TERTIARY = Material.ICE;


    /**
     * Membership in these 11 biomes sends a marker to the icy decorators.
     */
    private boolean isIcyBiome(Biome biome) {
        return biome == Biome.SNOWY_PLAINS ||
               biome == Biome.ICE_SPIKES ||
               biome == Biome.SNOWY_TAIGA ||
               biome == Biome.SNOWY_BEACH ||
               biome == Biome.FROZEN_RIVER ||
               biome == Biome.FROZEN_OCEAN ||
               biome == Biome.DEEP_FROZEN_OCEAN ||
               biome == Biome.GROVE ||
               biome == Biome.SNOWY_SLOPES ||
               biome == Biome.JAGGED_PEAKS || 
               biome == Biome.FROZEN_PEAKS;
    }

    /**
     * Ceilings and floors get blue ice, packed ice, ice or snow. Like the dripstone decorator, the
     * floor case checks whether the block above is air or the marker.
     */
    private void decorateIcyCaveCeilingOrFloor(Location loc, boolean isCeiling, Random random, LimitedRegion limitedRegion, WorldInfo worldInfo, Biome biome) {
        int x = loc.getBlockX();
        int y = loc.getBlockY();
        int z = loc.getBlockZ();
        Material newMat = null;

        if (isCeiling) {
            // Ceiling: 75% blue ice, then a second draw gives 0.25 × 0.5 = 12.5% packed ice,
            // leaving 12.5% unchanged.
            if (random.nextDouble() < 0.75) { // 75% Blue Ice on ceiling
                newMat = ICY_CEILING_PRIMARY;
            } else if (random.nextDouble() < 0.5) { // Some packed ice
                newMat = Material.PACKED_ICE;
            }
        } else { // Floor
            // Determine if it's a floor (block above is air or the marker)
            boolean isActualFloor = false;
            // If the lookup throws, isActualFloor stays false and the ridge odds below apply.
            try {
                Material above = limitedRegion.getType(x, y + 1, z);
                if (above == Material.AIR || above == MARKER_BLOCK) {
                    isActualFloor = true;
                }
            } catch (Exception e) { /* Treat as not a floor if error */ }

            if (isActualFloor) {
                // Where ice is allowed: 90% ice, 6% snow, 4% blue ice. Where it is not: 60% snow,
                // 40% blue ice.
                if (random.nextDouble() < 0.90 && canPlaceWater(x, y, z, limitedRegion, worldInfo)) { 
                    newMat = ICY_FLOOR_LIQUID_REPLACEMENT; // Ice
                 } else if (random.nextDouble() < 0.60) {
                     newMat = ICY_FLOOR_SOLID_REPLACEMENT; // Snow block
                 } else {
                    newMat = ICY_FLOOR_BASE; // Blue Ice as fallback floor
                }
            } else { // It's more like a raised ridge/ceiling bit on the floor level
                // Ridge odds: 60% blue ice, 20% packed ice, 20% unchanged.
                if (random.nextDouble() < 0.6) newMat = ICY_CEILING_PRIMARY;
                else if (random.nextDouble() < 0.5) newMat = Material.PACKED_ICE;
            }
        }

        if (newMat != null) {
            safeSetBlock(limitedRegion, x, y, z, newMat);
            plugin.getLogger().fine(String.format("[CaveSurfacePopulator] ICY: Set %s block at %d,%d,%d to %s", isCeiling ? "ceiling" : "floor", x, y, z, newMat.name()));

            // If ice was placed on floor, place a base block underneath it
            if (newMat == ICY_FLOOR_LIQUID_REPLACEMENT && !isCeiling) {
                // Only a floor can receive ICE, so this puts blue ice one block under it, within
                // height limits.
                int belowY = y - 1;
                if (belowY >= worldInfo.getMinHeight()) {
                    // For simplicity, place it unconditionally
                    safeSetBlock(limitedRegion, x, belowY, z, ICY_FLOOR_BASE);
                     plugin.getLogger().fine(String.format("[CaveSurfacePopulator] ICY: Set block below ICE at %d,%d,%d to %s", x, belowY, z, ICY_FLOOR_BASE.name()));
                }
            }
        }
    }

    /**
     * For each solid side wall, rewrites a run of 1 to 2 blocks away from the marker. Unlike the
     * dripstone walls, every visited block is overwritten.
     */
    private void decorateIcyCaveWalls(Location markerLoc, Random random, LimitedRegion limitedRegion, WorldInfo worldInfo, Biome biome) {
        for (BlockFace face : HORIZONTAL_FACES) {
            Location wallLoc = markerLoc.clone().add(face.getModX(), 0, face.getModZ());
            if (isValidBlock(wallLoc, worldInfo) && isSolid(wallLoc, limitedRegion)) {
                int depth = 1 + random.nextInt(2); // 1 to 2 blocks deep for walls
                Location currentWallSolidBlock = wallLoc.clone(); // wallLoc is the first solid block next to the marker

                for (int i = 0; i < depth; i++) {
                    double roll = random.nextDouble();
                    Material newWallMaterial;
                    // 60% blue ice, 25% packed ice; the remaining 15% becomes ice only if
                    // canPlaceWallWater allows it, otherwise blue ice.
                    if (roll < 0.60) { // 60% Blue Ice
                        newWallMaterial = ICY_WALL_PRIMARY;
                    } else if (roll < 0.85) { // 25% Packed Ice
                        newWallMaterial = ICY_WALL_SECONDARY;
                    } else if (canPlaceWallWater(currentWallSolidBlock.getBlockX(), currentWallSolidBlock.getBlockY(), currentWallSolidBlock.getBlockZ(), limitedRegion)) { // 15% Ice if space allows
                        newWallMaterial = ICY_WALL_TERTIARY;
                    } else { // Fallback if no space for ice
                        newWallMaterial = ICY_WALL_PRIMARY; // Default to blue ice
                    }

                    safeSetBlock(limitedRegion, currentWallSolidBlock.getBlockX(), currentWallSolidBlock.getBlockY(), currentWallSolidBlock.getBlockZ(), newWallMaterial);
                    plugin.getLogger().fine(String.format("[CaveSurfacePopulator] ICY: Set wall block at %d,%d,%d to %s", currentWallSolidBlock.getBlockX(), currentWallSolidBlock.getBlockY(), currentWallSolidBlock.getBlockZ(), newWallMaterial.name()));

                    // Advance, then continue only into an in-range solid block; otherwise the run
                    // for this face ends.
                    currentWallSolidBlock.add(face.getModX(), 0, face.getModZ()); // Move one block further back
                    if (!isValidBlock(currentWallSolidBlock, worldInfo) || !isSolid(currentWallSolidBlock, limitedRegion)) break;
                }
            }
        }
    }
}
