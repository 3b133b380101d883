// Stand-in for the Paper API: only the members Lanridor calls.
package org.bukkit.block;

import org.bukkit.loot.LootTable;

public interface BrushableBlock extends BlockState {
    void setLootTable(LootTable table);
}
