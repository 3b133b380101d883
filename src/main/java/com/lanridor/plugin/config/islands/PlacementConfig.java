/*
 * Holds an attachment's placement as two strings, one naming a main-island edge and one naming a
 * Y-level match, plus an offset map from string keys to Integer values.
 */
package com.lanridor.plugin.config.islands;

import java.util.Map;

public class PlacementConfig {
    private String relative_to_main_island_edge;
    private String y_level_match;
    /**
     * Values are boxed Integers, so looking up a missing key yields null, and unboxing that into
     * an int would throw.
     */
    private Map<String, Integer> offset;

    // Getters and Setters
    public String getRelative_to_main_island_edge() { return relative_to_main_island_edge; }
    public void setRelative_to_main_island_edge(String relative_to_main_island_edge) { this.relative_to_main_island_edge = relative_to_main_island_edge; }
    public String getY_level_match() { return y_level_match; }
    public void setY_level_match(String y_level_match) { this.y_level_match = y_level_match; }
    public Map<String, Integer> getOffset() { return offset; }
    public void setOffset(Map<String, Integer> offset) { this.offset = offset; }
}
