/*
 * Runs the orientationtest command on a schematic copied into the data folder, checking its tab
 * completion, the redstone origin and the marker stand, the prompt for each of the twelve rotation
 * and mirror pairs, and the final result table with its clean-up.
 */
package com.lanridor.plugin.it;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.entity.ArmorStand;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class OrientationTestIT {

    @Test
    void twelveOrientationsWithMarkersThenResultsMissingSchematicAndTab(@TempDir Path dir) throws Exception {
        try (Server s = new Server(dir, false)) {
            // a schematic only in the data folder is completed, loaded and matched to its rule
            Path island = s.dataFolder().resolve("schematics/island");
            // A copy that exists only in the data folder; the command must find it alongside the
            // bundled schematics.
            Files.copy(island.resolve("birch_island_villager.nbt"), island.resolve("oak_island_villager.nbt"));
            // Discards earlier output, so the next console call returns only the completion line.
            s.newOutput();
            // The data-folder name is listed after the two bundled names.
            assertEquals("birch_island_villager.nbt, spruce_island_villager.nbt, oak_island_villager.nbt\n", s.console("tab orientationtest "));
            assertEquals("oak_island_villager.nbt\n", s.console("tab orientationtest o"));
            assertTrue(s.console("orientationtest nosuch").contains("Error: Schematic file not found in plugin resources: schematics/island/nosuch.nbt"));

            World world = s.server.getWorld();
            Location at = s.server.getPlayer().getLocation();
            String out = s.console("orientationtest oak_island_villager");
            assertTrue(out.contains("Testing: Schematic=schematics/island/oak_island_villager.nbt, Rotation=NONE, Mirror=NONE"), out);
            // A redstone block at the player's own block marks the test origin.
            assertEquals(Material.REDSTONE_BLOCK, world.getBlockAt(at.getBlockX(), at.getBlockY(), at.getBlockZ()).getType());
            List<ArmorStand> stands = new ArrayList<>(world.getEntitiesByClass(ArmorStand.class));
            assertEquals(1, stands.size());
            assertTrue(stands.get(0).getCustomName().contains("Villager Spawn"));
            Location marker = stands.get(0).getLocation();
            // The marker stands at the centre of block (8, 10, 7) from the origin, hence the
            // offsets +8.5, +10 and +7.5.
            assertEquals(List.of(at.getBlockX() + 8.5, at.getBlockY() + 10.0, at.getBlockZ() + 7.5), List.of(marker.getX(), marker.getY(), marker.getZ()));

            String[] rotations = {"NONE", "CLOCKWISE_90", "CLOCKWISE_180", "COUNTERCLOCKWISE_90"};
            String[] mirrors = {"NONE", "LEFT_RIGHT", "FRONT_BACK"};
            StringBuilder results = new StringBuilder();
            // Pairs run in rotation-major order: rotation i / 3 and mirror i % 3. So i = 4 is
            // CLOCKWISE_90 with LEFT_RIGHT, the only one recorded as a fail.
            for (int i = 0; i < 12; i++) {
                String verdict = i == 4 ? "fail" : "pass";
                results.append("Result for [R=").append(rotations[i / 3]).append(", M=").append(mirrors[i % 3]).append("]: ").append(verdict.toUpperCase()).append('\n');
                out = s.console("orientationtest next " + verdict);
                // After each of the first eleven verdicts, the prompt names the next pair and
                // exactly one marker exists.
                if (i < 11) {
                    assertTrue(out.contains("Rotation=" + rotations[(i + 1) / 3] + ", Mirror=" + mirrors[(i + 1) % 3]), out);
                    assertEquals(1, world.getEntitiesByClass(ArmorStand.class).size());
                }
            }
            // The summary must hold the lines built above, in the same order.
            assertTrue(out.contains("Orientation test completed!\n" + results), out);
            assertTrue(out.contains("--- Orientation Test Results (Player, schematics/island/oak_island_villager.nbt) ---"), out);
            // Once the test completes, the markers are gone and a further next finds no active
            // test.
            assertTrue(world.getEntitiesByClass(ArmorStand.class).isEmpty());
            assertTrue(s.console("orientationtest next pass").contains("No active test found for you."));

            // a data-folder name in upper case is tested too
            Files.copy(island.resolve("birch_island_villager.nbt"), island.resolve("Birch_Copy.nbt"));
            assertTrue(s.console("orientationtest Birch_Copy").contains("Testing: Schematic=schematics/island/Birch_Copy.nbt, Rotation=NONE, Mirror=NONE"));
        }
    }
}
