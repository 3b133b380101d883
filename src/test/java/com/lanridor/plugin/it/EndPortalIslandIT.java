/*
 * Runs the plugin on a test server and checks an end portal island end to end. Locating a
 * stronghold must report the tracked position nearest the player, and villages must not be found.
 * Once the player is there, stone must stand at that position. After
 * integrate_with_vanilla_stronghold_system is switched off in config.yml and the plugin reloaded,
 * strongholds can no longer be located.
 */
package com.lanridor.plugin.it;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.List;

import org.bukkit.Location;
import org.bukkit.Material;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class EndPortalIslandIT {

    @Test
    void portalIsPlacedAndAnswersStrongholdLocateUntilIntegrationIsOff(@TempDir Path dir) throws Exception {
        try (Server s = new Server(dir, false)) {
            // The populator class is loaded through the plugin's own class loader. Its static
            // method then returns the positions recorded by the running plugin for the world named
            // world.
            List<?> tracked = (List<?>) s.server.getPlugin().getClass().getClassLoader()
                    .loadClass("com.lanridor.plugin.generation.populators.EndPortalIslandPopulator")
                    .getMethod("getStrongholdLocationsForWorld", String.class).invoke(null, "world");
            Location here = s.server.getPlayer().getLocation();
            // The tracked position nearest the player, by squared distance, is the one the locate
            // command is expected to name.
            Location p = tracked.stream().map(Location.class::cast)
                    .min(Comparator.comparingDouble(here::distanceSquared)).orElseThrow();
            String at = "[" + p.getBlockX() + ", " + p.getBlockY() + ", " + p.getBlockZ() + "]";
            assertTrue(s.console("locate structure minecraft:stronghold").contains("minecraft:stronghold is at " + at), at);
            assertTrue(s.console("locate structure minecraft:village").contains("Could not find"));

            // Teleporting two blocks above the position and ticking twice comes before the blocks
            // there are checked.
            s.console("tp " + p.getBlockX() + " " + (p.getBlockY() + 2) + " " + p.getBlockZ());
            s.server.tick(2);
            assertEquals(Material.STONE, p.getBlock().getType());
            assertEquals(Material.STONE, p.clone().add(15, 0, 15).getBlock().getType());

            Path config = s.dataFolder().resolve("config.yml");
            // This edits config.yml as text, so the switch takes effect only if the line appears
            // exactly as written.
            Files.writeString(config, Files.readString(config).replace(
                    "integrate_with_vanilla_stronghold_system: true", "integrate_with_vanilla_stronghold_system: false"));
            s.console("lanridor reload");
            assertTrue(s.console("locate structure minecraft:stronghold").contains("Could not find"));
        }
    }
}
