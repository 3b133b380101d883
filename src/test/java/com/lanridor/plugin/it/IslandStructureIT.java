/*
 * Integration tests that start the built plugin jar on a Server, place villager islands through
 * the plugin's pending placement queue, and then check the world blocks, the plugin's SQLite
 * random_structures table and the console output. Plugin classes are reached by reflection through
 * the plugin's own class loader. placeEveryPair uses queueIsland to fill that queue with the birch
 * island once per rotation and mirror pair, 64 blocks apart on x, then ticks until the task has
 * drained it. turn predicts where a schematic point lands after mirroring and rotation, so the
 * tests know where to look for the lectern and the east edge. rule supplies the first configured
 * island rule, which some tests alter before queueing.
 */
package com.lanridor.plugin.it;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.Queue;

import net.kyori.adventure.nbt.BinaryTagIO;
import net.kyori.adventure.nbt.CompoundBinaryTag;
import net.kyori.adventure.nbt.IntBinaryTag;
import net.kyori.adventure.nbt.ListBinaryTag;

import org.bukkit.Bukkit;
import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.structure.Mirror;
import org.bukkit.block.structure.StructureRotation;
import org.bukkit.entity.Villager;
import org.bukkit.plugin.Plugin;
import org.bukkit.util.BlockVector;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.server.world.StandinEntity;

class IslandStructureIT {

    /** The shipped rule: floor at y 9, lectern at (10,10,7) made a cartography table, a dock east, a villager at (8,10,7). */
    @Test
    void ringIslandIsPlacedRecordedModifiedAndGetsItsVillager(@TempDir Path dir) throws Exception {
        try (Server s = new Server(dir, false)) {
            // The static method is invoked with a null receiver for world "world"; its first
            // location is taken as the island under test.
            List<?> ring = (List<?>) s.server.getPlugin().getClass().getClassLoader()
                    .loadClass("com.lanridor.plugin.generation.populators.IslandStructurePopulator")
                    .getMethod("getIslandStructureLocationsForWorld", String.class).invoke(null, "world");
            Location o = (Location) ring.get(0);
            int x = o.getBlockX(), y = o.getBlockY(), z = o.getBlockZ();
            // Moves the player 12 blocks above the island origin, so that area is near the player
            // while the server ticks.
            s.console("tp " + x + " " + (y + 12) + " " + z);
            World w = s.server.getWorld();
            // The database file sits in the plugin's data folder, and the test reads it directly
            // to see what the plugin recorded.
            String db = "jdbc:sqlite:" + s.dataFolder().resolve("lanridor_villages.db");
            try (Connection c = DriverManager.getConnection(db); Statement q = c.createStatement()) {
                // One island per run of the task; others near spawn may be queued first.
                ResultSet r = null;
                boolean placed = false;
                // Runs the task up to four times, 220 ticks each (880 at most), and stops as soon
                // as a row exists at the exact origin. r stays on that row for the assertions
                // below.
                for (int run = 0; run < 4 && !placed; run++) {
                    s.server.tick(220);
                    r = q.executeQuery("SELECT type, category FROM random_structures WHERE x = " + x + " AND y = " + y + " AND z = " + z);
                    placed = r.next();
                }
                assertTrue(placed, "no island row");
                // Takes the theme from the schematic path:
                // "schematics/island/birch_island_villager.nbt" gives "birch". If the pattern does
                // not match, the whole path is kept and the category check below fails.
                String theme = r.getString("type").replaceAll(".*/(\\w+)_island_villager\\.nbt", "$1");
                assertEquals("island_structure/" + theme, r.getString("category"));
                // The dock is expected at offset (16, 9, 5) from the origin: just past the
                // island's east edge, at the floor height y + 9.
                r = q.executeQuery("SELECT category FROM random_structures WHERE x = " + (x + 16) + " AND y = " + (y + 9) + " AND z = " + (z + 5));
                assertTrue(r.next(), "no dock on the east edge");
                assertEquals("island_attachment/dock", r.getString("category"));
                // The wood expected for each theme. Two dock blocks, at (16, 9, 5) and (20, 9, 9),
                // must both be of that wood, which shows the attachment's planks were themed.
                Material planks = Map.of("birch", Material.BIRCH_PLANKS, "spruce", Material.SPRUCE_PLANKS).get(theme);
                assertEquals(planks, w.getBlockAt(x + 16, y + 9, z + 5).getType());
                assertEquals(planks, w.getBlockAt(x + 20, y + 9, z + 9).getType());
            }
            assertEquals(Material.GRASS_BLOCK, w.getBlockAt(x, y + 9, z).getType());
            // The lectern at (10, 10, 7) must have been swapped for the rule's replacement block.
            assertEquals(Material.CARTOGRAPHY_TABLE, w.getBlockAt(x + 10, y + 10, z + 7).getType());

            // Finds the villager by its exact block (8, 10, 7) relative to the origin. orElseThrow
            // fails the test if none stands there.
            Villager v = w.getEntitiesByClass(Villager.class).stream()
                    .filter(e -> List.of(e.getLocation().getBlockX(), e.getLocation().getBlockY(), e.getLocation().getBlockZ())
                            .equals(List.of(x + 8, y + 10, z + 7))).findFirst().orElseThrow();
            // The server's entity class returns the custom name as plain text, and the villager
            // listing must contain it.
            String name = ((StandinEntity) v).plainCustomName();
            assertTrue(s.console("lanridor list villagers").contains(name), name);
        }
    }

