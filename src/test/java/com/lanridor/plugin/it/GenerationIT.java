/*
 * Generates terrain and runs the populators around the world's spawn on a test server, then checks
 * the results block by block. One server is started for the whole class. cx0 and cz0 hold the
 * spawn chunk, and most tests read the 3x3 chunks around it. Raw terrain is produced again
 * straight from the world's generator and compared with the blocks the world holds, which shows
 * what the populators added or removed. Plugin classes are reached by reflection, and config
 * values a test changes are put back in finally blocks.
 */
package com.lanridor.plugin.it;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Method;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import org.bukkit.Chunk;
import org.bukkit.HeightMap;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Biome;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.generator.LimitedRegion;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.server.world.StandinChunkData;

/** Terrain and populators of the 3x3 chunks around the spawn, as the server generates them. */
class GenerationIT {
    /**
     * The raw terrain holds this block in cave cells, and after population none of it may remain.
     */
    private static final Material MARKER = Material.GREEN_STAINED_GLASS;
    /**
     * These are the blocks that count as cave decoration next to a former marker cell.
     */
    private static final Set<Material> CAVE_SURFACE = EnumSet.of(Material.TUFF, Material.MOSS_BLOCK, Material.CLAY, Material.DRIPSTONE_BLOCK);

    @TempDir
    static Path dir;
    static Server s;
    static World world;
    static int cx0, cz0;

    @BeforeAll
    static void start() {
        s = new Server(dir, false);
        world = s.server.getWorld();
        // Shifting by 4 turns block coordinates into chunk coordinates. For example, block -5 is
        // in chunk -1.
        cx0 = world.getSpawnLocation().getBlockX() >> 4;
        cz0 = world.getSpawnLocation().getBlockZ() >> 4;
    }

    @AfterAll
    static void stop() {
        s.close();
    }

    /** The generator's terrain of a chunk, written into a fresh ChunkData as the server does. */
    private static StandinChunkData terrain(int cx, int cz) {
        StandinChunkData data = new StandinChunkData(world.getMinHeight(), world.getMaxHeight());
        // Only generateSurface runs, with a fixed random, so the result is terrain without any
        // populator's changes.
        world.getGenerator().generateSurface(world, new Random(0), cx, cz, data);
        return data;
    }

    @Test
    void islandsLieBetweenTheConfiguredHeightsAndBaseHeightAnswersColumns() {
        FileConfiguration cfg = s.server.getPlugin().getConfig();
        int min = cfg.getInt("world.height.min");
        int max = cfg.getInt("world.height.max");
        // Columns with no terrain must report exactly this base height, and columns with terrain
        // must report a height above it.
        int bodyMin = min + cfg.getInt("generation.features.spikes.max_length");
        Set<Material> seen = EnumSet.noneOf(Material.class);
        StandinChunkData contoured = terrain(cx0, cz0);
        int islandColumns = 0, emptyAtBodyMin = 0;
        for (int cx = cx0 - 1; cx <= cx0 + 1; cx++) {
            for (int cz = cz0 - 1; cz <= cz0 + 1; cz++) {
                StandinChunkData t = terrain(cx, cz);
                for (int x = 0; x < 16; x++) {
                    for (int z = 0; z < 16; z++) {
                        boolean island = false;
                        for (int y = world.getMinHeight(); y < world.getMaxHeight(); y++) {
                            Material m = t.getType(x, y, z);
                            if (m.isAir()) continue;
                            // Every non-air block must lie at or above min and below max.
                            assertTrue(y >= min && y < max, m + " at y " + y);
                            seen.add(m);
                            island = true;
                        }
                        int base = world.getGenerator().getBaseHeight(world, new Random(), cx * 16 + x, cz * 16 + z, HeightMap.WORLD_SURFACE_WG);
                        if (island) {
                            islandColumns++;
                            assertTrue(base > bodyMin && base <= max, "base height " + base);
                        } else if (base == bodyMin) {
                            emptyAtBodyMin++;
                        }
                    }
                }
            }
        }
        // The area must hold both kinds of column, so both branches above were exercised.
        assertTrue(islandColumns > 0 && emptyAtBodyMin > 0, islandColumns + " island columns, " + emptyAtBodyMin + " empty at body min");
        assertTrue(seen.containsAll(List.of(Material.GRASS_BLOCK, Material.DIRT, Material.STONE, Material.DEEPSLATE, MARKER, Material.GLOWSTONE))
                && seen.stream().anyMatch(m -> m.name().endsWith("_ORE")), seen.toString());
        // A generator failure shows up only as text in the server's output.
        assertFalse(s.allOutput().contains("Generating chunk"), "the generator failed");
        // Turning contours off must change at least one column top in the spawn chunk. The setting
        // is restored even when the assertion fails.
        cfg.set("generation.terrain_contours.enabled", false);
        try {
            assertFalse(Arrays.equals(tops(terrain(cx0, cz0)), tops(contoured)), "contours change no surface");
        } finally {
            cfg.set("generation.terrain_contours.enabled", true);
        }
    }

