// Stand-in for the host server: the state of suspicious sand or gravel, carrying a loot table.
package standin.server.world;

import org.bukkit.Material;
import org.bukkit.block.BrushableBlock;
import org.bukkit.block.data.BlockData;
import org.bukkit.loot.LootTable;

/**
 * Only the loot table is kept in this snapshot; the server's brushable block also carries an item
 * and a loot seed.
 */
public final class StandinBrushableBlock extends StandinBlockState implements BrushableBlock {
    private LootTable lootTable;

    StandinBrushableBlock(StandinWorld world, int x, int y, int z, Material type, BlockData data, LootTable lootTable) {
        super(world, x, y, z, type, data);
        this.lootTable = lootTable;
    }

    @Override public void setLootTable(LootTable table) { this.lootTable = table; }
    public LootTable getLootTable() { return lootTable; }

    @Override
    public boolean update(boolean force, boolean applyPhysics) {
        if (!super.update(force, applyPhysics)) return false;
        world.rawSetLootTable(x, y, z, lootTable);
        return true;
    }
}
