/*
 * Starts the lite jar and checks that it writes no config files or database, that /village answers
 * only with its usage, and that it builds a stone platform at height 220 over spawn with air above
 * it.
 */
package com.lanridor.plugin.it;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LiteStartIT {

    @Test
    void liteStartWritesNoConfigHasNoVillageAndPlacesThePortalIslandAboveSpawn(@TempDir Path dir) {
        try (Server s = new Server(dir, true)) {
            s.server.tick(5);
            assertTrue(s.allOutput().contains("Lite Mode DETECTED"));
            assertFalse(Files.exists(s.dataFolder().resolve("config.yml")));
            assertFalse(Files.exists(s.dataFolder().resolve("island_structure_config.yml")));
            assertFalse(Files.exists(s.dataFolder().resolve("lanridor_villages.db")));
            // Declared in plugin.yml but given no executor: the server answers with its usage.
            String village = s.console("village");
            assertFalse(village.contains("No villages"), village);
            assertTrue(village.contains("/village [village_name]"), village);

            World world = s.server.getWorld();
            Location spawn = world.getSpawnLocation();
            // Samples offsets 0, 5, 10 and 15 on both axes, 16 points over a 16×16 area, each of
            // which must be stone.
            for (int dx = 0; dx < 16; dx += 5) {
                for (int dz = 0; dz < 16; dz += 5) {
                    assertEquals(Material.STONE, world.getBlockAt(spawn.getBlockX() + dx, 220, spawn.getBlockZ() + dz).getType());
                }
            }
            assertTrue(world.getBlockAt(spawn.getBlockX(), 221, spawn.getBlockZ()).getType().isAir());
        }
    }
}
