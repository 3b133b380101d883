package com.lanridor.plugin.config.islands;

/**
 * One entry of LootTable.items. Loot tables are parsed but read by nothing, so an entry maps no
 * fields.
 */
public class LootItemEntry {
}
