/*
 * Starts a server in a temporary folder and checks the world's spawn location. The block under it
 * must be grass, stone or dirt, and the spawn block and the one above it must both be air. The
 * output must also name the same block coordinates.
 */
package com.lanridor.plugin.it;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.Set;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SpawnIT {

    @Test
    void worldSpawnStandsOnSolidGroundWithTwoAirAbove(@TempDir Path dir) {
        try (Server s = new Server(dir, false)) {
            World world = s.server.getWorld();
            Location spawn = world.getSpawnLocation();
            int x = spawn.getBlockX(), y = spawn.getBlockY(), z = spawn.getBlockZ();
            Material ground = world.getBlockAt(x, y - 1, z).getType();
            assertTrue(Set.of(Material.GRASS_BLOCK, Material.STONE, Material.DIRT).contains(ground), ground + " at " + spawn);
            assertTrue(world.getBlockAt(x, y, z).getType().isAir());
            assertTrue(world.getBlockAt(x, y + 1, z).getType().isAir());
            assertTrue(s.allOutput().contains("World spawn location has been set to: " + x + ", " + y + ", " + z));
        }
    }
}