    /** Each rotation and mirror queued for the placement task: the rule finds the lectern and docks on the east edge. */
    @Test
    void rotatedAndMirroredIslandsGetTheirLecternReplacedAndTheirDockBeside(@TempDir Path dir) throws Exception {
        try (Server s = new Server(dir, false)) {
            World w = s.server.getWorld();
            // Places all twelve pairs. The returned value is the unturned schematic size, used
            // below for the corner calculation.
            BlockVector size = placeEveryPair(s, rule(s));
            // y 200 and z 1000 match placeEveryPair. n advances in the same rotation-then-mirror
            // order, so x here is the origin of island n.
            int y = 200, z = 1000, n = 0;
            String db = "jdbc:sqlite:" + s.dataFolder().resolve("lanridor_villages.db");
            try (Connection c = DriverManager.getConnection(db); Statement q = c.createStatement()) {
                for (StructureRotation rotation : StructureRotation.values()) {
                    for (Mirror mirror : Mirror.values()) {
                        int x = 1000 + 64 * n++;
                        // Turns the lectern's schematic point (10, 7) the same way the island was
                        // turned. For example, CLOCKWISE_90 with NONE gives (-7, 10), so the table
                        // is expected at (x - 7, 210, 1010).
                        int[] lectern = turn(10, 7, rotation, mirror);
                        String pair = rotation + " " + mirror;
                        assertEquals(Material.CARTOGRAPHY_TABLE, w.getBlockAt(x + lectern[0], y + 10, z + lectern[1]).getType(), pair);
                        // The largest x among the four turned corners is the island's east edge.
                        // With NONE/NONE it is size x - 1; with CLOCKWISE_180/NONE the corners
                        // become 0 and negatives, so it is 0.
                        int maxX = Integer.MIN_VALUE;
                        for (int[] corner : new int[][] {{0, 0}, {size.getBlockX() - 1, 0}, {0, size.getBlockZ() - 1}, {size.getBlockX() - 1, size.getBlockZ() - 1}}) {
                            maxX = Math.max(maxX, turn(corner[0], corner[1], rotation, mirror)[0]);
                        }
                        // Islands are 64 apart on x, so a window of ±32 reaches halfway to each
                        // neighbour and picks the dock that belongs to this island.
                        ResultSet r = q.executeQuery("SELECT x, y, z FROM random_structures WHERE category = 'island_attachment/dock' AND x BETWEEN " + (x - 32) + " AND " + (x + 32));
                        assertTrue(r.next(), "no dock for " + pair);
                        // The dock starts one block beyond the east edge. With CLOCKWISE_180/NONE,
                        // maxX is 0, so the dock is expected at x + 1.
                        assertEquals(x + maxX + 1, r.getInt("x"), pair);
                        assertEquals(Material.BIRCH_PLANKS, w.getBlockAt(r.getInt("x"), r.getInt("y"), r.getInt("z")).getType(), pair);
                    }
                }
            }
            // Scans the whole run's output: the absence of this log text shows every lectern
            // replacement found its block.
            assertFalse(s.allOutput().contains("no blocks were replaced"), "a lectern was missed");
        }
    }

