/*
 * Gathers the island settings into one root object: rules, a nested theme map, spawn weight
 * entries, loot settings and spawner settings keyed by string. Every field starts as an empty
 * collection or a fresh IslandLootConfig, so a newly built instance can be read without null
 * checks. Each setter replaces its field with whatever it is given, null included.
 */
package com.lanridor.plugin.config.islands;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class IslandStructureConfig {
    private List<IslandRule> island_structure_rules = new ArrayList<>();
    /**
     * Outer keys are theme names and inner maps go from category to material string;
     * MaterialThemeMap.getMaterialForTheme accepts this shape and falls back to the "default"
     * inner map when a theme or category is absent.
     */
    private Map<String, Map<String, String>> material_theme_map = new HashMap<>();
    private List<IslandSpawnWeightConfig> base_island_spawn_weights = new ArrayList<>();
    /**
     * The default IslandLootConfig itself holds a null default table and a null map, so only this
     * outer reference is non-null at start.
     */
    private IslandLootConfig island_loot_config = new IslandLootConfig();
    private Map<String, SpawnerSettings> schematic_spawner_mobs = new HashMap<>();

    // Getters and Setters
    public List<IslandRule> getIsland_structure_rules() { return island_structure_rules; }
    public void setIsland_structure_rules(List<IslandRule> island_structure_rules) { this.island_structure_rules = island_structure_rules; }
    public Map<String, Map<String, String>> getMaterial_theme_map() { return material_theme_map; }
    public void setMaterial_theme_map(Map<String, Map<String, String>> material_theme_map) { this.material_theme_map = material_theme_map; }
    public List<IslandSpawnWeightConfig> getBase_island_spawn_weights() { return base_island_spawn_weights; }
    public void setBase_island_spawn_weights(List<IslandSpawnWeightConfig> base_island_spawn_weights) { this.base_island_spawn_weights = base_island_spawn_weights; }
    public IslandLootConfig getIsland_loot_config() { return island_loot_config; }
    public void setIsland_loot_config(IslandLootConfig island_loot_config) { this.island_loot_config = island_loot_config; }
    public Map<String, SpawnerSettings> getSchematic_spawner_mobs() { return schematic_spawner_mobs; }
    public void setSchematic_spawner_mobs(Map<String, SpawnerSettings> schematic_spawner_mobs) { this.schematic_spawner_mobs = schematic_spawner_mobs; }

    /**
     * Lists and maps print entries through their own toString, so rules and spawner settings show
     * their fields, while IslandLootConfig, having no override, prints only its default object
     * identity.
     */
    @Override
    public String toString() {
        return "IslandStructureConfig{" +
               "island_structure_rules=" + island_structure_rules +
               ", material_theme_map=" + material_theme_map +
               ", base_island_spawn_weights=" + base_island_spawn_weights +
               ", island_loot_config=" + island_loot_config +
               ", schematic_spawner_mobs=" + schematic_spawner_mobs +
               '}';
    }
}
