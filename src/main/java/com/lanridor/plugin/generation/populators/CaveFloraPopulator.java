/*
 * Decorates cave spaces during chunk generation, treating every green stained glass block in the
 * chunk as a marker of where to decorate. populate collects all markers, reads the biome at each
 * one and runs exactly one branch: dripstone for dripstone caves and deserts, sculk for the deep
 * dark, ice for icy biomes, and vines, lichen, moss or stone for everything else. Every helper
 * treats a cell as open when it holds air or a marker, so decorations may overwrite markers. All
 * reads and writes go through the LimitedRegion handed to populate, and writes go through
 * safeSetBlock. Any marker still present after its branch runs is turned into air.
 */
package com.lanridor.plugin.generation.populators;

import com.lanridor.plugin.LanridorPlugin;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.logging.Level;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Biome;
import org.bukkit.block.BlockFace;
import org.bukkit.block.data.BlockData;
import org.bukkit.block.data.type.PointedDripstone;
import org.bukkit.generator.BlockPopulator;
import org.bukkit.generator.LimitedRegion;
import org.bukkit.generator.WorldInfo;
import org.jetbrains.annotations.NotNull;

/**
 * As a BlockPopulator, the server calls populate once per generated chunk with a LimitedRegion
 * covering that chunk and some of its surroundings.
 */
public class CaveFloraPopulator extends BlockPopulator {

    /**
     * Used only for logging and for looking up the world by name in populate.
     */
    private final LanridorPlugin plugin;

    /**
     * Glass counts as solid for Material.isSolid, so isSolid has to exclude it by name, and every
     * open-cell test accepts it alongside air.
     */
    private static final Material MARKER_BLOCK = Material.GREEN_STAINED_GLASS;
    /**
     * Rolled in populate after decorateCeiling, independently of that method's rolls, so a cell
     * can get lichen and then be overwritten by vines.
     */
    private static final double CEILING_VINE_CHANCE = 0.15;
    /**
     * Only rolled when the spore blossom was not placed, so the effective lichen chance is 0.99 ×
     * 0.10 = 0.099 when the marker cell is open.
     */
    private static final double CEILING_GLOW_LICHEN_CHANCE = 0.10;
    private static final double CEILING_SPORE_BLOSSOM_CHANCE = 0.01;
    /**
     * Moss and stone use separate rolls in decorateFloor: moss 60%, stone 0.4 × 0.6 = 24%, nothing
     * 16%.
     */
    private static final double FLOOR_MOSS_CHANCE = 0.6;
    private static final double FLOOR_STONE_CHANCE = 0.6;
    /**
     * Rolled once per qualifying wall face; with four stone walls, the chance of at least one
     * lichen is 1 − 0.85⁴ ≈ 0.478.
     */
    private static final double WALL_GLOW_LICHEN_CHANCE = 0.15;

    private static final double DEEP_DARK_CEILING_VEIN_CHANCE = 0.35;
    /**
     * These four floor chances act as consecutive bands of one roll in decorateDeepDarkFloorFlora:
     * catalyst below 0.01, shrieker below 0.03, sensor below 0.08, vein below 0.58. Only the
     * catalyst bound reads its constant; the other bounds are written there as literal running
     * sums.
     */
    private static final double DEEP_DARK_FLOOR_SCULK_SENSOR_CHANCE = 0.05;
    private static final double DEEP_DARK_FLOOR_SCULK_SHRIEKER_CHANCE = 0.02;
    private static final double DEEP_DARK_FLOOR_SCULK_CATALYST_CHANCE = 0.01;
    private static final double DEEP_DARK_FLOOR_VEIN_CHANCE = 0.50;
    /**
     * Rolled per qualifying wall face; the first success places the vein and ends the wall check.
     */
    private static final double DEEP_DARK_WALL_VEIN_CHANCE = 0.45;


    /**
     * The iteration order decides which face is tried first, and therefore which wall gets the
     * lichen or vein when several qualify.
     */
    private static final BlockFace[] HORIZONTAL_FACES = {BlockFace.NORTH, BlockFace.EAST, BlockFace.SOUTH, BlockFace.WEST};

    /**
     * Chance of a downward icicle. The upward column only gets a second roll, against half this
     * value, after this roll fails.
     */
    private static final double ICY_CEILING_ICICLE_CHANCE = 0.25;

    // For hanging ("icicle") formations, replace marker with BLUE_ICE so it's a solid base.
    private static final Material ICY_MARKER_REPLACEMENT_BLOCK = Material.BLUE_ICE;
    /**
     * Ice columns use one plain material throughout, unlike pointed dripstone, which varies its
     * thickness along the column.
     */
    private static final Material ICY_COLUMN_MATERIAL = Material.ICE;


