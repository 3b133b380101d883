/*
 * Immutable village record with an id, name, world name, block coordinates and a size string; the
 * constructors without an id use -1.
 */
package com.lanridor.plugin.data;

import org.bukkit.Location;
import org.bukkit.World;

public record VillageData(int id, String name, String world, int x, int y, int z, String size) {
    public VillageData(String name, String world, int x, int y, int z, String size) {
        this(-1, name, world, x, y, z, size);
    }

    public VillageData(Location location, String size) {
        // The name comes from chunk coordinates: block x 37 >> 4 is 2 and block z -1 >> 4 is -1,
        // giving "Village [2, -1]".
        this("Village [" + (location.getBlockX() >> 4) + ", " + (location.getBlockZ() >> 4) + "]",
                location.getWorld().getName(),
                location.getBlockX(),
                location.getBlockY(),
                location.getBlockZ(),
                size);
    }

    public Location getLocation(World bukkitWorld) {
        if (bukkitWorld == null || !bukkitWorld.getName().equals(world)) {

            return null;
        }

        // Returns null unless the world's name matches the stored one; adding 0.5 to x and z
        // centres the location on the block.
        return new Location(bukkitWorld, x + 0.5, y, z + 0.5);
    }
}
