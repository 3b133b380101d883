/*
 * Describes one change to a main island as four optional values: a type string, a material to
 * find, a material to put in its place, and a cap on how many to replace.
 */
package com.lanridor.plugin.config.islands;

public class MainIslandModification {
    private String type;
    private String find_material;
    private String replace_with_material;
    /**
     * Boxed so an absent cap stays null, apart from an explicit 0; unboxing it to an int without a
     * null check would throw.
     */
    private Integer max_to_replace; // Nullable

    // Getters and Setters
    public String getType() { return type; }
    public void setType(String type) { this.type = type; }
    public String getFind_material() { return find_material; }
    public void setFind_material(String find_material) { this.find_material = find_material; }
    public String getReplace_with_material() { return replace_with_material; }
    public void setReplace_with_material(String replace_with_material) { this.replace_with_material = replace_with_material; }
    public Integer getMax_to_replace() { return max_to_replace; }
    public void setMax_to_replace(Integer max_to_replace) { this.max_to_replace = max_to_replace; }
}