    public CaveFloraPopulator(LanridorPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public void populate(@NotNull WorldInfo worldInfo, @NotNull Random random, int chunkX, int chunkZ, @NotNull LimitedRegion limitedRegion) {
        plugin.getLogger().fine(String.format("[CaveFloraPopulator] Running for chunk %d, %d", chunkX, chunkZ));

        // Markers come back ordered by ascending y, so a block placed for a lower marker is
        // already visible when a higher marker checks the cell beneath it.
        List<Location> markerLocations = findMarkerBlocks(worldInfo, chunkX, chunkZ, limitedRegion); 
        if (markerLocations.isEmpty()) {
            plugin.getLogger().fine(String.format("[CaveFloraPopulator] No marker blocks found in chunk %d, %d", chunkX, chunkZ));
            return;
        }
        plugin.getLogger().fine(String.format("[CaveFloraPopulator] Found %d marker blocks in chunk %d, %d", markerLocations.size(), chunkX, chunkZ));

        // The world is only checked for existence here. If the server returns none for this name,
        // the whole chunk is skipped, and its markers stay in place.
        World world = plugin.getServer().getWorld(worldInfo.getName());
        if (world == null) {
            plugin.getLogger().warning("[CaveFloraPopulator] World not found: " + worldInfo.getName());
            return;
        }

        for (Location markerLoc : markerLocations) {
            int x = markerLoc.getBlockX();
            int y = markerLoc.getBlockY();
            int z = markerLoc.getBlockZ();

            // The cells directly above and below the marker are the ceiling and floor candidates;
            // the marker cell itself receives most decorations.
            Location ceilingLoc = markerLoc.clone().add(0, 1, 0);
            Location floorLoc = markerLoc.clone().add(0, -1, 0);
            Location wallCheckLocBase = markerLoc;

            // PLAINS is the fallback because it matches none of the special branches, so it leads
            // to the default decorations. Markers come from the height-bounded scan, so the height
            // check normally passes.
            Biome currentBiome = Biome.PLAINS;
            if (isValidBlock(markerLoc, worldInfo)) {
                currentBiome = limitedRegion.getBiome(x, y, z);
            }

            // Desert shares this branch, but only dripstone caves can get dripleaf. Both biomes
            // can get dripstone blocks and pointed dripstone.
            if (currentBiome == Biome.DRIPSTONE_CAVES || currentBiome == Biome.DESERT) {
                boolean placedDripstoneBlockAtMarker = false;
                // Any horizontal water or lava neighbour turns the marker into a dripstone block
                // and skips all other dripstone decoration for it. The block is no longer glass,
                // so the final cleanup leaves it.
                for (BlockFace face : HORIZONTAL_FACES) {
                    Location adj = markerLoc.clone().add(face.getModX(), 0, face.getModZ());
                    if (isValidBlock(adj, worldInfo) && (limitedRegion.getType(adj) == Material.WATER || limitedRegion.getType(adj) == Material.LAVA)) {
                        safeSetBlock(limitedRegion, x, y, z, Material.DRIPSTONE_BLOCK, null);
                        placedDripstoneBlockAtMarker = true;
                        break;
                    }
                }

                if (!placedDripstoneBlockAtMarker) {
                    if (currentBiome == Biome.DRIPSTONE_CAVES) {
                        // The same cell as floorLoc, the block directly under the marker.
                        Location potentialFloorBlockLoc = markerLoc.clone().add(0, -1, 0);
                        if (isValidBlock(potentialFloorBlockLoc, worldInfo)) {
                            Material floorMaterial = limitedRegion.getType(potentialFloorBlockLoc);
                            Material materialAtMarker = limitedRegion.getType(markerLoc);

                            // The conditions short-circuit, so the 2% roll is only drawn when the
                            // floor is solid and the marker cell is open.
                            if (floorMaterial.isSolid() && floorMaterial != Material.WATER && floorMaterial != Material.LAVA &&
                                (materialAtMarker.isAir() || materialAtMarker == MARKER_BLOCK) &&
                                random.nextDouble() < 0.02) {

                                // Within that 2%, 20% tries a big dripleaf (0.4% overall) and the
                                // rest place a small dripleaf (1.6% overall). The big dripleaf
                                // also needs an open cell above, or nothing is placed.
                                if (random.nextDouble() < 0.20) {
                                    Location oneBlockAboveMarker = markerLoc.clone().add(0, 1, 0);
                                    if (isValidBlock(oneBlockAboveMarker, worldInfo)) {
                                        Material matOneAboveMarker = limitedRegion.getType(oneBlockAboveMarker);
                                        if (matOneAboveMarker.isAir() || matOneAboveMarker == MARKER_BLOCK) {
                                            safeSetBlock(limitedRegion, x, y, z, Material.BIG_DRIPLEAF, Material.BIG_DRIPLEAF.createBlockData());
                                            plugin.getLogger().fine(String.format("[CaveFloraPopulator] Placed BIG_DRIPLEAF at %d,%d,%d in Dripstone Cave", x, y, z));
                                        }
                                    }
                                } else {
                                    safeSetBlock(limitedRegion, x, y, z, Material.SMALL_DRIPLEAF, Material.SMALL_DRIPLEAF.createBlockData());
                                    plugin.getLogger().fine(String.format("[CaveFloraPopulator] Placed SMALL_DRIPLEAF at %d,%d,%d in Dripstone Cave", x, y, z));
                                }
                            }
                        }
                    }

                    // Length 1 to 4, drawn for every marker reaching this point, including desert
                    // markers and ones that just got a dripleaf.
                    int maxLength = 1 + random.nextInt(4);
                    // A coin flip picks hanging or standing. Only the chosen direction is tried,
                    // so a marker with dripstone both above and below still gets at most one
                    // column.
                    if (random.nextDouble() < 0.5) {
                        Location above = markerLoc.clone().add(0, 1, 0);
                        if (isValidBlock(above, worldInfo) && limitedRegion.getType(above) == Material.DRIPSTONE_BLOCK) {
                            Material hereMat = limitedRegion.getType(markerLoc);
                            // A dripleaf placed just above leaves this cell non-open, so a marker
                            // never gets both a dripleaf and a column.
                            if (hereMat.isAir() || hereMat == MARKER_BLOCK) {
                                placePointedDripstoneColumn(markerLoc, BlockFace.DOWN, maxLength, random, limitedRegion, worldInfo);
                            }
                        }
                    } else {
                        Location below = markerLoc.clone().add(0, -1, 0);
                        // Because markers run in ascending y, a dripstone block placed for the
                        // marker directly below during this pass already counts as a floor here.
                        if (isValidBlock(below, worldInfo) && limitedRegion.getType(below) == Material.DRIPSTONE_BLOCK) {
                            Material hereMat = limitedRegion.getType(markerLoc);
                            if (hereMat.isAir() || hereMat == MARKER_BLOCK) {
                                placePointedDripstoneColumn(markerLoc, BlockFace.UP, maxLength, random, limitedRegion, worldInfo);
                            }
                        }
                    }
                }
            } else if (currentBiome == Biome.DEEP_DARK) {
                // Ceiling, floor and wall are tried in that order, and each helper first re-checks
                // that the marker cell is still open. The first helper to place something
                // therefore blocks the later ones.
                plugin.getLogger().fine(String.format("[CaveFloraPopulator] Applying DEEP_DARK specific decorations at %d,%d,%d", x,y,z));
                if (isValidBlock(ceilingLoc, worldInfo) && isSolid(ceilingLoc, limitedRegion)) {
                    // The vein is placed in the marker cell, attached upward, not in the ceiling
                    // block.
                    decorateDeepDarkCeilingFlora(ceilingLoc, markerLoc, random, limitedRegion, worldInfo);
                }
                if (isValidBlock(floorLoc, worldInfo) && isSolid(floorLoc, limitedRegion)) {
                    decorateDeepDarkFloorFlora(floorLoc, markerLoc, random, limitedRegion, worldInfo);
                }
                decorateDeepDarkWallFlora(wallCheckLocBase, random, limitedRegion, worldInfo);
            } else if (isIcyBiome(currentBiome)) {
                plugin.getLogger().fine(String.format("[CaveFloraPopulator] Applying ICY BIOME specific flora at %d,%d,%d for biome %s", x,y,z, currentBiome.name()));
                
                // An ICE or PACKED_ICE neighbour turns the marker into BLUE_ICE, and no column is
                // grown for this marker.
                boolean placedBlueIceAtMarker = false;
                for (BlockFace face : HORIZONTAL_FACES) {
                    Location adj = markerLoc.clone().add(face.getModX(), 0, face.getModZ());
                    if (isValidBlock(adj, worldInfo)) {
                        Material adjMat = limitedRegion.getType(adj);
                        if (adjMat == Material.ICE || adjMat == Material.PACKED_ICE) {
                            safeSetBlock(limitedRegion, x, y, z, ICY_MARKER_REPLACEMENT_BLOCK, null);
                            placedBlueIceAtMarker = true;
                            plugin.getLogger().fine(String.format("[CaveFloraPopulator] ICY: Replaced marker at %d,%d,%d with %s due to adjacent %s", x, y, z, ICY_MARKER_REPLACEMENT_BLOCK.name(), adjMat.name()));
                            break;
                        }
                    }
                }

                if (!placedBlueIceAtMarker) { 
                    // Column length 1 to 4, drawn before the direction rolls.
                    int maxLength = 1 + random.nextInt(4); 

                    // Downward has a 25% chance. Upward is reached only after that roll fails, and
                    // then succeeds with 12.5%, for 0.75 × 0.125 = 9.375% overall.
                    if (random.nextDouble() < ICY_CEILING_ICICLE_CHANCE) { 
                        Location above = markerLoc.clone().add(0, 1, 0);
                        if (isValidBlock(above, worldInfo)) {
                            // Case 1: Ceiling is BLUE_ICE (replaced marker)
                            if (limitedRegion.getType(above) == ICY_MARKER_REPLACEMENT_BLOCK) {
                                // The column starts in the marker cell and grows down, so it needs
                                // that cell open.
                                Material hereMat = limitedRegion.getType(markerLoc);
                                if (hereMat.isAir() || hereMat == MARKER_BLOCK) {
                                    placeIceColumn(markerLoc, BlockFace.DOWN, maxLength, random, limitedRegion, worldInfo);
                                    plugin.getLogger().fine(String.format("[CaveFloraPopulator] ICY: Placed icicle (DOWN) at %d,%d,%d", x,y,z));
                                }
                            // Case 2: Ceiling is natural PACKED_ICE 
                            } else if (limitedRegion.getType(above) == Material.PACKED_ICE) {
                                Material hereMat = limitedRegion.getType(markerLoc);
                                if (hereMat.isAir() || hereMat == MARKER_BLOCK) {
                                    placeIceColumn(markerLoc, BlockFace.DOWN, maxLength, random, limitedRegion, worldInfo);
                                    plugin.getLogger().fine(String.format("[CaveFloraPopulator] ICY: Placed icicle (DOWN) from PACKED_ICE at %d,%d,%d", x,y,z));
                                }
                            }
                        }
                    } 
                    else if (random.nextDouble() < (ICY_CEILING_ICICLE_CHANCE * 0.5)) { 
                        Location below = markerLoc.clone().add(0, -1, 0);
                        // Upward columns stand on BLUE_ICE or SNOW_BLOCK. Since markers are
                        // processed bottom-up, BLUE_ICE made from the marker directly below counts
                        // as a base.
                        if (isValidBlock(below, worldInfo)) {
                            // Case 1: Floor is BLUE_ICE (replaced marker)
                            if (limitedRegion.getType(below) == ICY_MARKER_REPLACEMENT_BLOCK) {
                                Material hereMat = limitedRegion.getType(markerLoc);
                                if (hereMat.isAir() || hereMat == MARKER_BLOCK) {
                                    placeIceColumn(markerLoc, BlockFace.UP, maxLength, random, limitedRegion, worldInfo);
                                    plugin.getLogger().fine(String.format("[CaveFloraPopulator] ICY: Placed icicle (UP) at %d,%d,%d", x,y,z));
                                }
                            // Case 2: Floor is natural SNOW_BLOCK
                            } else if (limitedRegion.getType(below) == Material.SNOW_BLOCK) {
                                 Material hereMat = limitedRegion.getType(markerLoc);
                                if (hereMat.isAir() || hereMat == MARKER_BLOCK) {
                                    placeIceColumn(markerLoc, BlockFace.UP, maxLength, random, limitedRegion, worldInfo);
                                    plugin.getLogger().fine(String.format("[CaveFloraPopulator] ICY: Placed icicle (UP) from SNOW_BLOCK at %d,%d,%d", x,y,z));
                                }
                            }
                        }
                    }

                }
            } else { 
                // Reached for every biome not handled above, including the PLAINS fallback.
                plugin.getLogger().fine(String.format("[CaveFloraPopulator] Applying default decorations for biome %s at %d,%d,%d", currentBiome.name(), x,y,z));
                if (isValidBlock(ceilingLoc, worldInfo) && isSolid(ceilingLoc, limitedRegion)) {
                    // decorateCeiling writes into the marker cell below the solid ceiling, not
                    // into the ceiling block.
                    decorateCeiling(ceilingLoc, random, limitedRegion, worldInfo);
                    // The vine roll is independent of decorateCeiling's outcome. Vines start in
                    // the same marker cell and may replace a spore blossom or lichen placed there.
                    if (random.nextDouble() < CEILING_VINE_CHANCE) {
                        placeCaveVines(ceilingLoc, random, limitedRegion, worldInfo);
                    }
                }
                if (isValidBlock(floorLoc, worldInfo) && isSolid(floorLoc, limitedRegion)) {
                    decorateFloor(floorLoc, random, limitedRegion);
                }
                // Walls are checked even without a solid ceiling or floor. decorateWall returns
                // early if an earlier step already filled the marker cell.
                decorateWall(wallCheckLocBase, random, limitedRegion, worldInfo);
            }

            // Only markers still made of glass are cleared. Markers overwritten by decorations, or
            // by columns and vines grown from other markers, are left as they are.
            if (limitedRegion.getType(x, y, z) == MARKER_BLOCK) {
                safeSetBlock(limitedRegion, x, y, z, Material.AIR, null);
                plugin.getLogger().fine(String.format("[CaveFloraPopulator] Final cleanup: replaced leftover marker at %d,%d,%d with AIR.", x, y, z));
            }
        }
    }

    /**
     * Scans the chunk's full 16×16 column from minimum height up to, but not including, maximum
     * height. The loop order puts y outermost, so results are sorted by ascending y.
     */
    private List<Location> findMarkerBlocks(WorldInfo worldInfo, int chunkX, int chunkZ, LimitedRegion limitedRegion) {
        List<Location> locations = new ArrayList<>();
        int minX = chunkX * 16;
        int minZ = chunkZ * 16;
        // Chunk coordinates × 16 give the first block; for example, chunk −1 covers x from −16 to
        // −1.
        int maxX = minX + 15;
        int maxZ = minZ + 15;
        int minY = worldInfo.getMinHeight();
        int maxY = worldInfo.getMaxHeight();

        for (int y = minY; y < maxY; y++) {
            for (int x = minX; x <= maxX; x++) {
                for (int z = minZ; z <= maxZ; z++) {
                    // LimitedRegion rejects coordinates outside its area with
                    // IllegalArgumentException; such cells are skipped.
                    try {
                        if (limitedRegion.getType(x, y, z) == MARKER_BLOCK) {
                            // The Location has no world; only its coordinates are used by later
                            // region calls.
                            locations.add(new Location(null, x, y, z));
                        }
                    } catch (IllegalArgumentException e) {
                    }
                }
            }
        }
        return locations;
    }

    /**
     * Takes the solid ceiling block, but both decorations go into the cell below it, which is the
     * marker cell when called from populate.
     */
    private void decorateCeiling(Location ceilingLoc, Random random, LimitedRegion limitedRegion, WorldInfo worldInfo) {
        int cx = ceilingLoc.getBlockX();
        int cy = ceilingLoc.getBlockY(); 
        int cz = ceilingLoc.getBlockZ();

        Location markerLocForCheck = ceilingLoc.clone().add(0, -1, 0);

        // Check for Spore Blossom
        double sporeRoll = random.nextDouble();
        // The cell is read before its height is validated; the validity check only affects whether
        // placement is allowed.
        Material matAtMarkerLocSpore = limitedRegion.getType(markerLocForCheck.getBlockX(), markerLocForCheck.getBlockY(), markerLocForCheck.getBlockZ());
        boolean sporeCheckPassed = isValidBlock(markerLocForCheck, worldInfo) && (matAtMarkerLocSpore.isAir() || matAtMarkerLocSpore == MARKER_BLOCK); 

        if (sporeRoll < CEILING_SPORE_BLOSSOM_CHANCE && sporeCheckPassed) {
            safeSetBlock(limitedRegion, markerLocForCheck.getBlockX(), markerLocForCheck.getBlockY(), markerLocForCheck.getBlockZ(), Material.SPORE_BLOSSOM, null);
            // Returning here keeps the lichen roll from overwriting a spore blossom.
            return; 
        }

        // Check for Glow Lichen
        double lichenRoll = random.nextDouble();
        // Read again after the spore step, although that step changes nothing when it does not
        // return.
        Material matAtMarkerLocLichen = limitedRegion.getType(markerLocForCheck.getBlockX(), markerLocForCheck.getBlockY(), markerLocForCheck.getBlockZ());
        boolean lichenCheckPassed = isValidBlock(markerLocForCheck, worldInfo) && (matAtMarkerLocLichen.isAir() || matAtMarkerLocLichen == MARKER_BLOCK);

        if (lichenRoll < CEILING_GLOW_LICHEN_CHANCE && lichenCheckPassed) {
            BlockData lichenData = Material.GLOW_LICHEN.createBlockData();
            // The lichen is attached by its UP face, so it clings to the ceiling above.
            if (lichenData instanceof org.bukkit.block.data.type.GlowLichen) {
                ((org.bukkit.block.data.type.GlowLichen) lichenData).setFace(BlockFace.UP, true);
                safeSetBlock(limitedRegion, markerLocForCheck.getBlockX(), markerLocForCheck.getBlockY(), markerLocForCheck.getBlockZ(), Material.GLOW_LICHEN, lichenData);
            }
        }
    }

    /**
     * Hangs a strand downward from the cell under the ceiling. For example, ceiling y=40 with
     * length 3 fills y=39, 38 and 37, stopping early at the height limit or at a solid non-marker
     * block.
     */
    private void placeCaveVines(Location ceilingLoc, Random random, LimitedRegion limitedRegion, WorldInfo worldInfo) {
        int x = ceilingLoc.getBlockX();
        int startY = ceilingLoc.getBlockY(); 
        int z = ceilingLoc.getBlockZ();

        // Length 1 to 5.
        int vineLength = 1 + random.nextInt(5); 

        for (int i = 0; i < vineLength; i++) {
            int currentY = startY - 1 - i;
            Location vineLoc = new Location(null, x, currentY, z); 
            
            if (!isValidBlock(vineLoc, worldInfo)) { 
                break; 
            }

            Material currentMat = limitedRegion.getType(x, currentY, z);

            // Markers below are overwritten, so a strand can run through other markers and they
            // will not be cleaned up or decorated as glass.
            if (currentMat.isSolid() && currentMat != MARKER_BLOCK) {
                break; 
            }

            // Only the planned last segment may become a berry-bearing CAVE_VINES head. If the
            // loop stops early, every placed segment is CAVE_VINES_PLANT.
            Material vineMaterial = (i == vineLength - 1 && random.nextBoolean()) ? Material.CAVE_VINES : Material.CAVE_VINES_PLANT;
            BlockData vineData = vineMaterial.createBlockData();
            // Berries are set only when the head material was chosen.
            if (vineData instanceof org.bukkit.block.data.type.CaveVinesPlant && vineMaterial == Material.CAVE_VINES) {
                ((org.bukkit.block.data.type.CaveVinesPlant) vineData).setBerries(true);
            }
            safeSetBlock(limitedRegion, x, currentY, z, vineMaterial, vineData);
        }
    }

    private void decorateFloor(Location floorLoc, Random random, LimitedRegion limitedRegion) {
        // The marker position is the open cell directly above the floor, and both floor
        // decorations are placed there.
        Location markerLocForCheck = floorLoc.clone().add(0, 1, 0);
        Material matAtMarkerLoc = limitedRegion.getType(markerLocForCheck);
        // A filled cell is left as is; if it is still a marker, populate's cleanup clears it.
        if (!matAtMarkerLoc.isAir() && matAtMarkerLoc != MARKER_BLOCK) return;

        if (random.nextDouble() < FLOOR_MOSS_CHANCE) {
            safeSetBlock(limitedRegion, markerLocForCheck.getBlockX(), markerLocForCheck.getBlockY(), markerLocForCheck.getBlockZ(), Material.MOSS_CARPET, null);
        } else if (random.nextDouble() < FLOOR_STONE_CHANCE) {
            safeSetBlock(limitedRegion, markerLocForCheck.getBlockX(), markerLocForCheck.getBlockY(), markerLocForCheck.getBlockZ(), Material.STONE, null);
        }
    }

    private void decorateWall(Location markerLoc, Random random, LimitedRegion limitedRegion, WorldInfo worldInfo) {
        int x = markerLoc.getBlockX(); 
        int y = markerLoc.getBlockY();
        int z = markerLoc.getBlockZ();

        // Only the marker cell's height is validated; the neighbours are checked inside the loop.
        if (!isValidBlock(markerLoc, worldInfo)) return;
        Material markerMat = limitedRegion.getType(markerLoc);
        if (!markerMat.isAir() && markerMat != MARKER_BLOCK) { 
            return; 
        }

        // Each stone-like face gets its own 15% roll, in HORIZONTAL_FACES order. The first success
        // places lichen attached to that face and stops.
        for (BlockFace wallFace : HORIZONTAL_FACES) {
            Location adjacentWallLoc = markerLoc.clone().add(wallFace.getModX(), 0, wallFace.getModZ());
            if (isValidBlock(adjacentWallLoc, worldInfo) && isSolidWallDefault(adjacentWallLoc, limitedRegion)) { 
                if (random.nextDouble() < WALL_GLOW_LICHEN_CHANCE) {
                    BlockData lichenData = Material.GLOW_LICHEN.createBlockData();
                    if (lichenData instanceof org.bukkit.block.data.type.GlowLichen) {
                        ((org.bukkit.block.data.type.GlowLichen) lichenData).setFace(wallFace, true);
                        safeSetBlock(limitedRegion, x, y, z, Material.GLOW_LICHEN, lichenData);
                        return; 
                    }
                }
            }
        }
    }
    
    /**
     * Checks height only, from minimum inclusive to maximum exclusive. Horizontal bounds are left
     * to the LimitedRegion calls and their exception handling.
     */
    private boolean isValidBlock(Location loc, WorldInfo worldInfo) {
        int y = loc.getBlockY();
        return y >= worldInfo.getMinHeight() && y < worldInfo.getMaxHeight();
    }

    /**
     * Cells outside the region count as not solid, so no decoration is attached to them.
     */
    private boolean isSolid(Location loc, LimitedRegion limitedRegion) {
        try {
            Material mat = limitedRegion.getType(loc);
            return mat != Material.AIR && mat != MARKER_BLOCK && mat.isSolid();
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    /**
     * Only these five stone types count as walls for glow lichen; any other solid block is
     * ignored.
     */
    private boolean isSolidWallDefault(Location loc, LimitedRegion limitedRegion) {
        try {
            Material mat = limitedRegion.getType(loc);
            return mat == Material.STONE || mat == Material.DEEPSLATE ||
                   mat == Material.ANDESITE || mat == Material.DIORITE || mat == Material.GRANITE;
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    /**
     * When data is given it decides the block, and material is then used only in the log message.
     */
    private void safeSetBlock(LimitedRegion region, int x, int y, int z, Material material, BlockData data) {
        try {
            // Prefer explicit block data when given, otherwise set the plain material.
            if (data != null) {
                region.setBlockData(x, y, z, data); 
            } else {
                region.setType(x, y, z, material); 
            }
        } catch (IllegalArgumentException e) {
        } catch (Exception e) {
             plugin.getLogger().log(Level.WARNING, "Unexpected error setting block at " + x + "," + y + "," + z + " to " + material, e);
        }
    }

    /**
     * Two passes: the first measures how many open cells (air or marker) lie in the direction, up
     * to maxLength. The second places them, because each piece's thickness depends on the final
     * length. Length 1 gives TIP, 2 gives BASE then TIP, and 3 gives BASE, MIDDLE, TIP.
     */
    private void placePointedDripstoneColumn(Location start, BlockFace direction, int maxLength, Random random, LimitedRegion limitedRegion, WorldInfo worldInfo) {
        Location current = start.clone();
        int actualLength = 0;

        // The measurement stops at the height limit or at the first cell that is not open, so the
        // column never replaces existing blocks other than markers.
        for (int i = 0; i < maxLength; i++) {
            if (!isValidBlock(current, worldInfo)) break;
            Material mat = limitedRegion.getType(current);
            if (!mat.isAir() && mat != MARKER_BLOCK) break;
            actualLength++;
            current.add(direction.getModX(), direction.getModY(), direction.getModZ());
        }

        // The callers check the start cell is open first, so they always get at least length 1.
        if (actualLength == 0) return;
        current = start.clone(); 

        // A length of 4 yields BASE, MIDDLE, MIDDLE, TIP; every piece between the first and last
        // is MIDDLE.
        for (int i = 0; i < actualLength; i++) {
            PointedDripstone.Thickness thickness;
            if (actualLength == 1) thickness = PointedDripstone.Thickness.TIP;
            else if (i == 0) thickness = PointedDripstone.Thickness.BASE;
            else if (i == actualLength - 1) thickness = PointedDripstone.Thickness.TIP;
            else thickness = PointedDripstone.Thickness.MIDDLE;

            placePointedDripstone(current, direction, thickness, limitedRegion);
            current.add(direction.getModX(), direction.getModY(), direction.getModZ());
        }
    }

    /**
     * The vertical direction is the growth direction: DOWN makes hanging pieces, UP makes standing
     * ones.
     */
    private void placePointedDripstone(Location loc, BlockFace direction, PointedDripstone.Thickness thickness, LimitedRegion limitedRegion) {
        BlockData data = Material.POINTED_DRIPSTONE.createBlockData();
        if (data instanceof PointedDripstone) {
            ((PointedDripstone) data).setVerticalDirection(direction);
            ((PointedDripstone) data).setThickness(thickness);
            safeSetBlock(limitedRegion, loc.getBlockX(), loc.getBlockY(), loc.getBlockZ(), Material.POINTED_DRIPSTONE, data);
        }
    }

    // --- Deep Dark Decoration Methods ---

    private void decorateDeepDarkCeilingFlora(Location ceilingSolidLoc, Location airBelowCeilingLoc, Random random, LimitedRegion limitedRegion, WorldInfo worldInfo) {
        // The vein goes into the open cell below the ceiling, attached by its UP face.
        int x = airBelowCeilingLoc.getBlockX();
        int y = airBelowCeilingLoc.getBlockY();
        int z = airBelowCeilingLoc.getBlockZ();

        if (random.nextDouble() < DEEP_DARK_CEILING_VEIN_CHANCE) {
            Material matAtAir = limitedRegion.getType(x, y, z);
            if (matAtAir.isAir() || matAtAir == MARKER_BLOCK) {
                BlockData sculkVeinData = Material.SCULK_VEIN.createBlockData();
                if (sculkVeinData instanceof org.bukkit.block.data.type.SculkVein) {
                    ((org.bukkit.block.data.type.SculkVein) sculkVeinData).setFace(BlockFace.UP, true);
                    safeSetBlock(limitedRegion, x, y, z, Material.SCULK_VEIN, sculkVeinData);
                    plugin.getLogger().fine(String.format("[CaveFloraPopulator] DEEP_DARK: Placed CEILING SCULK_VEIN at %d,%d,%d", x,y,z));
                }
            }
        }
    }

    /**
     * Places at most one sculk block in the open cell above the floor, chosen from one roll split
     * into bands.
     */
    private void decorateDeepDarkFloorFlora(Location floorSolidLoc, Location airAboveFloorLoc, Random random, LimitedRegion limitedRegion, WorldInfo worldInfo) {
        int x = airAboveFloorLoc.getBlockX();
        int y = airAboveFloorLoc.getBlockY(); 
        int z = airAboveFloorLoc.getBlockZ();

        Material matAtAir = limitedRegion.getType(x, y, z);
        // Returns without rolling if the cell is already filled.
        if (!matAtAir.isAir() && matAtAir != MARKER_BLOCK) return; 

        double roll = random.nextDouble();

        // Cumulative thresholds: catalyst, shrieker, sensor, then floor vein
        if (roll < DEEP_DARK_FLOOR_SCULK_CATALYST_CHANCE) {
            // Roll below 0.01 places a catalyst (1%).
            safeSetBlock(limitedRegion, x, y, z, Material.SCULK_CATALYST, null); 
            plugin.getLogger().fine(String.format("[CaveFloraPopulator] DEEP_DARK: Placed SCULK_CATALYST at %d,%d,%d", x,y,z));
        } else if (roll < 0.03) {
            // Roll from 0.01 up to 0.03 places a shrieker (2%), with a 50/50 chance of being able
            // to summon, and starts it not shrieking.
            BlockData shriekerData = Material.SCULK_SHRIEKER.createBlockData();
            if (shriekerData instanceof org.bukkit.block.data.type.SculkShrieker) {
                ((org.bukkit.block.data.type.SculkShrieker) shriekerData).setCanSummon(random.nextBoolean());
                ((org.bukkit.block.data.type.SculkShrieker) shriekerData).setShrieking(false);
                safeSetBlock(limitedRegion, x, y, z, Material.SCULK_SHRIEKER, shriekerData); 
                plugin.getLogger().fine(String.format("[CaveFloraPopulator] DEEP_DARK: Placed SCULK_SHRIEKER at %d,%d,%d", x,y,z));
            }
        } else if (roll < 0.08) {
            // Roll from 0.03 up to 0.08 places a sensor with default block data (5%).
            BlockData sensorData = Material.SCULK_SENSOR.createBlockData();
            safeSetBlock(limitedRegion, x, y, z, Material.SCULK_SENSOR, sensorData); 
            plugin.getLogger().fine(String.format("[CaveFloraPopulator] DEEP_DARK: Placed SCULK_SENSOR at %d,%d,%d", x,y,z));
        } else if (roll < 0.58) {
            // Roll from 0.08 up to 0.58 places a floor vein attached by its DOWN face (50%); at or
            // above 0.58 nothing is placed.
            matAtAir = limitedRegion.getType(x, y, z);
            if (matAtAir.isAir() || matAtAir == MARKER_BLOCK) {
                BlockData sculkVeinData = Material.SCULK_VEIN.createBlockData();
                if (sculkVeinData instanceof org.bukkit.block.data.type.SculkVein) {
                    ((org.bukkit.block.data.type.SculkVein) sculkVeinData).setFace(BlockFace.DOWN, true);
                    safeSetBlock(limitedRegion, x, y, z, Material.SCULK_VEIN, sculkVeinData);
                    plugin.getLogger().fine(String.format("[CaveFloraPopulator] DEEP_DARK: Placed FLOOR SCULK_VEIN at %d,%d,%d", x,y,z));
                }
            }
        }
    }

    /**
     * Tries each horizontal face whose neighbour is a deep-dark wall material. Each such face gets
     * a 45% roll, and the first success places a vein attached to that face.
     */
    private void decorateDeepDarkWallFlora(Location markerLoc, Random random, LimitedRegion limitedRegion, WorldInfo worldInfo) {
        int x = markerLoc.getBlockX();
        int y = markerLoc.getBlockY();
        int z = markerLoc.getBlockZ();

        Material matAtMarker = limitedRegion.getType(x, y, z);
        if (!matAtMarker.isAir() && matAtMarker != MARKER_BLOCK) return; 

        for (BlockFace wallFaceEnum : HORIZONTAL_FACES) {
            Location adjacentWallLoc = markerLoc.clone().add(wallFaceEnum.getModX(), 0, wallFaceEnum.getModZ());
            if (isValidBlock(adjacentWallLoc, worldInfo) && isSolidWallDeepDark(adjacentWallLoc, limitedRegion)) { 
                if (random.nextDouble() < DEEP_DARK_WALL_VEIN_CHANCE) {
                    // The marker cell is checked again before placing.
                    matAtMarker = limitedRegion.getType(x, y, z);
                    if (matAtMarker.isAir() || matAtMarker == MARKER_BLOCK) {
                        BlockData sculkVeinData = Material.SCULK_VEIN.createBlockData();
                        if (sculkVeinData instanceof org.bukkit.block.data.type.SculkVein) {
                            ((org.bukkit.block.data.type.SculkVein) sculkVeinData).setFace(wallFaceEnum, true);
                            safeSetBlock(limitedRegion, x, y, z, Material.SCULK_VEIN, sculkVeinData); 
                            plugin.getLogger().fine(String.format("[CaveFloraPopulator] DEEP_DARK: Placed WALL SCULK_VEIN at %d,%d,%d attached to %s face", x,y,z, wallFaceEnum.name()));
                            return; 
                        }
                    }
                }
            }
        }
    }

    /**
     * Plain STONE counts here too, so deep-dark walls include stone as well as deepslate and
     * sculk.
     */
    private boolean isSolidWallDeepDark(Location loc, LimitedRegion limitedRegion) {
        try {
            Material mat = limitedRegion.getType(loc);
            return mat == Material.DEEPSLATE || mat == Material.COBBLED_DEEPSLATE || mat == Material.SCULK || mat == Material.STONE;
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    /**
     * Eleven biomes count as icy; any other biome falls through to the default decorations.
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
     * Uses the same two-pass pattern as placePointedDripstoneColumn: first measure the open cells
     * up to maxLength, then fill exactly that many with plain ICE. Markers along the way are
     * overwritten.
     */
    private void placeIceColumn(Location start, BlockFace direction, int maxLength, Random random, LimitedRegion limitedRegion, WorldInfo worldInfo) {
        Location current = start.clone();
        int actualLength = 0;

        for (int i = 0; i < maxLength; i++) {
            if (!isValidBlock(current, worldInfo)) break;
            Material mat = limitedRegion.getType(current);
            if (!mat.isAir() && mat != MARKER_BLOCK) break; 
            actualLength++;
            current.add(direction.getModX(), direction.getModY(), direction.getModZ());
        }

        if (actualLength == 0) return;

        current = start.clone(); 
        for (int i = 0; i < actualLength; i++) {
            safeSetBlock(limitedRegion, current.getBlockX(), current.getBlockY(), current.getBlockZ(), ICY_COLUMN_MATERIAL, null);
            plugin.getLogger().fine(String.format("[CaveFloraPopulator] ICY: Placed %s in icicle at %d,%d,%d", ICY_COLUMN_MATERIAL.name(), current.getBlockX(), current.getBlockY(), current.getBlockZ()));
            current.add(direction.getModX(), direction.getModY(), direction.getModZ());
        }
    }
}
