/*
 * Pairs a schematic path string with a double weight in a mutable bean; the path stays null and
 * the weight 0.0 until set, and no sign or range check is made.
 */
package com.lanridor.plugin.config.islands;

public class IslandSpawnWeightConfig {
    private String schematic_path;
    private double spawn_weight;

    // Getters and Setters
    public String getSchematic_path() { return schematic_path; }
    public void setSchematic_path(String schematic_path) { this.schematic_path = schematic_path; }
    public double getSpawn_weight() { return spawn_weight; }
    public void setSpawn_weight(double spawn_weight) { this.spawn_weight = spawn_weight; }
}