    /** Without a spawn_point or a replacement, the villager stands on the workstation found in the island's turned box. */
    @Test
    void rotatedAndMirroredIslandsWithoutSpawnPointFindTheirWorkstation(@TempDir Path dir) throws Exception {
        try (Server s = new Server(dir, false)) {
            Object rule = rule(s);
            // setSpawn_point takes the nested SpawnPoint type, loaded by name. The (Object) cast
            // passes null as the single argument rather than as a null varargs array.
            rule.getClass().getMethod("setSpawn_point", rule.getClass().getClassLoader().loadClass(rule.getClass().getName() + "$SpawnPoint")).invoke(rule, (Object) null);
            // With no modifications the workstation stays as the schematic has it, and the
            // villager has to find it inside the turned box.
            rule.getClass().getMethod("setMain_island_modifications", List.class).invoke(rule, (Object) null);
            placeEveryPair(s, rule);
            // Copied once after placement, so every check below looks at the same set of
            // villagers.
            List<Villager> villagers = List.copyOf(s.server.getWorld().getEntitiesByClass(Villager.class));
            // Twelve islands, four rotations times three mirrors. Each needs a villager within 32
            // blocks of its origin on both x and z.
            for (int n = 0; n < 12; n++) {
                int x = 1000 + 64 * n;
                assertTrue(villagers.stream().anyMatch(v -> Math.abs(v.getLocation().getBlockX() - x) < 32 && Math.abs(v.getLocation().getBlockZ() - 1000) < 32), "no villager on island " + n);
            }
            // The plugin logs this text when a search fails, so it must not appear.
            assertFalse(s.allOutput().contains("no workstation found within island"));
        }
    }

