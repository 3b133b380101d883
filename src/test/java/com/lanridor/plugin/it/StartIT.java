/*
 * Starts a server on a hand-edited copy of the packaged config.yml and checks what the plugin
 * makes of it. craftConfig must run before the Server is built, since the plugin reads that file
 * at start. The first test checks the files, commands and database connection of a normal start
 * and stop. The second feeds in swapped, out-of-range and missing values and reads the repaired
 * file back.
 */
package com.lanridor.plugin.it;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.util.List;
import java.util.function.Consumer;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class StartIT {

    /** Writes the shipped config.yml, changed by edit, to the data folder before the start. */
    private static File craftConfig(Path plugins, Consumer<YamlConfiguration> edit) throws Exception {
        YamlConfiguration c = YamlConfiguration.loadConfiguration(new InputStreamReader(
                StartIT.class.getResourceAsStream("/config.yml"), StandardCharsets.UTF_8));
        edit.accept(c);
        File file = plugins.resolve("Lanridor/config.yml").toFile();
        // Bukkit's save creates missing parent folders, so Lanridor/ need not exist beforehand.
        c.save(file);
        return file;
    }

    @Test
    void normalStartWritesConfigClampsRegistersCommandsAndClosesOnStop(@TempDir Path dir) throws Exception {
        File config = craftConfig(dir, c -> c.set("performance.chunks_per_tick", 99));
        Connection db;
        try (Server s = new Server(dir, false)) {
            assertTrue(s.allOutput().contains("Normal Mode DETECTED"));
            // The 99 written by craftConfig is read back as 10, so the plugin clamps the value and
            // saves config.yml again during start.
            assertEquals(10, YamlConfiguration.loadConfiguration(config).getInt("performance.chunks_per_tick"));
            Path data = s.dataFolder();
            assertTrue(Files.exists(data.resolve("island_structure_config.yml")));
            assertTrue(Files.exists(data.resolve("lanridor_villages.db")));
            assertTrue(Files.exists(data.resolve("schematics/portal/end_portal_island.nbt")));

            assertTrue(s.console("lanridor info").contains("Version: 1.0.0"));
            assertTrue(s.console("lanridor nosuchword").contains("--- Lanridor Plugin Help ---"));
            assertTrue(s.console("village").contains("No villages have been recorded yet."));
            assertTrue(s.console("orientationtest nosuch").contains("Schematic file not found"));

            // No getter for the connection is called, so the private field named connection is
            // read by reflection; renaming that field breaks this test.
            Object manager = s.server.getPlugin().getClass().getMethod("getDatabaseManager").invoke(s.server.getPlugin());
            Field f = manager.getClass().getDeclaredField("connection");
            f.setAccessible(true);
            db = (Connection) f.get(manager);
            assertFalse(db.isClosed());
            // db is kept outside the try so it can still be checked after closing the Server has
            // stopped the plugin.
            assertTrue(s.console("stop").contains("Cancelled IslandStructurePlacementTask."));
        }
        assertTrue(db.isClosed());
    }

    @Test
    void validationSwapsMinMaxRepairsKeysAndReportsABadIslandConfig(@TempDir Path dir) throws Exception {
        String ring = "generation.features.island_structures.distribution_rings.extra";
        File config = craftConfig(dir, c -> {
            c.set("world.height.min", 180);
            c.set("world.height.max", 60);
            c.set("generation.caves.threshold", 0.99);
            c.set(ring + ".num_structures", 1);
            c.set(ring + ".min_distance", 900);
            c.set(ring + ".max_distance", 700);
            c.set("generation.features.water_ponds.allowed_biomes", "PLAINS");
            c.set("generation.end_portal_islands.distribution_rings.ring_0.initial_angle_offset_degrees", 400);
        });
        String islands = new String(StartIT.class.getResourceAsStream("/island_structure_config.yml").readAllBytes(), StandardCharsets.UTF_8);
        // Renaming every two-space-indented "default:" key to "plain:" leaves material_theme_map
        // without a default theme, which the start must report.
        Files.writeString(dir.resolve("Lanridor/island_structure_config.yml"), islands.replace("  default:", "  plain:"));
        try (Server s = new Server(dir, false)) {
            assertTrue(s.allOutput().contains("material_theme_map is missing a 'default' theme."));
            YamlConfiguration saved = YamlConfiguration.loadConfiguration(config);
            assertEquals(60, saved.getInt("world.height.min"));
            assertEquals(180, saved.getInt("world.height.max"));
            // A threshold of 0.99 is saved as 0.98, and 0.99 shows up as the surface breach
            // maximum instead.
            assertEquals(0.98, saved.getDouble("generation.caves.threshold"));
            assertEquals(0.99, saved.getDouble("generation.caves.surface_breach_max_threshold"));
            assertEquals(700, saved.getInt(ring + ".min_distance"));
            assertEquals(900, saved.getInt(ring + ".max_distance"));
            // The new ring was given no angle offset, and the saved file fills that key with
            // RANDOM.
            assertEquals("RANDOM", saved.getString(ring + ".initial_angle_offset_degrees"));
            // A single string where a list belongs comes back as an empty list, not as a one-item
            // list.
            assertEquals(List.of(), saved.getList("generation.features.water_ponds.allowed_biomes"));
            assertEquals("RANDOM", saved.getString("generation.end_portal_islands.distribution_rings.ring_0.initial_angle_offset_degrees"));
        }
    }
}
