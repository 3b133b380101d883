// Stand-in for the Paper API: only the members Lanridor calls.
package org.bukkit;

import java.util.Collection;
import java.util.Random;
import org.bukkit.block.Biome;
import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.generator.ChunkGenerator;
import org.bukkit.generator.WorldInfo;

public interface World extends WorldInfo {
    Block getBlockAt(int x, int y, int z);
    Block getBlockAt(Location location);
    Chunk getChunkAt(int chunkX, int chunkZ);
    Chunk getChunkAt(Location location);
    boolean isChunkLoaded(int chunkX, int chunkZ);
    Biome getBiome(int x, int y, int z);
    int getHighestBlockYAt(int x, int z, HeightMap heightMap);
    Location getSpawnLocation();
    boolean setSpawnLocation(int x, int y, int z);
    Entity spawnEntity(Location location, EntityType type);
    ChunkGenerator getGenerator();
    boolean generateTree(Location location, TreeType type);
    boolean generateTree(Location location, Random random, TreeType type);
    <T extends Entity> Collection<T> getEntitiesByClass(Class<T> cls);
    <T> T getGameRuleValue(GameRule<T> rule);
}
