package com.lanridor.plugin.it;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.List;
import java.util.Map;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.entity.Villager;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class IslandStructureIT {

    /** The shipped rule: floor at y 9, lectern at (10,10,7) made a cartography table, a dock east, a villager at (8,10,7). */
    @Test
    void ringIslandIsPlacedRecordedModifiedAndGetsItsVillager(@TempDir Path dir) throws Exception {
        try (Server s = new Server(dir, false)) {
            List<?> ring = (List<?>) s.server.getPlugin().getClass().getClassLoader()
                    .loadClass("com.lanridor.plugin.generation.populators.IslandStructurePopulator")
                    .getMethod("getIslandStructureLocationsForWorld", String.class).invoke(null, "world");
            Location o = (Location) ring.get(0);
            int x = o.getBlockX(), y = o.getBlockY(), z = o.getBlockZ();
            s.console("tp " + x + " " + (y + 12) + " " + z);
            World w = s.server.getWorld();
            String db = "jdbc:sqlite:" + s.dataFolder().resolve("lanridor_villages.db");
            try (Connection c = DriverManager.getConnection(db); Statement q = c.createStatement()) {
                // One island per run of the task; others near spawn may be queued first.
                ResultSet r = null;
                boolean placed = false;
                for (int run = 0; run < 4 && !placed; run++) {
                    s.server.tick(220);
                    r = q.executeQuery("SELECT type, category FROM random_structures WHERE x = " + x + " AND y = " + y + " AND z = " + z);
                    placed = r.next();
                }
                assertTrue(placed, "no island row");
                String theme = r.getString("type").replaceAll(".*/(\\w+)_island_villager\\.nbt", "$1");
                assertEquals("island_structure/" + theme, r.getString("category"));
                r = q.executeQuery("SELECT category FROM random_structures WHERE x = " + (x + 16) + " AND y = " + (y + 9) + " AND z = " + (z + 5));
                assertTrue(r.next(), "no dock on the east edge");
                assertEquals("island_attachment/dock", r.getString("category"));
                Material planks = Map.of("birch", Material.BIRCH_PLANKS, "spruce", Material.SPRUCE_PLANKS).get(theme);
                assertEquals(planks, w.getBlockAt(x + 16, y + 9, z + 5).getType());
                assertEquals(planks, w.getBlockAt(x + 20, y + 9, z + 9).getType());
            }
            assertEquals(Material.GRASS_BLOCK, w.getBlockAt(x, y + 9, z).getType());
            assertEquals(Material.CARTOGRAPHY_TABLE, w.getBlockAt(x + 10, y + 10, z + 7).getType());

            Villager v = w.getEntitiesByClass(Villager.class).stream()
                    .filter(e -> List.of(e.getLocation().getBlockX(), e.getLocation().getBlockY(), e.getLocation().getBlockZ())
                            .equals(List.of(x + 8, y + 10, z + 7))).findFirst().orElseThrow();
            assertTrue(s.console("lanridor list villagers").contains(v.getCustomName()), v.getCustomName());
        }
    }
}
