/*
 * Drives the plugin's lanridor command and its tab completion through console lines on a Server.
 * Printed distances are compared with values computed from the populators' location lists, which
 * are read by reflection. Before startup the test writes villager rows into the plugin's database,
 * so the villager listing mixes those rows with a villager placed during the run. It then checks
 * that a non-player sender is refused, and that reload is refused without op and works with it.
 * distances pulls the numbers out of printed lists, and nearestTen computes what the first ten
 * should be.
 */
package com.lanridor.plugin.it;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Location;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.EntityType;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LanridorCommandIT {

    /**
     * Header printed both with no subcommand and with an unknown one.
     */
    private static final String HELP = "--- Lanridor Plugin Help ---";

    /** The distances a list printed, in print order. */
    private static List<Integer> distances(String out, String pattern) {
        List<Integer> found = new ArrayList<>();
        // Collects group 1 of every match in order, so each pattern must capture the number as its
        // first group.
        for (Matcher m = Pattern.compile(pattern).matcher(out); m.find(); ) found.add(Integer.parseInt(m.group(1)));
        return found;
    }

    /** The rounded distances from the player to the populator's tracked locations, nearest ten. */
    private static List<Integer> nearestTen(Server s, String populator, String getter) throws Exception {
        // Loads the populator class through the plugin's class loader and calls its static getter
        // with the world name.
        Class<?> c = s.server.getPlugin().getClass().getClassLoader().loadClass("com.lanridor.plugin.generation.populators." + populator);
        Location at = s.server.getPlayer().getLocation();
        // Rounds each distance to a whole block, sorts ascending and keeps ten, so the command
        // must print the same values in the same order.
        return ((Collection<?>) c.getMethod(getter, String.class).invoke(null, "world")).stream()
                .map(l -> (int) Math.round(at.distance((Location) l))).sorted().limit(10).toList();
    }

    @Test
    void helpInfoListLocateTabReloadAndConsoleSender(@TempDir Path dir) throws Exception {
        // twelve villagers recorded by an earlier run, farther from the island than its own villager
        Files.createDirectories(dir.resolve("Lanridor"));
        // Creates the table before the plugin starts. The insert below fills its columns by
        // position.
        try (Connection db = DriverManager.getConnection("jdbc:sqlite:" + dir.resolve("Lanridor/lanridor_villages.db"))) {
            db.createStatement().execute("CREATE TABLE villagers (uuid TEXT PRIMARY KEY, entityId TEXT UNIQUE, firstName TEXT NOT NULL, lastName TEXT NOT NULL,"
                    + " profession TEXT NOT NULL, spawnTimestamp BIGINT NOT NULL, worldName TEXT NOT NULL, x REAL NOT NULL, y REAL NOT NULL, z REAL NOT NULL, yaw REAL NOT NULL)");
            // Parameters: uuid, last name and x. Every row has y 253 and z 7.5.
            PreparedStatement insert = db.prepareStatement("INSERT INTO villagers VALUES (?, NULL, 'Old', ?, 'FARMER', 0, 'world', ?, 253, 7.5, 0)");
            // The shuffled order checks that the listing sorts by distance. x = 121.5 + 20k, so
            // from the player at x 121, No1 (x 141.5) is about 20 blocks away and No12 is the
            // farthest.
            for (int k : new int[] {7, 3, 12, 1, 9, 5, 11, 2, 8, 4, 10, 6}) {
                insert.setString(1, java.util.UUID.randomUUID().toString());
                insert.setString(2, "No" + k);
                insert.setDouble(3, 121.5 + 20 * k);
                insert.executeUpdate();
            }
        }
        try (Server s = new Server(dir, false)) {
            assertTrue(s.console("lanridor").contains(HELP));
            assertTrue(s.console("lanridor nosuchword").contains(HELP));
            String info = s.console("lanridor info");
            assertTrue(info.contains("Version: 1.0.0") && info.contains("Author: Lanridor Team") && info.contains("Website: https://example.com/lanridor"), info);

            // the ten nearest of each kind, nearest first, each with a teleport link; locate names the first
            String islands = s.console("lanridor list island_structures");
            assertEquals(nearestTen(s, "IslandStructurePopulator", "getIslandStructureLocationsForWorld"), distances(islands, "(\\d+) Blocks Away"), islands);
            // A limit of -1 keeps trailing empty parts, so the number of pieces minus one equals
            // the number of "[/tp " links.
            assertEquals(10, islands.split("\\[/tp ", -1).length - 1);
            assertTrue(s.console("lanridor locate island_structure").contains("(" + distances(islands, "(\\d+) Blocks Away").get(0) + " blocks away)"));
            String portals = s.console("lanridor list end_portal_islands");
            List<Integer> portalDistances = distances(portals, "\\((\\d+) blocks away\\) \\[Teleport\\] \\[/tp ");
            assertEquals(nearestTen(s, "EndPortalIslandPopulator", "getPortalLocationsForWorld"), portalDistances, portals);
            assertTrue(s.console("lanridor locate end_portal_island").contains("(" + portalDistances.get(0) + " blocks away)"));

            // Completions are printed joined by ", " and ending in a newline.
            assertEquals("info, list, locate, reload\n", s.console("tab lanridor "));
            assertEquals("end_portal_islands, island_structures, villagers\n", s.console("tab lanridor list "));
            assertEquals("island_structure\n", s.console("tab lanridor locate is"));

            // a named villager comes with an island placed near the player
            assertTrue(s.console("lanridor locate villager Nobody Here").contains("Villager named 'Nobody Here' not found in this world."));
            s.console("tp 121 253 7");
            // The teleport and 230 ticks bring in an island with its villager, making 13
            // villagers: the twelve rows plus that one.
            s.server.tick(230);
            String villagers = s.console("lanridor list villagers");
            assertTrue(villagers.contains("(Top 10 of 13)") && villagers.contains("... and 3 more."), villagers);
            List<Integer> villagerDistances = distances(villagers, "\\(~?(\\d+) blocks away\\) \\[Teleport\\] \\[/tp ");
            assertEquals(villagerDistances.stream().sorted().toList(), villagerDistances, villagers);
            assertEquals(10, villagerDistances.size());
            // Three of the 13 are cut. No11 and No12 are the two farthest rows, so they are cut
            // wherever the island's villager ranks.
            assertTrue(villagers.contains("Old No1 at 141, 253, 7 (~20 blocks away)") && !villagers.contains("Old No11") && !villagers.contains("Old No12"), villagers);
            // The first listed name is the nearest villager. Locate finds it by name, and also
            // finds it when no name is given.
            Matcher m = Pattern.compile("1\\. (.+) at ").matcher(villagers);
            assertTrue(m.find());
            String name = m.group(1);
            assertTrue(s.console("lanridor locate villager " + name).contains("Found villager: " + name + " at "));
            assertTrue(s.console("lanridor locate villager").contains("Found villager: " + name + " at "));
            assertEquals(name + "\n", s.console("tab lanridor locate villager " + name.substring(0, 2)));
            // a name in two colours, as a name tag gives it
            s.server.getWorld().spawnEntity(s.server.getPlayer().getLocation(), EntityType.VILLAGER)
                    .customName(Component.text("Gold ", NamedTextColor.GOLD).append(Component.text("Smith", NamedTextColor.WHITE)));
            assertTrue(s.console("lanridor locate villager Gold Smith").contains("Found villager: Gold Smith at "));
            assertEquals("Gold Smith\n", s.console("tab lanridor locate villager Gol"));

            // list and locate need a player
            PluginCommand command = s.server.getPluginCommand("lanridor");
            StringBuilder said = new StringBuilder();
            // A sender that is not a player. Its messages go into said, with components flattened
            // to plain text.
            CommandSender console = new CommandSender() {
                public String getName() { return "CONSOLE"; }
                public void sendMessage(String message) { said.append(message).append('\n'); }
                public void sendMessage(Component message) { sendMessage(PlainTextComponentSerializer.plainText().serialize(message)); }
                public boolean hasPermission(String permission) { return true; }
            };
            command.getExecutor().onCommand(console, command, "lanridor", new String[] {"list", "villagers"});
            command.getExecutor().onCommand(console, command, "lanridor", new String[] {"locate", "end_portal_island"});
            assertEquals("This command can only be run by a player.\n".repeat(2), said.toString());

            // reload: refused without lanridor.admin; as op it reads both files again
            Path data = s.dataFolder();
            // Turns off the end_portal_islands enabled flag; \\s+ spans the line break and indent
            // between the two keys.
            Files.writeString(data.resolve("config.yml"), Files.readString(data.resolve("config.yml"))
                    .replaceFirst("(end_portal_islands:\\s+enabled:) true", "$1 false"));
            Files.writeString(data.resolve("island_structure_config.yml"), Files.readString(data.resolve("island_structure_config.yml"))
                    .replace("name: villager_island", "name: renamed_island"));
            // Without op, reload is refused and the old config stays in force, so portal islands
            // are still listed.
            s.server.getPlayer().setOp(false);
            assertTrue(s.console("lanridor reload").contains("You don't have permission to use this command."));
            assertTrue(s.console("lanridor list end_portal_islands").contains("--- Nearest End Portal Islands"));
            s.server.getPlayer().setOp(true);
            assertTrue(s.console("lanridor reload").contains("LanridorPlugin configuration reloaded."));
            assertTrue(s.console("lanridor list end_portal_islands").contains("End Portal Islands are disabled in the configuration."));
            assertTrue(s.console("lanridor list island_structures").contains("1. renamed_island "));
        }
    }
}
