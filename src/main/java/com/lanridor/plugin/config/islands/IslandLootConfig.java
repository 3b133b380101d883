/*
 * Pairs a fallback loot table with a map of loot tables keyed by string, in a mutable holder that
 * offers a no-argument and an all-fields constructor.
 */
package com.lanridor.plugin.config.islands;

import java.util.Map;

public class IslandLootConfig {
    private LootTable default_loot_table;
    private Map<String, LootTable> schematic_loot_tables;

    /**
     * Leaves both fields null; IslandStructureConfig starts from this form, so readers of either
     * field must check it for null.
     */
    public IslandLootConfig() {
    }

    /**
     * Stores both arguments by reference without copying or checking them.
     */
    public IslandLootConfig(LootTable default_loot_table, Map<String, LootTable> schematic_loot_tables) {
        this.default_loot_table = default_loot_table;
        this.schematic_loot_tables = schematic_loot_tables;
    }

    // Getters and Setters
    public LootTable getDefault_loot_table() { return default_loot_table; }
    public void setDefault_loot_table(LootTable default_loot_table) { this.default_loot_table = default_loot_table; }
    public Map<String, LootTable> getSchematic_loot_tables() { return schematic_loot_tables; }
    public void setSchematic_loot_tables(Map<String, LootTable> schematic_loot_tables) { this.schematic_loot_tables = schematic_loot_tables; }
}