    /** Per column, the height just above its top block (the world's floor when empty). */
    private static int[] tops(StandinChunkData t) {
        int[] out = new int[256];
        for (int i = 0; i < 256; i++) {
            for (int y = world.getMaxHeight() - 1; y >= world.getMinHeight() && t.getType(i & 15, y, i >> 4).isAir(); y--) out[i] = y;
        }
        return out;
    }

    @Test
    void populatorsDecorateAndClearCaveMarkersAndContainLiquids() {
        // The world scan covers the same 3x3 chunks: 48 blocks square from the lowest chunk's
        // corner.
        int x0 = (cx0 - 1) * 16, z0 = (cz0 - 1) * 16, size = 48;
        int decorated = 0, floors = 0;
        for (int cx = cx0 - 1; cx <= cx0 + 1; cx++) {
            for (int cz = cz0 - 1; cz <= cz0 + 1; cz++) {
                StandinChunkData t = terrain(cx, cz);
                for (int x = 0; x < 16; x++) {
                    for (int z = 0; z < 16; z++) {
                        // The scan starts one above the bottom and stops one below the top, so y -
                        // 1 and y + 1 stay inside the world.
                        for (int y = world.getMinHeight() + 1; y < world.getMaxHeight() - 1; y++) {
                            if (t.getType(x, y, z) != MARKER) continue;
                            int wx = cx * 16 + x, wz = cz * 16 + z;
                            Material cell = world.getBlockAt(wx, y, wz).getType();
                            // A former marker cell that now holds moss carpet or stone over a
                            // solid block counts as a decorated floor.
                            if ((cell == Material.MOSS_CARPET || cell == Material.STONE) && world.getBlockAt(wx, y - 1, wz).getType().isSolid()) floors++;
                            for (int dy = -1; dy <= 1; dy += 2) {
                                Material now = world.getBlockAt(wx, y + dy, wz).getType();
                                // A cave surface block directly above or below that the raw
                                // terrain did not have counts as one added by a populator.
                                if (CAVE_SURFACE.contains(now) && t.getType(x, y + dy, z) != now) decorated++;
                            }
                        }
                    }
                }
            }
        }
        assertTrue(decorated > 0, "no cave surface beside former cave cells");
        assertTrue(floors > 0, "no moss carpet or stone on former cave floors");
        for (int x = x0; x < x0 + size; x++) {
            for (int z = z0; z < z0 + size; z++) {
                for (int y = world.getMinHeight(); y < world.getMaxHeight(); y++) {
                    Material m = world.getBlockAt(x, y, z).getType();
                    assertFalse(m == MARKER, "marker left at " + x + "," + y + "," + z);
                    if (m != Material.WATER && m != Material.LAVA) continue;
                    // No water or lava may have air beside it on the four horizontal sides.
                    // Neighbours past the edge of the 48-block square are not checked.
                    for (int[] d : new int[][] {{1, 0}, {-1, 0}, {0, 1}, {0, -1}}) {
                        int nx = x + d[0], nz = z + d[1];
                        boolean inside = nx >= x0 && nx < x0 + size && nz >= z0 && nz < z0 + size;
                        assertFalse(inside && world.getBlockAt(nx, y, nz).getType().isAir(), m + " beside air at " + x + "," + y + "," + z);
                    }
                }
            }
        }
        // Populator failures appear only as log lines, and the pattern matches the failure message
        // of any of the named populators.
        assertFalse(s.allOutput().matches("(?s).*(Biome\\w*|Tree|SurfaceFlora|Cave\\w+|LiquidContainment)Populator failed on chunk.*"), "a populator failed");
    }

    /** Taiga grass grows sweet berry bushes among its ferns (the nearest taiga region, scanned 80 blocks square). */
    @Test
    void taigaGrowsSweetBerryBushes() {
        // Searches outward in square rings spaced 32 blocks apart, trying only the rows z = -r and
        // z = r. A point qualifies when both diagonal corners 48 blocks away read as taiga. If
        // nothing qualifies within 2000 blocks, the point stays at 0, 0.
        int tx = 0, tz = 0;
        search:
        for (int r = 0; r < 2000; r += 32) {
            for (int x = -r; x <= r; x += 32) {
                for (int z : new int[] {-r, r}) {
                    if (world.getBiome(x - 48, 100, z - 48) == Biome.TAIGA && world.getBiome(x + 48, 100, z + 48) == Biome.TAIGA) {
                        tx = x;
                        tz = z;
                        break search;
                    }
                }
            }
        }
        int bushes = 0;
        // Counts bushes at every height in the 80 by 80 square centred on that point.
        for (int x = tx - 40; x < tx + 40; x++) {
            for (int z = tz - 40; z < tz + 40; z++) {
                for (int y = world.getMinHeight(); y < world.getMaxHeight(); y++) {
                    if (world.getBlockAt(x, y, z).getType() == Material.SWEET_BERRY_BUSH) bushes++;
                }
            }
        }
        assertTrue(bushes > 0, "no sweet berry bush in taiga at " + tx + "," + tz);
    }

