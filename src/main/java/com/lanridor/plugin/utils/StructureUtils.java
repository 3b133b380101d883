package com.lanridor.plugin.utils;

import org.bukkit.Location;
import org.bukkit.block.structure.Mirror;
import org.bukkit.block.structure.StructureRotation;
import org.bukkit.util.BlockVector;

/**
 * Static helpers for locating points inside a structure after it is pasted with rotation and
 * mirroring.
 */
public class StructureUtils {

    /**
     * Helper method to get the correct world location for a transformed relative point.
     *
     * @param pasteTargetOrigin The world location where the structure's origin (0,0,0) was placed.
     * @param transformedRelativePoint The point, relative to the *transformed* structure's
     * origin, that needs to be converted to a world location.
     * @return The absolute world Location.
     */
    public static Location getWorldLocation(Location pasteTargetOrigin, BlockVector transformedRelativePoint) {
        // Clone first because Location.add changes the receiver, so the caller's paste origin
        // stays where it was.
        return pasteTargetOrigin.clone().add(
            transformedRelativePoint.getX(), 
            transformedRelativePoint.getY(), 
            transformedRelativePoint.getZ()
        );
    }

    /**
     * Takes a point relative to the original, unrotated, unmirrored structure's origin (0,0,0)
     * and transforms it to the correct relative position in the final pasted structure,
     * based on the given rotation and mirror.
     *
     * @param relativePoint The point relative to the *original* structure's (0,0,0) origin.
     * @param originalStructureSize The original dimensions of the structure.
     * @param rotation The rotation applied during the paste.
     * @param mirror The mirror applied during the paste.
     * @return A new BlockVector representing the point's transformed relative position.
     */
    public static BlockVector transformRelativePoint(BlockVector relativePoint, BlockVector originalStructureSize, StructureRotation rotation, Mirror mirror) {
        // Coordinates are floored to whole blocks; Y is never altered since rotation and mirroring
        // only act in the X-Z plane.
        int x = relativePoint.getBlockX();
        int y = relativePoint.getBlockY();
        int z = relativePoint.getBlockZ();

        // These starting values are what comes back when no branch below matches, such as a null
        // rotation or mirror, so the point is returned untransformed.
        int newX = x;
        int newZ = z;
        
        // Offsets turn about the origin itself and are not shifted by the structure size, so
        // results can be negative. Example: (x=2, z=5) rotated CLOCKWISE_90 gives (-5, 2), and
        // CLOCKWISE_180 gives (-2, -5).
        if (rotation == StructureRotation.NONE) {
            if (mirror == Mirror.NONE) {
                newX = x;
                newZ = z;
            } else if (mirror == Mirror.LEFT_RIGHT) {
                // Mirror Left-Right: Z-axis is inverted (-Z).
                newX = x;
                newZ = -z;
            } else if (mirror == Mirror.FRONT_BACK) {
                // Mirror Front-Back: X-axis is inverted (-X).
                newX = -x;
                newZ = z;
            }
        } else if (rotation == StructureRotation.CLOCKWISE_90) {
            // Rotate 90 CW: X' = -Z, Z' = X.
            if (mirror == Mirror.NONE) {
                newX = -z;
                newZ = x;
            } else if (mirror == Mirror.LEFT_RIGHT) {
                // (x, z) -> (Z, X)
                newX = z;
                // Mirrored cases apply the mirror first, then the rotation. Here LEFT_RIGHT turns
                // (2, 5) into (2, -5), which the clockwise turn maps to (5, 2).
                newZ = x;
            } else if (mirror == Mirror.FRONT_BACK) {
                // (x, z) -> (-Z, -X)
                newX = -z;
                newZ = -x;
            }
        } else if (rotation == StructureRotation.CLOCKWISE_180) {
            // Rotate 180: X' = -X, Z' = -Z.
            if (mirror == Mirror.NONE) {
                newX = -x;
                newZ = -z;
            } else if (mirror == Mirror.LEFT_RIGHT) {
                // (x, z) -> (-X, Z)
                newX = -x;
                newZ = z;
            } else if (mirror == Mirror.FRONT_BACK) {
                // (x, z) -> (X, -Z)
                newX = x;
                newZ = -z;
            }
        } else if (rotation == StructureRotation.COUNTERCLOCKWISE_90) {
            // Rotate 90 CCW: X' = Z, Z' = -X.
            if (mirror == Mirror.NONE) {
                newX = z;
                newZ = -x;
            } else if (mirror == Mirror.LEFT_RIGHT) {
                // (x, z) -> (-Z, -X)
                newX = -z;
                newZ = -x;
            } else if (mirror == Mirror.FRONT_BACK) {
                // (x, z) -> (Z, X)
                newX = z;
                newZ = x;
            }
        }

        // A fresh vector is built, so relativePoint itself is left unchanged.
        return new BlockVector(newX, y, newZ);
    }
}
