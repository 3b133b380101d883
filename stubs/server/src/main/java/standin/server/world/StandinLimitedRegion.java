// Stand-in for the host server: the region a populator may touch, one chunk plus a buffer of 16 blocks (its 8 neighbours).
package standin.server.world;

import java.util.Random;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.TreeType;
import org.bukkit.World;
import org.bukkit.block.Biome;
import org.bukkit.block.BlockState;
import org.bukkit.block.data.BlockData;
import org.bukkit.generator.LimitedRegion;

import standin.server.block.BlockDatas;

/**
 * Coordinates are world coordinates. isInRegion covers the chunk's columns plus BUFFER blocks on
 * each side and the world's heights; every other member throws IllegalArgumentException for a
 * cell outside (the plugin catches it where it reaches past the buffer). Reads and writes go
 * straight to the chunks' cells: they never generate or populate anything.
 */
public final class StandinLimitedRegion implements LimitedRegion {
    public static final int BUFFER = 16;

    private final StandinWorld world;
    private final int minX;
    private final int minZ;
    private final int minY;
    private final int maxY;
    /** The 3x3 chunks, index (dz + 1) * 3 + (dx + 1) relative to the centre chunk. */
    private final StandinChunk[] chunks;
    private final int baseChunkX;
    private final int baseChunkZ;

    StandinLimitedRegion(StandinWorld world, int chunkX, int chunkZ, StandinChunk[] chunks) {
        this.world = world;
        this.minX = (chunkX << 4) - BUFFER;
        this.minZ = (chunkZ << 4) - BUFFER;
        this.minY = world.getMinHeight();
        this.maxY = world.getMaxHeight();
        this.chunks = chunks;
        this.baseChunkX = chunkX - 1;
        this.baseChunkZ = chunkZ - 1;
    }

    @Override public int getBuffer() { return BUFFER; }

    @Override
    public boolean isInRegion(int x, int y, int z) {
        return x >= minX && x < minX + 16 + 2 * BUFFER && z >= minZ && z < minZ + 16 + 2 * BUFFER
                && y >= minY && y < maxY;
    }

    @Override public World getWorld() { return world; }

    private StandinChunkData cells(int x, int y, int z) {
        if (!isInRegion(x, y, z)) throw new OutsideRegion(x, y, z);
        return chunks[((z >> 4) - baseChunkZ) * 3 + ((x >> 4) - baseChunkX)].cells;
    }

    @Override
    public Material getType(int x, int y, int z) {
        return cells(x, y, z).getType(x & 15, y, z & 15);
    }

    @Override
    public Material getType(Location location) {
        return getType(location.getBlockX(), location.getBlockY(), location.getBlockZ());
    }

    @Override
    public void setType(int x, int y, int z, Material material) {
        if (material == null) throw new IllegalArgumentException("material is null");
        cells(x, y, z).setTypeAndData(x & 15, y, z & 15, material, null);
    }

    @Override
    public BlockData getBlockData(int x, int y, int z) {
        StandinChunkData c = cells(x, y, z);
        BlockData data = c.getExplicitData(x & 15, y, z & 15);
        return data != null ? data : BlockDatas.of(c.getType(x & 15, y, z & 15));
    }

    @Override
    public void setBlockData(int x, int y, int z, BlockData data) {
        StandinChunkData c = cells(x, y, z);
        if (data == null) throw new IllegalArgumentException("block data is null");
        c.setTypeAndData(x & 15, y, z & 15, BlockDatas.materialOf(data), data);
    }

    @Override
    public BlockState getBlockState(int x, int y, int z) {
        cells(x, y, z);
        return world.stateAt(x, y, z);
    }

    @Override
    public Biome getBiome(int x, int y, int z) {
        cells(x, y, z);
        return world.getBiome(x, y, z);
    }

    /** Biomes are per column here: the whole column takes the biome. */
    @Override
    public void setBiome(int x, int y, int z, Biome biome) {
        if (biome == null) throw new IllegalArgumentException("biome is null");
        cells(x, y, z).setBiome(x & 15, y, z & 15, biome);
    }

    /** The highest non-air block of the column, or the world's minimum height - 1 when there is none. */
    @Override
    public int getHighestBlockYAt(int x, int z) {
        return cells(x, minY, z).highestY(x & 15, z & 15);
    }

    /** A plain tree, written only into this region. */
    @Override
    public boolean generateTree(Location location, Random random, TreeType type) {
        int x = location.getBlockX();
        int y = location.getBlockY();
        int z = location.getBlockZ();
        if (!isInRegion(x, y, z)) throw new OutsideRegion(x, y, z);
        Trees.Cells cells = new Trees.Cells() {
            @Override public Material get(int cx, int cy, int cz) {
                return isInRegion(cx, cy, cz) ? getType(cx, cy, cz) : null;
            }
            @Override public void set(int cx, int cy, int cz, Material material) {
                if (isInRegion(cx, cy, cz)) setType(cx, cy, cz, material);
            }
        };
        return Trees.grow(cells, minY, maxY, x, y, z, random, type);
    }

    /** Thrown for cells outside the region; carries no stack trace, the plugin catches it routinely. */
    static final class OutsideRegion extends IllegalArgumentException {
        OutsideRegion(int x, int y, int z) {
            super("Coordinates " + x + ", " + y + ", " + z + " are not in the region");
        }

        @Override
        public synchronized Throwable fillInStackTrace() { return this; }
    }
}
