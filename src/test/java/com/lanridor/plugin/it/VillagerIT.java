/*
 * Spawns villagers through the plugin's VillagerManager by reflection and checks their names,
 * database rows, breeding, moving out of solid blocks, and path wear. spawnManaged goes through
 * the plugin, spawnSpot picks block-centred spots beside the world spawn, names reads the
 * villagers table straight from the SQLite file, and lines loads a name list resource. Each test
 * ticks the server once before spawning.
 */
package com.lanridor.plugin.it;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Villager;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.server.world.StandinLivingEntity;

class VillagerIT {

    /** A villager through the plugin's own VillagerManager.spawnAndRegisterVillager (the island route's call). */
    static Villager spawnManaged(Server s, Location at) throws Exception {
        Object plugin = s.server.getPlugin();
        Object vm = plugin.getClass().getMethod("getVillagerManager").invoke(plugin);
        Object data = vm.getClass().getMethod("spawnAndRegisterVillager", Villager.Profession.class, Location.class)
                .invoke(vm, Villager.Profession.NONE, at);
        // The record returned by spawnAndRegisterVillager carries the entity's UUID through
        // getEntityId; the live Villager is then looked up in the world by that UUID.
        return (Villager) s.server.getWorld().getEntity((UUID) data.getClass().getMethod("getEntityId").invoke(data));
    }

    static Location spawnSpot(Server s, int dx) {
        Location l = s.server.getWorld().getSpawnLocation();
        // Adding 0.5 centres the spot in its block, and dx moves it along x. Spawn at block (10,
        // 64, -3) with dx 1 gives (11.5, 64, -2.5).
        return new Location(l.getWorld(), l.getBlockX() + dx + 0.5, l.getBlockY(), l.getBlockZ() + 0.5);
    }

