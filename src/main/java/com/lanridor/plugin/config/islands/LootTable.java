/*
 * Describes one loot table as a list of item entries plus a minimum and maximum item count per
 * chest, in a mutable bean with a no-argument and an all-fields constructor.
 */
package com.lanridor.plugin.config.islands;

import java.util.List;

public class LootTable {
    private List<LootItemEntry> items;
    /**
     * Nothing ties the two counts together: min may exceed max, and both are 0 after the
     * no-argument constructor.
     */
    private int min_items_per_chest;
    private int max_items_per_chest;

    public LootTable() {
    }

    /**
     * Stores the list by reference, so later changes to the caller's list show up here.
     */
    public LootTable(List<LootItemEntry> items, int min_items_per_chest, int max_items_per_chest) {
        this.items = items;
        this.min_items_per_chest = min_items_per_chest;
        this.max_items_per_chest = max_items_per_chest;
    }

    // Getters and Setters
    public List<LootItemEntry> getItems() { return items; }
    public void setItems(List<LootItemEntry> items) { this.items = items; }
    public int getMin_items_per_chest() { return min_items_per_chest; }
    public void setMin_items_per_chest(int min_items_per_chest) { this.min_items_per_chest = min_items_per_chest; }
    public int getMax_items_per_chest() { return max_items_per_chest; }
    public void setMax_items_per_chest(int max_items_per_chest) { this.max_items_per_chest = max_items_per_chest; }
}
