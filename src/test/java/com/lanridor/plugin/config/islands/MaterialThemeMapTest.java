/*
 * Checks material lookup by theme and key. A theme's own entry wins, a key the theme lacks comes
 * from the default theme, and an unknown theme uses the default. The result is null when neither
 * map has the key, when no default theme exists, or when the theme is null.
 */
package com.lanridor.plugin.config.islands;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Map;

import org.junit.jupiter.api.Test;

class MaterialThemeMapTest {

    /**
     * Birch defines only planks, so its log must come from default.
     */
    private final Map<String, Map<String, String>> themes = Map.of(
            "default", Map.of("planks", "OAK_PLANKS", "log", "OAK_LOG"),
            "birch", Map.of("planks", "BIRCH_PLANKS"));

    @Test
    void themeThenDefaultThenNothing() {
        assertEquals("BIRCH_PLANKS", MaterialThemeMap.getMaterialForTheme(themes, "birch", "planks"));
        assertEquals("OAK_LOG", MaterialThemeMap.getMaterialForTheme(themes, "birch", "log"));
        assertEquals("OAK_PLANKS", MaterialThemeMap.getMaterialForTheme(themes, "desert", "planks"));
        assertNull(MaterialThemeMap.getMaterialForTheme(themes, "birch", "stone"));
        assertNull(MaterialThemeMap.getMaterialForTheme(Map.of("birch", Map.of("planks", "BIRCH_PLANKS")), "desert", "planks"));
        assertNull(MaterialThemeMap.getMaterialForTheme(themes, null, "planks"));
    }
}
