package com.lanridor.plugin.generation.populators;

import java.util.Random;

import org.bukkit.Material;
import org.bukkit.generator.BlockPopulator;
import org.bukkit.generator.LimitedRegion;
import org.bukkit.generator.WorldInfo;
import org.jetbrains.annotations.NotNull;

/**
 * Turns any water or lava block with a horizontal air neighbor into cobblestone, closing open
 * liquid edges.
 */
public class LiquidContainmentPopulator extends BlockPopulator {

    @Override
    public void populate(@NotNull WorldInfo worldInfo, @NotNull Random random,
                        int chunkX, int chunkZ, @NotNull LimitedRegion region) {

        int startX = chunkX * 16;
        int startZ = chunkZ * 16;
        int worldMinY = worldInfo.getMinHeight();
        int worldMaxY = worldInfo.getMaxHeight();

        // Check all positions in the chunk
        for (int x = 0; x < 16; x++) {
            for (int z = 0; z < 16; z++) {
                // The full world height of every column is scanned, so the cost grows with world
                // height.
                for (int y = worldMinY; y < worldMaxY; y++) {
                    int worldX = startX + x;
                    int worldZ = startZ + z;

                    Material currentType = region.getType(worldX, y, worldZ);

                    // Check if current position has water or lava
                    if (currentType == Material.WATER || currentType == Material.LAVA) {
                        // Check if horizontally adjacent to air
                        if (isAdjacentToAir(region, worldX, y, worldZ)) {
                            // Replace with cobblestone to contain the liquid
                            region.setType(worldX, y, worldZ, Material.COBBLESTONE);
                        }
                    }
                }
            }
        }
    }

    /**
     * Only the four horizontal neighbors count; air above or below never triggers. Neighbors
     * outside the region count as not air. isAir also matches cave and void air. Cobblestone
     * placed earlier never changes a later result.
     */
    private boolean isAdjacentToAir(LimitedRegion region, int worldX, int y, int worldZ) {
        // Check all 4 horizontal directions
        int[][] directions = {
            {1, 0},  // East
            {-1, 0}, // West
            {0, 1},  // South
            {0, -1}  // North
        };

        for (int[] dir : directions) {
            int checkX = worldX + dir[0];
            int checkZ = worldZ + dir[1];

            // Only check if the adjacent position is within our region
            if (region.isInRegion(checkX, y, checkZ)) {
                Material adjacentType = region.getType(checkX, y, checkZ);
                if (adjacentType.isAir()) {
                    return true;
                }
            }
        }

        return false;
    }
}
