// Stand-in for the Paper API: only the members Lanridor calls.
package org.bukkit.generator;

import java.util.Random;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.TreeType;
import org.bukkit.World;
import org.bukkit.block.Biome;
import org.bukkit.block.BlockState;
import org.bukkit.block.data.BlockData;

public interface LimitedRegion {
    int getBuffer();
    boolean isInRegion(int x, int y, int z);
    World getWorld();
    Material getType(int x, int y, int z);
    Material getType(Location location);
    void setType(int x, int y, int z, Material material);
    BlockData getBlockData(int x, int y, int z);
    void setBlockData(int x, int y, int z, BlockData data);
    BlockState getBlockState(int x, int y, int z);
    Biome getBiome(int x, int y, int z);
    void setBiome(int x, int y, int z, Biome biome);
    int getHighestBlockYAt(int x, int z);
    boolean generateTree(Location location, Random random, TreeType type);
}
