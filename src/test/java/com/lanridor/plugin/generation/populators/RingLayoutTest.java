/*
 * Checks how island structure and end portal positions are laid out on rings around the origin, as
 * read from the configuration. Each test replaces the configured rings with two rings and triggers
 * the precalculation. It then reads the stored locations for the fixture's world. The checks cover
 * the count after the total cap, the distance from the origin, even spacing from a starting angle,
 * and the height range.
 */
package com.lanridor.plugin.generation.populators;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;

import org.bukkit.Location;
import org.bukkit.configuration.file.FileConfiguration;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RingLayoutTest {

    /**
     * Returns the angle around the origin in degrees, from 0 up to 360, measured from +x towards
     * +z. For example, (0, 0, 100) gives 90 and (0, 0, -100) gives -90 + 360 = 270.
     */
    private static double angle(Location l) {
        return (Math.toDegrees(Math.atan2(l.getZ(), l.getX())) + 360) % 360;
    }

    /**
     * count is the key that holds the ring size. It is num_structures for islands and num_portals
     * for portals.
     */
    private static void ring(FileConfiguration c, String path, String count, int n, int min, int max, String offset) {
        c.set(path + "." + count, n);
        c.set(path + ".min_distance", min);
        c.set(path + ".max_distance", max);
        c.set(path + ".initial_angle_offset_degrees", offset);
    }

    /**
     * Checks positions from index from up to to, or up to the end of the list when a cap cut it
     * short. The expected angles are 360 / (to - from) apart, starting at firstAngle. For example,
     * a ring of 4 starting at 90 expects 90, 180, 270 and 0.
     */
    private static void assertRing(List<Location> at, int from, int to, int min, int max, double firstAngle, int yMin, int yMax) {
        double step = 360.0 / (to - from);
        for (int i = from; i < Math.min(to, at.size()); i++) {
            Location l = at.get(i);
            double d = Math.hypot(l.getX(), l.getZ());
            assertTrue(d >= min - 1.5 && d <= max + 1, i + " at distance " + d);
            double expected = (firstAngle + (i - from) * step) % 360;
            // Adding 540, taking the result mod 360 and subtracting 180 gives the signed
            // difference in the range -180 to 180. So 1 and 359 differ by 2, not 358.
            assertEquals(0, Math.abs(((angle(l) - expected) + 540) % 360 - 180), 1.0, i + " at angle " + angle(l));
            assertTrue(l.getBlockY() >= yMin && l.getBlockY() <= yMax, i + " at y " + l.getBlockY());
        }
    }

    /** Rings in order, cut at the total cap; a degree offset as given, RANDOM a drawn one. */
    @Test
    void islandRings(@TempDir Path dir) throws Exception {
        try (PluginFixture fx = new PluginFixture(dir, 99)) {
            String base = "generation.features.island_structures";
            // Clearing the section leaves only the two rings set below.
            fx.config().set(base + ".distribution_rings", null);
            ring(fx.config(), base + ".distribution_rings.near", "num_structures", 4, 100, 200, "90");
            ring(fx.config(), base + ".distribution_rings.far", "num_structures", 3, 1000, 1000, "RANDOM");
            // The cap of 6 against rings of 4 and 3 means the far ring keeps only 2 positions,
            // indices 4 and 5.
            fx.config().set(base + ".max_total_structures", 6);
            fx.config().set(base + ".min_y_level", 221);
            fx.config().set(base + ".max_y_level", 224);

            new IslandStructurePopulator(fx.plugin, fx.world).ensureStructuresPrecalculated(fx.world);
            List<Location> at = IslandStructurePopulator.getIslandStructureLocationsForWorld(fx.world.getName());
            assertEquals(6, at.size());
            assertRing(at, 0, 4, 100, 200, 90, 221, 224);
            double drawn = angle(at.get(4));
            // The first far position's angle is the drawn offset itself. It must not lie within 1
            // degree of a multiple of the step 120, because that would give the same positions as
            // offset 0.
            assertNotEquals(0, Math.min(drawn % 120, 120 - drawn % 120), 1.0, "RANDOM offset came out as 0");
            // The step is still 360 / 3 = 120 from the configured ring size, even though the cap
            // left only two positions.
            assertRing(at, 4, 7, 1000, 1000, drawn, 221, 224);
        }
    }

    @Test
    void portalRings(@TempDir Path dir) throws Exception {
        try (PluginFixture fx = new PluginFixture(dir, 99)) {
            String base = "generation.end_portal_islands";
            fx.config().set(base + ".distribution_rings", null);
            ring(fx.config(), base + ".distribution_rings.ring_0", "num_portals", 3, 100, 300, "30");
            ring(fx.config(), base + ".distribution_rings.ring_1", "num_portals", 2, 2000, 2000, "RANDOM");
            // The cap of 5 equals 3 + 2, so both rings are complete, and the stronghold and portal
            // lists must each hold all 5.
            fx.config().set(base + ".max_total_portals", 5);
            fx.config().set(base + ".placement_y_min", 190);
            fx.config().set(base + ".placement_y_max", 190);

            EndPortalIslandPopulator.ensureInitializedForWorld(fx.plugin, fx.world);
            List<Location> at = EndPortalIslandPopulator.getStrongholdLocationsForWorld(fx.world.getName());
            assertEquals(5, at.size());
            assertEquals(5, EndPortalIslandPopulator.getPortalLocationsForWorld(fx.world.getName()).size());
            assertRing(at, 0, 3, 100, 300, 30, 190, 190);
            double drawn = angle(at.get(3));
            // With 2 positions the step is 180, so the drawn offset is checked against multiples
            // of 180.
            assertNotEquals(0, Math.min(drawn % 180, 180 - drawn % 180), 1.0, "RANDOM offset came out as 0");
            assertRing(at, 3, 5, 2000, 2000, drawn, 190, 190);
        }
    }
}