    static List<String> names(Server s) throws Exception {
        List<String> names = new ArrayList<>();
        // ORDER BY rowid returns rows in insertion order, which is what lets the result be
        // compared with the spawn order.
        try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + s.dataFolder().resolve("lanridor_villages.db"));
             ResultSet r = c.createStatement().executeQuery("SELECT firstName || ' ' || lastName FROM villagers ORDER BY rowid")) {
            while (r.next()) names.add(r.getString(1));
        }
        return names;
    }

    static List<String> lines(String resource) throws Exception {
        try (InputStream in = VillagerIT.class.getResourceAsStream("/" + resource)) {
            // Each line is trimmed so that stray whitespace in the resource does not break the
            // name lookups.
            return new String(in.readAllBytes(), StandardCharsets.UTF_8).lines().map(String::trim).toList();
        }
    }

    /** The database comes from an older version whose villagers table has no entityId column. */
    @Test
    void spawnedVillagersGetUniqueListedNamesKeptAcrossRestart(@TempDir Path dir) throws Exception {
        List<String> spawned = new ArrayList<>();
        Files.createDirectories(dir.resolve("Lanridor"));
        try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + dir.resolve("Lanridor/lanridor_villages.db"))) {
            c.createStatement().execute("CREATE TABLE villagers (uuid TEXT PRIMARY KEY, firstName TEXT NOT NULL, lastName TEXT NOT NULL, profession TEXT NOT NULL,"
                    + " spawnTimestamp BIGINT NOT NULL, worldName TEXT NOT NULL, x REAL NOT NULL, y REAL NOT NULL, z REAL NOT NULL, yaw REAL NOT NULL)");
        }
        try (Server s = new Server(dir, false)) {
            s.server.tick(1);
            // plainCustomName gives each villager's displayed name as plain text; the list must
            // equal the database rows in the same order.
            for (int i = 0; i < 2; i++) spawned.add(((StandinLivingEntity) spawnManaged(s, spawnSpot(s, i))).plainCustomName());
            assertEquals(spawned, names(s));
        }
        assertNotEquals(spawned.get(0), spawned.get(1));
        for (String name : spawned) {
            String[] p = name.split(" ");
            // Every name is exactly two words, with the first taken from the first-name list and
            // the second from the last-name list.
            assertTrue(p.length == 2 && lines("villager_first_names.txt").contains(p[0])
                    && lines("villager_last_names.txt").contains(p[1]), name);
        }
        // A second start on the same folder must still list both names, so they come from the
        // database rather than from memory.
        try (Server s = new Server(dir, false)) {
            s.server.tick(1);
            String list = s.console("lanridor list villagers");
            for (String name : spawned) assertTrue(list.contains(name), list);
        }
    }

    @Test
    void babyOfManagedParentsIsNamedAndRegisteredButNotOfUnmanagedOnes(@TempDir Path dir) throws Exception {
        try (Server s = new Server(dir, false)) {
            s.server.tick(1);
            String a = ((StandinLivingEntity) spawnManaged(s, spawnSpot(s, 0))).plainCustomName(), b = ((StandinLivingEntity) spawnManaged(s, spawnSpot(s, 1))).plainCustomName();
            String out = s.console("breed \"" + a + "\" \"" + b + "\"");
            // (?s) lets .* cross line breaks, and the capture is the rest of the line after ",
            // named ". If nothing matches, replaceAll returns the whole output and the checks
            // below fail.
            String baby = out.replaceAll("(?s).*, named ([^\\n]+)\\n.*", "$1");
            String last = baby.substring(baby.indexOf(' ') + 1);
            // The baby's surname must be the surname of one of its parents.
            assertTrue(a.endsWith(" " + last) || b.endsWith(" " + last), out);
            assertTrue(names(s).contains(baby), baby);

            World w = s.server.getWorld();
            // These two villagers are spawned straight through the world, bypassing the manager,
            // so the plugin does not know them.
            for (String name : List.of("Plain One", "Plain Two")) w.spawnEntity(spawnSpot(s, 3), EntityType.VILLAGER).customName(Component.text(name));
            assertTrue(s.console("breed \"Plain One\" \"Plain Two\"").contains("(unnamed)"));
            // Three rows remain: the two managed parents and their baby, with nothing added for
            // the unmanaged pair.
            assertEquals(3, names(s).size());
        }
    }

    /** In the sky over a grass floor as wide as the listener's search, which tries 100 random cells (the island's own few may all be missed). */
    @Test
    void newVillagerInASolidBlockIsMovedUnharmed(@TempDir Path dir) throws Exception {
        try (Server s = new Server(dir, false)) {
            s.server.tick(1);
            World w = s.server.getWorld();
            Location at = new Location(w, spawnSpot(s, 0).getX(), 300, spawnSpot(s, 0).getZ());
            // The floor covers x and z from -32 to 32 around the spot, 65 by 65 blocks at y 299,
            // so the villager stands at y 300.
            for (int dx = -32; dx <= 32; dx++) for (int dz = -32; dz <= 32; dz++) w.getBlockAt(at.getBlockX() + dx, 299, at.getBlockZ() + dz).setType(Material.GRASS_BLOCK);
            Villager v = spawnManaged(s, at);
            // The villager stands at y 300, and stone at 301 fills the upper part of its body,
            // which the following tick must react to.
            w.getBlockAt(at.getBlockX(), 301, at.getBlockZ()).setType(Material.STONE);
            s.server.tick(1);
            Location now = v.getLocation();
            assertNotEquals(List.of(at.getBlockX(), at.getBlockY(), at.getBlockZ()), List.of(now.getBlockX(), now.getBlockY(), now.getBlockZ()));
            assertTrue(now.clone().add(0, 1, 0).getBlock().getType().isAir());
            // Full health shows that the move happened before any suffocation damage.
            assertEquals(StandinLivingEntity.MAX_HEALTH, ((StandinLivingEntity) v).getHealth());
        }
    }

    @Test
    void afterReloadWithPathingOnGrassUnderVillagersWearsIntoPathThenDegrades(@TempDir Path dir) throws Exception {
        try (Server s = new Server(dir, false)) {
            s.server.tick(1);
            Location at = spawnSpot(s, 0);
            Block under = at.clone().subtract(0, 1, 0).getBlock();
            under.setType(Material.GRASS_BLOCK);
            spawnManaged(s, at);

            java.io.File file = s.dataFolder().resolve("config.yml").toFile();
            YamlConfiguration c = YamlConfiguration.loadConfiguration(file);
            c.set("villager_pathing.enabled", true);
            c.set("villager_pathing.grass_to_path_chance", 1.0);
            // With every other degradation chance at 0 and coarse dirt at 1, a dirt path can only
            // turn into coarse dirt.
            for (String k : List.of("mossy_cobblestone", "cobblestone", "stone", "gravel")) c.set("villager_pathing.path_degradation." + k + "_chance", 0.0);
            c.set("villager_pathing.path_degradation.coarse_dirt_chance", 1.0);
            c.save(file);
            s.console("lanridor reload");

            for (Material next : List.of(Material.DIRT_PATH, Material.COARSE_DIRT)) {
                // Each stage gets up to 300 ticks, each followed by a 5 ms sleep, before the block
                // must have changed.
                for (int i = 0; i < 300 && under.getType() != next; i++) {
                    s.server.tick(1);
                    Thread.sleep(5);
                }
                assertEquals(next, under.getType());
            }
        }
    }
}
