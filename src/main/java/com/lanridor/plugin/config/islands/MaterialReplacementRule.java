/*
 * Links one material name found in an attachment to a material category name; both are plain
 * strings, null until set and not checked against any known material or category here.
 */
package com.lanridor.plugin.config.islands;

public class MaterialReplacementRule {
    private String source_material_in_attachment;
    private String target_material_category;

    // Getters and Setters
    public String getSource_material_in_attachment() { return source_material_in_attachment; }
    public void setSource_material_in_attachment(String source_material_in_attachment) { this.source_material_in_attachment = source_material_in_attachment; }
    public String getTarget_material_category() { return target_material_category; }
    public void setTarget_material_category(String target_material_category) { this.target_material_category = target_material_category; }
}
