package com.lanridor.plugin.config.islands;

import java.util.Map;

public class MaterialThemeMap {

    /**
     * Returns null if any argument is null. A missing theme falls back to "default", and so does a
     * category the theme lacks. Example: theme "desert" without "wood" yields default's "wood", or
     * null.
     */
    public static String getMaterialForTheme(Map<String, Map<String, String>> themeMap, String themeName, String materialCategory) {
        if (themeMap == null || themeName == null || materialCategory == null) {
            return null;
        }

        Map<String, String> specificTheme = themeMap.get(themeName);
        if (specificTheme == null) {
            specificTheme = themeMap.get("default"); // Fallback to default theme
            if (specificTheme == null) {
                return null; // No specific or default theme found
            }
        }

        String material = specificTheme.get(materialCategory);
        if (material == null && !themeName.equals("default")) { // Check default if specific not found and not already checking default
            Map<String, String> defaultTheme = themeMap.get("default");
            if (defaultTheme != null) {
                material = defaultTheme.get(materialCategory);
            }
        }
        return material; // Can be null if category not found in specific or default
    }
}
