// Stand-in for the host server: a plain biome source, Voronoi regions a few hundred blocks wide picked by hashing the seed.
package standin.server.world;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.block.Biome;

/**
 * The plane is cut into square cells of CELL blocks; each cell has one feature point placed
 * inside it by a hash of (seed, cell), and a position belongs to the nearest feature point among
 * the 3x3 cells around it. A region's biome is picked by another hash: an ocean for about one
 * region in ten, otherwise a land biome by weight. The regions around the origin are always land.
 * Height is ignored.
 */
public final class StandinBiomeSource {
    /** Width of a cell, in blocks. */
    public static final int CELL = 300;

    private static final Biome[] OCEANS = {
            Biome.OCEAN, Biome.DEEP_OCEAN, Biome.WARM_OCEAN, Biome.LUKEWARM_OCEAN, Biome.DEEP_LUKEWARM_OCEAN,
            Biome.COLD_OCEAN, Biome.DEEP_COLD_OCEAN, Biome.FROZEN_OCEAN, Biome.DEEP_FROZEN_OCEAN
    };
    private static final Biome[] LAND;

    static {
        Object[][] weights = {
                {Biome.PLAINS, 8}, {Biome.SUNFLOWER_PLAINS, 2}, {Biome.FOREST, 8}, {Biome.FLOWER_FOREST, 2},
                {Biome.BIRCH_FOREST, 5}, {Biome.OLD_GROWTH_BIRCH_FOREST, 1}, {Biome.DARK_FOREST, 4},
                {Biome.PALE_GARDEN, 2}, {Biome.TAIGA, 5}, {Biome.OLD_GROWTH_PINE_TAIGA, 1},
                {Biome.OLD_GROWTH_SPRUCE_TAIGA, 1}, {Biome.SNOWY_TAIGA, 2}, {Biome.SNOWY_PLAINS, 4},
                {Biome.ICE_SPIKES, 1}, {Biome.GROVE, 1}, {Biome.SNOWY_SLOPES, 1}, {Biome.FROZEN_PEAKS, 1},
                {Biome.JAGGED_PEAKS, 1}, {Biome.STONY_PEAKS, 1}, {Biome.MEADOW, 3}, {Biome.CHERRY_GROVE, 3},
                {Biome.WINDSWEPT_HILLS, 2}, {Biome.WINDSWEPT_GRAVELLY_HILLS, 1}, {Biome.WINDSWEPT_FOREST, 1},
                {Biome.DESERT, 5}, {Biome.SAVANNA, 4}, {Biome.SAVANNA_PLATEAU, 1}, {Biome.WINDSWEPT_SAVANNA, 1},
                {Biome.BADLANDS, 2}, {Biome.WOODED_BADLANDS, 1}, {Biome.ERODED_BADLANDS, 1},
                {Biome.JUNGLE, 4}, {Biome.SPARSE_JUNGLE, 1}, {Biome.BAMBOO_JUNGLE, 2}, {Biome.SWAMP, 3},
                {Biome.MANGROVE_SWAMP, 2}, {Biome.MUSHROOM_FIELDS, 1}, {Biome.BEACH, 1}, {Biome.SNOWY_BEACH, 1},
                {Biome.STONY_SHORE, 1}, {Biome.RIVER, 1}, {Biome.FROZEN_RIVER, 1}
        };
        List<Biome> land = new ArrayList<>();
        for (Object[] w : weights) {
            for (int i = 0; i < (Integer) w[1]; i++) land.add((Biome) w[0]);
        }
        LAND = land.toArray(new Biome[0]);
    }

    private final long seed;

    public StandinBiomeSource(long seed) {
        this.seed = seed;
    }

    /** The biome of a column. */
    public Biome biomeAt(int x, int z) {
        int cx = Math.floorDiv(x, CELL);
        int cz = Math.floorDiv(z, CELL);
        long best = Long.MAX_VALUE;
        int bestX = cx;
        int bestZ = cz;
        for (int i = cx - 1; i <= cx + 1; i++) {
            for (int j = cz - 1; j <= cz + 1; j++) {
                long h = hash(i, j, 0x5EED);
                // Feature point within the middle 80% of its cell.
                long px = (long) i * CELL + CELL / 10 + (h & 0xFFFF) % (CELL * 8 / 10);
                long pz = (long) j * CELL + CELL / 10 + ((h >>> 16) & 0xFFFF) % (CELL * 8 / 10);
                long dx = px - x;
                long dz = pz - z;
                long d = dx * dx + dz * dz;
                if (d < best) {
                    best = d;
                    bestX = i;
                    bestZ = j;
                }
            }
        }
        return biomeOfCell(bestX, bestZ);
    }

    /** The biome of one cell's region. */
    public Biome biomeOfCell(int cx, int cz) {
        long h = hash(cx, cz, 0xB10E);
        boolean nearOrigin = Math.abs(cx) <= 1 && Math.abs(cz) <= 1;
        if (!nearOrigin && Math.floorMod(h, 100) < 10) {
            return OCEANS[(int) Math.floorMod(h >>> 8, (long) OCEANS.length)];
        }
        return LAND[(int) Math.floorMod(h >>> 16, (long) LAND.length)];
    }

    private long hash(int cx, int cz, long salt) {
        long h = seed ^ salt * 0x9E3779B97F4A7C15L;
        h ^= cx * 0xC2B2AE3D27D4EB4FL;
        h = mix(h);
        h ^= cz * 0x165667B19E3779F9L;
        return mix(h);
    }

    private static long mix(long h) {
        h ^= h >>> 33;
        h *= 0xFF51AFD7ED558CCDL;
        h ^= h >>> 33;
        h *= 0xC4CEB9FE1A85EC53L;
        h ^= h >>> 33;
        return h;
    }
}
