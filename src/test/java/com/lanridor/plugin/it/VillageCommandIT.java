/*
 * Writes one village row into the plugin's SQLite file before the server starts, then drives
 * /village from the console. It covers listing, teleporting by name, and the replies for an
 * unknown name and for a name split into two words.
 */
package com.lanridor.plugin.it;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.List;

import org.bukkit.Location;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class VillageCommandIT {

    /** Nothing in the shipped flow records a village, so the row is written (with the plugin's own table) before the start. */
    @Test
    void listsVillagesWithLinksTeleportsAndRefusesUnknownNamesAndExtraWords(@TempDir Path dir) throws Exception {
        // SQLite will not create a missing folder for its file, so the data folder is made first.
        Files.createDirectories(dir.resolve("Lanridor"));
        try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + dir.resolve("Lanridor/lanridor_villages.db"))) {
            c.createStatement().execute("CREATE TABLE villages (id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT NOT NULL UNIQUE,"
                    + " world TEXT NOT NULL, x INTEGER NOT NULL, y INTEGER NOT NULL, z INTEGER NOT NULL, size TEXT DEFAULT 'small_village')");
            c.createStatement().execute("INSERT INTO villages(name, world, x, y, z) VALUES ('Oakvale', 'world', 120, 254, 7)");
        }
        try (Server s = new Server(dir, false)) {
            s.server.tick(1);
            String list = s.console("village");
            assertTrue(list.contains("Oakvale (World: world, Coords: 120, 254, 7) [Teleport] [/village Oakvale]"), list);

            // The lowercase name still finds "Oakvale", and the reply echoes the name as typed.
            assertTrue(s.console("village oakvale").contains("Teleported to village: oakvale"));
            Location at = s.server.getPlayer().getLocation();
            // The teleport lands on the block centre: x 120 becomes 120.5, z 7 becomes 7.5, and y
            // stays 254.0.
            assertEquals(List.of(120.5, 254.0, 7.5), List.of(at.getX(), at.getY(), at.getZ()));

            assertTrue(s.console("village Nowhere").contains("Village named 'Nowhere' not found"));
            assertTrue(s.console("village Oak vale").contains("Usage: /village [village_name]"));
        }
    }
}
