/*
 * Checks StructureUtils.transformRelativePoint for every Mirror and StructureRotation pair on the
 * point (2, 3, 5), against expected values computed here. FRONT_BACK negates x and LEFT_RIGHT
 * negates z before the turn, and y never changes.
 */
package com.lanridor.plugin.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.bukkit.block.structure.Mirror;
import org.bukkit.block.structure.StructureRotation;
import org.bukkit.util.BlockVector;
import org.junit.jupiter.api.Test;

class StructureUtilsTest {

    /** Every rotation and mirror: the mirror applies first, then the turn about the origin. */
    @Test
    void pointFollowsMirrorThenRotation() {
        BlockVector size = new BlockVector(16, 11, 16);
        int x = 2, y = 3, z = 5;
        for (Mirror mirror : Mirror.values()) {
            int mx = mirror == Mirror.FRONT_BACK ? -x : x;
            int mz = mirror == Mirror.LEFT_RIGHT ? -z : z;
            for (StructureRotation rotation : StructureRotation.values()) {
                // Take CLOCKWISE_90 without a mirror: x 2 and z 5 become x -5 and z 2. NONE falls
                // to default and keeps the mirrored point.
                int ex = switch (rotation) { case CLOCKWISE_90 -> -mz; case CLOCKWISE_180 -> -mx; case COUNTERCLOCKWISE_90 -> mz; default -> mx; };
                int ez = switch (rotation) { case CLOCKWISE_90 -> mx; case CLOCKWISE_180 -> -mz; case COUNTERCLOCKWISE_90 -> -mx; default -> mz; };
                BlockVector result = StructureUtils.transformRelativePoint(new BlockVector(x, y, z), size, rotation, mirror);
                assertEquals(new BlockVector(ex, y, ez), result, rotation + " " + mirror);
            }
        }
    }
}
