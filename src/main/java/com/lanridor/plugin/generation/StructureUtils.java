/*
 * Holds village-generation constants and a terrain flatness check. calculateHeightVariation
 * samples the world-generation surface heightmap only at the centre column and on the perimeter of
 * a square around it. It keeps the heights whose top block is in SURFACE_MATERIALS and returns the
 * highest minus the lowest of them, or -1 when none qualify. It logs each sample and, when a
 * sender is given, messages each accepted surface.
 */
package com.lanridor.plugin.generation;

import java.util.EnumSet;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.HeightMap;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.World;
import org.bukkit.block.Biome;
import org.bukkit.command.CommandSender;

public class StructureUtils {

    public static final double VILLAGE_SPAWN_CHANCE = 1;

    public static final int LOAD_RADIUS = 8;
    public static final int MIN_VILLAGE_DISTANCE_BLOCKS = 500;

    /**
     * 500 / 16 is 31.25, which squared is 976.5625 and rounds up to 977; this lets it be compared
     * with squared chunk distances without a square root.
     */
    public static final int MIN_VILLAGE_DISTANCE_CHUNKS_SQ = (int) Math.ceil(Math.pow(MIN_VILLAGE_DISTANCE_BLOCKS / 16.0, 2));

    public static final int MAX_ACCEPTABLE_HEIGHT_VARIATION = 10;

    /**
     * EnumSet gives fast contains lookups for the per-column material check below.
     */
    public static final Set<Material> SURFACE_MATERIALS = EnumSet.of(
            Material.GRASS_BLOCK, Material.DIRT, Material.SAND, Material.COARSE_DIRT, Material.DIRT_PATH,
            Material.GRAVEL, Material.STONE, Material.COBBLESTONE, Material.SANDSTONE
    );

    /**
     * Map.of is immutable, and biomes not listed have no entry, so get returns null for them.
     */
    public static final Map<Biome, NamespacedKey> VILLAGE_STRUCTURE_MAP = Map.of(
            Biome.PLAINS, NamespacedKey.minecraft("village_plains"),
            Biome.SAVANNA, NamespacedKey.minecraft("village_savanna"),
            Biome.TAIGA, NamespacedKey.minecraft("village_taiga"),
            Biome.SNOWY_PLAINS, NamespacedKey.minecraft("village_snowy"),
            Biome.DESERT, NamespacedKey.minecraft("village_desert")

    );


    /**
     * The radius is in chunks and is turned into blocks, e.g. 1 chunk gives a 33 by 33 square
     * whose 128 perimeter columns plus the centre make 129 heightmap reads; a radius of 0 reads
     * one column once.
     */
    public static int calculateHeightVariation(World world, int centerX, int centerZ, int radiusChunks, Logger logger, CommandSender sender) {
        int radiusBlocks = radiusChunks * 16;
        int minX = centerX - radiusBlocks;
        int maxX = centerX + radiusBlocks;
        int minZ = centerZ - radiusBlocks;
        int maxZ = centerZ + radiusBlocks;

        int worldMaxY = world.getMaxHeight();
        int worldMinY = world.getMinHeight();

        int minSurfaceY = Integer.MAX_VALUE;
        int maxSurfaceY = Integer.MIN_VALUE;
        boolean surfaceFound = false;
        int blocksChecked = 0;

        logger.finest(String.format("Starting height variation check (Center+Perimeter): Center=(%d, %d), RadiusChunks=%d, RadiusBlocks=%d",
                centerX, centerZ, radiusChunks, radiusBlocks));


        // Every column of the square is visited, but only the centre and the edges query the
        // world; interior columns cost only the loop test.
        for (int wx = minX; wx <= maxX; wx++) {
            for (int wz = minZ; wz <= maxZ; wz++) {
                boolean isCenter = (wx == centerX && wz == centerZ);
                boolean isOnPerimeter = (wx == minX || wx == maxX || wz == minZ || wz == maxZ);


                if (isCenter || isOnPerimeter) {
                    blocksChecked++;
                    int surfaceY = world.getHighestBlockYAt(wx, wz, HeightMap.WORLD_SURFACE_WG);

                    // Heights outside [minHeight, maxHeight) are skipped so getBlockAt is only
                    // called inside the world's build range.
                    if (surfaceY >= worldMinY && surfaceY < worldMaxY) {
                        Material surfaceMat = world.getBlockAt(wx, surfaceY, wz).getType();
                        if (SURFACE_MATERIALS.contains(surfaceMat)) {
                            surfaceFound = true;
                            String locationType = isCenter ? "Center" : "Perimeter";
                            logger.finest(String.format("  -> [%s] Valid surface at (%d, %d): Y=%d, Material=%s", locationType, wx, wz, surfaceY, surfaceMat.name()));
                            if (sender != null) {
                                Component component = Component.text(String.format("Found surface: (%d, %d, %d) - %s [%s]", wx, surfaceY, wz, surfaceMat.name(), locationType), NamedTextColor.AQUA);
                                sender.sendMessage(component);
                            }
                            if (surfaceY < minSurfaceY) minSurfaceY = surfaceY;
                            if (surfaceY > maxSurfaceY) maxSurfaceY = surfaceY;
                        } else {

                            logger.finest(String.format("  -> Ignoring heightmap Y=%d at (%d, %d): Material=%s (not in SURFACE_MATERIALS)", surfaceY, wx, wz, surfaceMat.name()));
                        }
                    } else {

                        logger.finest(String.format("  -> Ignoring heightmap Y=%d at (%d, %d): Outside valid world range [%d, %d)", surfaceY, wx, wz, worldMinY, worldMaxY));
                    }

                }
            }

        }


        // -1 separates finding no usable surface from a perfectly flat result of 0.
        if (!surfaceFound) {
            logger.warning("Height variation check failed (Center+Perimeter): No valid surface blocks (matching SURFACE_MATERIALS at WORLD_SURFACE_WG height) found within radius " + radiusBlocks + " of (" + centerX + ", " + centerZ + "). Checked " + blocksChecked + " blocks.");
            return -1;
        }

        int variation = maxSurfaceY - minSurfaceY;
        // The acceptability flag is only logged, and the comparison is strict, so a variation of
        // exactly 10 is reported as not acceptable; callers receive the raw variation.
        boolean acceptable = variation < MAX_ACCEPTABLE_HEIGHT_VARIATION;
        logger.fine(String.format("Height variation check result (Center+Perimeter, %d blocks checked) for center (%d, %d): MinY=%d, MaxY=%d, Variation=%d (Max Acceptable: %d, Acceptable: %b)",
                blocksChecked, centerX, centerZ, minSurfaceY, maxSurfaceY, variation, MAX_ACCEPTABLE_HEIGHT_VARIATION, acceptable));

        return variation;
    }


}
