// Stand-in for the host server: one chunk's cells (material per cell, sparse block data, loot tables, column biomes); the ChunkData the generator writes into.
package standin.server.world;

import java.util.HashMap;
import java.util.Map;

import org.bukkit.Material;
import org.bukkit.block.Biome;
import org.bukkit.block.data.BlockData;
import org.bukkit.generator.ChunkGenerator;
import org.bukkit.loot.LootTable;

/**
 * Cells are kept per 16x16x16 section as a short code per cell (0 = AIR, otherwise the material's
 * ordinal + 1); a section is allocated only when a non-air material is written into it. Block
 * data is kept only where it was set explicitly; other cells answer their material's default.
 * x and z are 0..15; y is a world height. Reads outside answer AIR, writes outside are ignored.
 */
public final class StandinChunkData implements ChunkGenerator.ChunkData {
    private static final Material[] MATERIALS = Material.values();
    private static final Biome[] BIOMES = Biome.values();

    private final int minHeight;
    private final int maxHeight;
    private final short[][] sections;
    private Map<Integer, BlockData> blockData;
    private Map<Integer, LootTable> lootTables;
    /** Column biome overrides (ordinal + 1, 0 = none), index z << 4 | x; allocated on first write. */
    private byte[] biomes;

    public StandinChunkData(int minHeight, int maxHeight) {
        this.minHeight = minHeight;
        this.maxHeight = maxHeight;
        this.sections = new short[(maxHeight - minHeight + 15) >> 4][];
    }

    public int getMinHeight() { return minHeight; }
    public int getMaxHeight() { return maxHeight; }

    private boolean inside(int x, int y, int z) {
        return (x & ~15) == 0 && (z & ~15) == 0 && y >= minHeight && y < maxHeight;
    }

    private static int cell(int x, int dy, int z) {
        return (dy & 15) << 8 | z << 4 | x;
    }

    /** Key of a cell in the sparse maps. */
    private int key(int x, int y, int z) {
        return (y - minHeight) << 8 | z << 4 | x;
    }

    @Override
    public Material getType(int x, int y, int z) {
        if (!inside(x, y, z)) return Material.AIR;
        int dy = y - minHeight;
        short[] s = sections[dy >> 4];
        if (s == null) return Material.AIR;
        int code = s[cell(x, dy, z)];
        return code == 0 ? Material.AIR : MATERIALS[code - 1];
    }

    @Override
    public void setBlock(int x, int y, int z, Material material) {
        if (!inside(x, y, z) || material == null) return;
        putType(x, y, z, material);
        if (blockData != null) blockData.remove(key(x, y, z));
        if (lootTables != null) lootTables.remove(key(x, y, z));
    }

    /** The generator sets a surface biome this way (found by reflection); it holds for the whole column. */
    public void setBiome(int x, int y, int z, Biome biome) {
        if ((x & ~15) != 0 || (z & ~15) != 0 || biome == null) return;
        if (biomes == null) biomes = new byte[256];
        biomes[z << 4 | x] = (byte) (biome.ordinal() + 1);
    }

    /** The biome set for this column, or null when none was set. */
    public Biome getBiome(int x, int z) {
        if (biomes == null || (x & ~15) != 0 || (z & ~15) != 0) return null;
        int code = biomes[z << 4 | x];
        return code == 0 ? null : BIOMES[code - 1];
    }

    private void putType(int x, int y, int z, Material material) {
        int dy = y - minHeight;
        short[] s = sections[dy >> 4];
        if (s == null) {
            if (material == Material.AIR) return;
            s = sections[dy >> 4] = new short[4096];
        }
        s[cell(x, dy, z)] = material == Material.AIR ? 0 : (short) (material.ordinal() + 1);
    }

    /** The explicitly set block data of a cell, or null. */
    BlockData getExplicitData(int x, int y, int z) {
        if (blockData == null || !inside(x, y, z)) return null;
        return blockData.get(key(x, y, z));
    }

    /** Sets a cell's material and its block data (null: the material's default). */
    void setTypeAndData(int x, int y, int z, Material material, BlockData data) {
        if (!inside(x, y, z) || material == null) return;
        putType(x, y, z, material);
        int k = key(x, y, z);
        if (data != null) {
            if (blockData == null) blockData = new HashMap<>();
            blockData.put(k, data);
        } else if (blockData != null) {
            blockData.remove(k);
        }
        if (lootTables != null) lootTables.remove(k);
    }

    LootTable getLootTable(int x, int y, int z) {
        if (lootTables == null || !inside(x, y, z)) return null;
        return lootTables.get(key(x, y, z));
    }

    void setLootTable(int x, int y, int z, LootTable table) {
        if (!inside(x, y, z)) return;
        if (table == null) {
            if (lootTables != null) lootTables.remove(key(x, y, z));
            return;
        }
        if (lootTables == null) lootTables = new HashMap<>();
        lootTables.put(key(x, y, z), table);
    }

    /** The highest non-air cell of a column, or minHeight - 1 when the column is all air. */
    int highestY(int x, int z) {
        for (int si = sections.length - 1; si >= 0; si--) {
            short[] s = sections[si];
            if (s == null) continue;
            for (int dy = 15; dy >= 0; dy--) {
                int y = minHeight + (si << 4) + dy;
                if (y >= maxHeight) continue;
                int code = s[dy << 8 | z << 4 | x];
                if (code != 0 && !MATERIALS[code - 1].isAir()) return y;
            }
        }
        return minHeight - 1;
    }
}