    /** An attachment's upside-down corner stair, themed to the island's stairs, keeps its facing, half and shape. */
    @Test
    void themedAttachmentStairsKeepTheirHalfAndShape(@TempDir Path dir) throws Exception {
        // Creates the folders under dir/Lanridor before the server starts, so the plugin finds
        // these files on startup. Two getParent calls lead back to dir/Lanridor, the data folder.
        Path data = Files.createDirectories(dir.resolve("Lanridor/schematics/attachment")).getParent().getParent();
        IntBinaryTag zero = IntBinaryTag.intBinaryTag(0), one = IntBinaryTag.intBinaryTag(1);
        // A stair with a non-default facing, half and shape, so the test can tell whether theming
        // keeps them.
        CompoundBinaryTag stair = CompoundBinaryTag.builder().putString("Name", "minecraft:oak_stairs").put("Properties", CompoundBinaryTag.builder()
                .putString("facing", "east").putString("half", "top").putString("shape", "outer_left").build()).build();
        // Writes a 1×1×1 structure file with that stair at (0, 0, 0), palette index 0,
        // gzip-compressed.
        BinaryTagIO.writer().write(CompoundBinaryTag.builder().put("size", ListBinaryTag.from(List.of(one, one, one))).put("palette", ListBinaryTag.from(List.of(stair)))
                .put("blocks", ListBinaryTag.from(List.of(CompoundBinaryTag.builder().put("pos", ListBinaryTag.from(List.of(zero, zero, zero))).putInt("state", 0).build()))).build(),
                data.resolve("schematics/attachment/stair.nbt"), BinaryTagIO.Compression.GZIP);
        // Copies the bundled config with edits: the dock uses stair.nbt, the attachment becomes
        // oak stairs in category stairs, and the birch theme maps stairs to birch stairs.
        // String.replace changes nothing when its target is absent, so the resource must contain
        // these exact strings.
        try (InputStream in = IslandStructureIT.class.getResourceAsStream("/island_structure_config.yml")) {
            Files.writeString(data.resolve("island_structure_config.yml"), new String(in.readAllBytes(), StandardCharsets.UTF_8).replace("dock.nbt", "stair.nbt")
                    .replace("attachment: OAK_PLANKS", "attachment: OAK_STAIRS").replace("category: planks", "category: stairs").replace("planks: BIRCH_PLANKS", "stairs: BIRCH_STAIRS"));
        }
        try (Server s = new Server(dir, false)) {
            placeEveryPair(s, rule(s));
            int n = 0;
            try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + s.dataFolder().resolve("lanridor_villages.db"));
                 ResultSet r = c.createStatement().executeQuery("SELECT x, y, z FROM random_structures WHERE category = 'island_attachment/dock'")) {
                for (; r.next(); n++) {
                    // getAsString lists every state property, waterlogged included, so the whole
                    // string must match.
                    assertEquals("minecraft:birch_stairs[facing=east,half=top,shape=outer_left,waterlogged=false]",
                            s.server.getWorld().getBlockAt(r.getInt("x"), r.getInt("y"), r.getInt("z")).getBlockData().getAsString());
                }
            }
            // Rows are counted, so an empty table fails: one dock is expected for each of the
            // twelve islands.
            assertEquals(12, n);
        }
    }

    /** An island whose chunk is reported not loaded goes back to the queue, and the run ends. */
    @Test
    void islandInAnUnloadedChunkWaitsAndTheRunEnds(@TempDir Path dir) throws Exception {
        try (Server s = new Server(dir, false)) {
            // A Chunk proxy whose isLoaded returns false; every other method returns null.
            Chunk unloaded = (Chunk) Proxy.newProxyInstance(Chunk.class.getClassLoader(), new Class<?>[] {Chunk.class}, (p, m, a) -> m.getName().equals("isLoaded") ? false : null);
            // A World proxy that returns that chunk from any getChunkAt call and null from every
            // other method.
            World world = (World) Proxy.newProxyInstance(World.class.getClassLoader(), new Class<?>[] {World.class}, (p, m, a) -> m.getName().equals("getChunkAt") ? unloaded : null);
            // The last argument clears the queue first, so this island is its only entry.
            Queue<Object> queue = queueIsland(s, new Location(world, 0, 200, 0), StructureRotation.NONE, Mirror.NONE, rule(s), true);
            // Fails if one run of 220 ticks takes more than 20 seconds of real time. Afterwards
            // the island must still be waiting in the queue.
            assertTimeoutPreemptively(Duration.ofSeconds(20), () -> s.server.tick(220));
            assertEquals(1, queue.size());
        }
    }

    /** Outer ring islands are queued with no spawn weights configured, and from a schematic whose file name has capitals and a space. */
    @Test
    void ringIslandsAreQueuedWithoutSpawnWeightsAndFromAnyFileName(@TempDir Path dir) throws Exception {
        Path islands = Files.createDirectories(dir.resolve("Lanridor/schematics/island"));
        try (InputStream in = IslandStructureIT.class.getResourceAsStream("/schematics/island/birch_island_villager.nbt")) {
            // Copied under a name with capitals and a space before startup, so the plugin sees it
            // in its data folder.
            Files.copy(in, islands.resolve("Birch Island.nbt"));
        }
        try (Server s = new Server(dir, false)) {
            Plugin plugin = s.server.getPlugin();
            ClassLoader loader = plugin.getClass().getClassLoader();
            List<?> ring = (List<?>) loader.loadClass("com.lanridor.plugin.generation.populators.IslandStructurePopulator")
                    .getMethod("getIslandStructureLocationsForWorld", String.class).invoke(null, "world");
            Object weight = loader.loadClass("com.lanridor.plugin.config.islands.IslandSpawnWeightConfig").getConstructor().newInstance();
            weight.getClass().getMethod("setSchematic_path", String.class).invoke(weight, "schematics/island/Birch Island.nbt");
            weight.getClass().getMethod("setSpawn_weight", double.class).invoke(weight, 1.0);
            Object configManager = plugin.getClass().getMethod("getConfigManager").invoke(plugin);
            Object islandConfig = configManager.getClass().getMethod("getIslandStructureConfig").invoke(configManager);
            Queue<?> queue = (Queue<?>) plugin.getClass().getMethod("getPendingDeterministicIslandStructures").invoke(plugin);
            // Two passes: one with a single weight pointing at that file, then one with an empty
            // list. Each pass checks its own ring location, index 5 and then index 4 (4 +
            // weights.size()).
            for (List<?> weights : List.of(List.of(weight), List.of())) {
                islandConfig.getClass().getMethod("setBase_island_spawn_weights", List.class).invoke(islandConfig, weights);
                Location o = (Location) ring.get(4 + weights.size());
                // Reading a block at the ring origin brings its chunk into use; the queue is
                // checked for that location straight after.
                s.server.getWorld().getBlockAt(o).getType();
                Object queued = queue.stream().filter(p -> o.equals(call(p, "location"))).findFirst().orElseThrow(() -> new AssertionError("not queued: " + weights));
                // With the weight set, the queued island must use that file. With no weights, the
                // test only checks that the island was queued.
                if (!weights.isEmpty()) assertEquals("schematics/island/Birch Island.nbt", call(queued, "schematicPath"));
            }
        }
    }

    /**
     * Reads the first island rule from the config manager, with every step done by reflection.
     */
    private static Object rule(Server s) throws Exception {
        Object configManager = s.server.getPlugin().getClass().getMethod("getConfigManager").invoke(s.server.getPlugin());
        Object islandConfig = configManager.getClass().getMethod("getIslandStructureConfig").invoke(configManager);
        return ((List<?>) islandConfig.getClass().getMethod("getIsland_structure_rules").invoke(islandConfig)).get(0);
    }

    /** Queues the birch island once for each rotation and mirror, at x = 1000 + 64n, y 200, z 1000, and runs the placement task. */
    private static BlockVector placeEveryPair(Server s, Object rule) throws Exception {
        Queue<Object> queue = null;
        int n = 0;
        for (StructureRotation rotation : StructureRotation.values()) {
            for (Mirror mirror : Mirror.values()) {
                // n++ == 0 is true only on the first call, so the queue is cleared once and then
                // holds twelve islands.
                queue = queueIsland(s, new Location(s.server.getWorld(), 1000 + 64 * n, 200, 1000), rotation, mirror, rule, n++ == 0);
            }
        }
        // Thirteen runs of 220 ticks: one island per run, as the note in the first test says, plus
        // one spare run.
        s.server.tick(220 * 13);
        assertTrue(queue.isEmpty(), queue.size() + " islands left");
        // The size is loaded from the same file that was queued, before any turning.
        return Bukkit.getStructureManager().loadStructure(s.dataFolder().resolve("schematics/island/birch_island_villager.nbt").toFile()).getSize();
    }

    /** Adds the birch island at origin to the plugin's pending queue (emptied first when asked) and returns the queue. */
    @SuppressWarnings("unchecked")
    private static Queue<Object> queueIsland(Server s, Location origin, StructureRotation rotation, Mirror mirror, Object rule, boolean clear) throws Exception {
        Plugin plugin = s.server.getPlugin();
        // The plugin's own queue, which is changed in place, so entries added here are the ones
        // the placement task takes.
        Queue<Object> queue = (Queue<Object>) plugin.getClass().getMethod("getPendingDeterministicIslandStructures").invoke(plugin);
        String path = "schematics/island/birch_island_villager.nbt";
        File file = s.dataFolder().resolve(path).toFile();
        if (clear) queue.clear();
        // Uses the first public constructor. The arguments must follow its parameter order:
        // origin, path, file, rotation, mirror, null, file name, rule, null, null, true.
        queue.add(plugin.getClass().getClassLoader().loadClass("com.lanridor.plugin.PendingIslandStructureData").getConstructors()[0]
                .newInstance(origin, path, file, rotation, mirror, null, file.getName(), rule, null, null, true));
        return queue;
    }

    /** A point of the structure as the game places it: mirrored first, then turned about the origin. */
    private static int[] turn(int x, int z, StructureRotation rotation, Mirror mirror) {
        // FRONT_BACK negates x and LEFT_RIGHT negates z before the turn. For example, (10, 7) with
        // FRONT_BACK and COUNTERCLOCKWISE_90 gives mx -10 and mz 7, then (7, 10).
        int mx = mirror == Mirror.FRONT_BACK ? -x : x, mz = mirror == Mirror.LEFT_RIGHT ? -z : z;
        return switch (rotation) {
            case CLOCKWISE_90 -> new int[] {-mz, mx};
            case CLOCKWISE_180 -> new int[] {-mx, -mz};
            case COUNTERCLOCKWISE_90 -> new int[] {mz, -mx};
            // Covers NONE, where the mirrored point is returned unchanged.
            default -> new int[] {mx, mz};
        };
    }

    /** A record component of a plugin object, read by its accessor. */
    private static Object call(Object record, String accessor) {
        try {
            // Calls the no-argument accessor. Reflection failures are rethrown unchecked, so
            // stream lambdas can call this helper without handling checked exceptions.
            return record.getClass().getMethod(accessor).invoke(record);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
