// Stand-in for the Paper API: only the members Lanridor calls.
package org.bukkit.generator;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import org.bukkit.HeightMap;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.data.BlockData;

public abstract class ChunkGenerator {
    public void generateNoise(WorldInfo worldInfo, Random random, int chunkX, int chunkZ, ChunkData chunkData) { }
    public void generateSurface(WorldInfo worldInfo, Random random, int chunkX, int chunkZ, ChunkData chunkData) { }
    public void generateBedrock(WorldInfo worldInfo, Random random, int chunkX, int chunkZ, ChunkData chunkData) { }
    public void generateCaves(WorldInfo worldInfo, Random random, int chunkX, int chunkZ, ChunkData chunkData) { }

    public int getBaseHeight(WorldInfo worldInfo, Random random, int x, int z, HeightMap heightMap) {
        throw new UnsupportedOperationException("Not implemented");
    }

    public List<BlockPopulator> getDefaultPopulators(World world) { return new ArrayList<>(); }

    public Location getFixedSpawnLocation(World world, Random random) { return null; }

    public boolean shouldGenerateStructures() { return false; }

    /** One chunk's blocks, written by the generate* methods; x and z are 0..15. */
    public interface ChunkData {
        Material getType(int x, int y, int z);
        void setBlock(int x, int y, int z, Material material);
    }
}
