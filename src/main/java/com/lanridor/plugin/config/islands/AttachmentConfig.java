/*
 * Holds one attachment's settings as a plain mutable bean: an id, a schematic path, a nested
 * placement and a list of material replacement rules. Each field has a getter and setter pair,
 * stays null until its setter runs, and is never checked.
 */
package com.lanridor.plugin.config.islands;

import java.util.List;

public class AttachmentConfig {
    private String id;
    private String schematic_path;
    private PlacementConfig placement;
    /**
     * The setter stores the given list by reference, so later changes to the caller's list show up
     * here, and it may be null.
     */
    private List<MaterialReplacementRule> material_replacements;

    // Getters and Setters
    public String getId() { return id; }
    public void setId(String id) { this.id = id; }
    public String getSchematic_path() { return schematic_path; }
    public void setSchematic_path(String schematic_path) { this.schematic_path = schematic_path; }
    public PlacementConfig getPlacement() { return placement; }
    public void setPlacement(PlacementConfig placement) { this.placement = placement; }
    public List<MaterialReplacementRule> getMaterial_replacements() { return material_replacements; }
    public void setMaterial_replacements(List<MaterialReplacementRule> material_replacements) { this.material_replacements = material_replacements; }
}