    /** In water over a stone floor, seagrass and tall seagrass grow up from the floor (the populator run on a chunk made a pool). */
    @Test
    void seagrassGrowsFromTheWaterFloor() throws Exception {
        int cx = 200, cz = 200, floor = 150;
        // Every column of chunk 200, 200 is rebuilt as a stone floor at y 150, water from 151 to
        // 154 and air above that.
        for (int i = 0; i < 256; i++) {
            for (int y = floor; y < world.getMaxHeight(); y++) {
                world.getBlockAt(cx * 16 + (i & 15), y, cz * 16 + (i >> 4)).setType(y == floor ? Material.STONE : y <= floor + 4 ? Material.WATER : Material.AIR);
            }
        }
        // The populator is built through reflection from the plugin's class loader, given the
        // plugin and the world.
        Object flora = s.server.getPlugin().getClass().getClassLoader().loadClass("com.lanridor.plugin.generation.populators.SurfaceFloraPopulator")
                .getConstructors()[0].newInstance(s.server.getPlugin(), world);
        // The region argument is null, and the chunk argument is the loaded chunk.
        flora.getClass().getMethod("populate", int.class, int.class, Random.class, int.class, int.class, LimitedRegion.class, Chunk.class)
                .invoke(flora, world.getMinHeight(), world.getMaxHeight(), new Random(1), cx, cz, null, world.getChunkAt(cx, cz));
        Set<Material> seen = EnumSet.noneOf(Material.class);
        for (int i = 0; i < 256; i++) {
            for (int y = floor + 1; y <= floor + 4; y++) {
                Material m = world.getBlockAt(cx * 16 + (i & 15), y, cz * 16 + (i >> 4)).getType();
                if (m == Material.WATER) continue;
                // Plants may reach only floor + 2, the top of a two-block-tall seagrass standing
                // on the floor.
                assertTrue(y <= floor + 2, m + " at " + y);
                seen.add(m);
            }
        }
        assertEquals(EnumSet.of(Material.SEAGRASS, Material.TALL_SEAGRASS), seen);
    }

    /** Pond and lake floors: bad entries are dropped, and with none left water falls back to sand and lava to obsidian. */
    @Test
    void pondBottomMaterialsDropBadEntriesAndFallBack() throws Exception {
        FileConfiguration cfg = s.server.getPlugin().getConfig();
        Object configManager = s.server.getPlugin().getClass().getMethod("getConfigManager").invoke(s.server.getPlugin());
        Method bottoms = configManager.getClass().getMethod("getFeatureBottomMaterials", String.class);
        String water = "generation.features.water_ponds", lava = "generation.features.lava_lakes";
        Object oldWater = cfg.get(water + ".bottom_materials"), oldLava = cfg.get(lava + ".bottom_materials");
        try {
            // The result holds only CLAY with weight 1.5. The unknown name and the zero weight are
            // dropped, and the lower-case name is read as CLAY.
            cfg.set(water + ".bottom_materials", List.of(
                    Map.of("material", "NOT_A_BLOCK", "weight", 2), Map.of("material", "GRAVEL", "weight", 0),
                    Map.of("material", "CLAY"), Map.of("material", "clay", "weight", 1.5)));
            assertEquals(List.of("CLAY:1.5"), describe(bottoms.invoke(configManager, water)));
            // Now no entry is valid for either feature: water lists only an unknown material, and
            // the lava entry has no material.
            cfg.set(water + ".bottom_materials", List.of(Map.of("material", "NOT_A_BLOCK", "weight", 1)));
            cfg.set(lava + ".bottom_materials", List.of(Map.of("weight", 1)));
            assertEquals(List.of("SAND:1.0"), describe(bottoms.invoke(configManager, water)));
            assertEquals(List.of("OBSIDIAN:1.0"), describe(bottoms.invoke(configManager, lava)));
        } finally {
            cfg.set(water + ".bottom_materials", oldWater);
            cfg.set(lava + ".bottom_materials", oldLava);
        }
    }

    /**
     * Turns each weighted entry into text of the form material:weight through its material() and
     * weight() accessors, for example CLAY:1.5.
     */
    private static List<String> describe(Object weighted) throws Exception {
        List<String> out = new ArrayList<>();
        for (Object w : (List<?>) weighted) out.add(w.getClass().getMethod("material").invoke(w) + ":" + w.getClass().getMethod("weight").invoke(w));
        return out;
    }
}
