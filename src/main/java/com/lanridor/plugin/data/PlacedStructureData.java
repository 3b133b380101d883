/*
 * Records one structure placement: schematic path, category, origin location, rotation, mirror,
 * placement time in milliseconds and an optional IslandRule. The full constructor rejects a null
 * origin or one without a world, and the origin is cloned both on the way in and on the way out of
 * getOrigin. A caller therefore cannot move the stored location by changing a Location it passed
 * in or got back. The short constructor fills in no rotation, no mirror, the current time and no
 * rule.
 */
package com.lanridor.plugin.data;

import com.lanridor.plugin.config.islands.IslandRule;

import org.bukkit.Location;
import org.bukkit.block.structure.Mirror;
import org.bukkit.block.structure.StructureRotation;
import org.jetbrains.annotations.Nullable;

public class PlacedStructureData {
    private final String schematicPath;
    private final String category;
    private final Location origin;
    private final StructureRotation rotation;
    private final Mirror mirror;
    private final long placementTimeMillis;
    @Nullable
    private final IslandRule appliedRule;

    public PlacedStructureData(String schematicPath, String category, Location origin, StructureRotation rotation, Mirror mirror, long placementTimeMillis, @Nullable IslandRule appliedRule) {
        if (origin == null) throw new IllegalArgumentException("Origin location cannot be null for PlacedStructureData");
        // This check is what lets getWorldName call getWorld().getName() without its own null
        // test.
        if (origin.getWorld() == null)
            throw new IllegalArgumentException("Origin location must have a valid world for PlacedStructureData");
        this.schematicPath = schematicPath;
        this.category = category;
        this.origin = origin.clone();
        this.rotation = rotation;
        this.mirror = mirror;
        this.placementTimeMillis = placementTimeMillis;
        this.appliedRule = appliedRule;
    }

    public PlacedStructureData(String schematicPath, String category, Location origin) {
        this(schematicPath, category, origin, StructureRotation.NONE, Mirror.NONE, System.currentTimeMillis(), null);
    }

    public String getSchematicPath() {
        return schematicPath;
    }

    public String getCategory() {
        return category;
    }

    public Location getOrigin() {
        return origin.clone();
    }

    public StructureRotation getRotation() {
        return rotation;
    }

    public Mirror getMirror() {
        return mirror;
    }

    public long getPlacementTimeMillis() {
        return placementTimeMillis;
    }

    @Nullable
    public IslandRule getAppliedRule() {
        return appliedRule;
    }

    public String getWorldName() {
        return origin.getWorld().getName();
    }

    /**
     * Block coordinates floor the stored double values, so an origin x of -0.5 gives -1, not 0.
     */
    public int getX() {
        return origin.getBlockX();
    }

    public int getY() {
        return origin.getBlockY();
    }

    public int getZ() {
        return origin.getBlockZ();
    }
}
