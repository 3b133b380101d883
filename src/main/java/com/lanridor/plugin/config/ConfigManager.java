/*
 * Loads the plugin's settings from the Bukkit config.yml and from a separate island structure YAML
 * file, which SnakeYAML maps onto an IslandStructureConfig object, and then serves them through
 * typed getters. The constructor calls loadConfig, which runs in a fixed order: in normal mode it
 * saves the default file, reloads, loads and checks the island structure file, then validates
 * config.yml. Validation clamps numbers into ranges, swaps inverted min/max pairs and fills in
 * some missing keys. In normal mode the corrected values are then saved back to disk. The getters
 * read the same live FileConfiguration field afterwards, so callers see the corrected values, and
 * a later loadConfig call replaces both config objects.
 */
package com.lanridor.plugin.config;

import com.lanridor.plugin.LanridorPlugin;
import com.lanridor.plugin.config.islands.AttachmentConfig;
import com.lanridor.plugin.config.islands.IslandLootConfig;
import com.lanridor.plugin.config.islands.IslandRule;
import com.lanridor.plugin.config.islands.IslandSpawnWeightConfig;
import com.lanridor.plugin.config.islands.IslandStructureConfig;
import com.lanridor.plugin.config.islands.PlacementConfig;
import com.lanridor.plugin.config.islands.SpawnerSettings;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.configuration.file.FileConfiguration;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.Constructor;

public class ConfigManager {
    private final LanridorPlugin plugin;
    /**
     * Assigned in loadConfig from plugin.getConfig(). The validators write their corrections into
     * this object and the getters read from it, so the two depend on the same instance. It is null
     * only until the constructor's loadConfig call returns.
     */
    private FileConfiguration config;
    /**
     * Replaced on every load. Each failure path in loadIslandStructureConfig assigns a new empty
     * IslandStructureConfig, so after loading it holds either the parsed file or an empty object.
     */
    private IslandStructureConfig islandStructureConfig;
    /**
     * Used both as the resource name inside the plugin JAR and as the file name in the plugin data
     * folder, so the two must match for the normal-mode copy to work.
     */
    private static final String ISLAND_STRUCTURE_CONFIG_FILE = "island_structure_config.yml";

    /**
     * One island-structure distribution ring, built by getAllIslandStructureRingConfigs. The angle
     * is kept as text because it is either "RANDOM" or a number of degrees that validation has
     * checked to lie in 0 up to but not including 360.
     */
    public record IslandStructureRingConfig(int numStructures, int minDistance, int maxDistance, String initialAngleOffsetDegrees) {}

    /**
     * Loading happens inside the constructor, so the plugin must be ready to answer isLiteMode,
     * getConfig and getResource before this object is created.
     */
    public ConfigManager(LanridorPlugin plugin) {
        this.plugin = plugin;
        loadConfig();
    }

    /**
     * Also serves as the reload entry point. Each call rereads both files and revalidates them,
     * and discards any in-memory values that were set through getConfig() and never saved.
     */
    public void loadConfig() {
        if (!plugin.isLiteMode()) {
            // saveDefaultConfig writes the bundled file only when none exists, so a user's edited
            // config.yml is kept.
            plugin.saveDefaultConfig(); // Save default config.yml to disk only in normal mode if it doesn't exist
            plugin.getLogger().info("Normal mode: Ensured config.yml is available in plugin data folder for user customization.");
        } else {
            plugin.getLogger().fine("Lite mode: Using internal config.yml from JAR. No config.yml will be saved to the plugin data folder.");
        }

        // Lite mode never writes a file, so the values here come from the configuration bundled in
        // the JAR.
        plugin.reloadConfig(); // Reloads from disk (normal mode) or re-applies embedded defaults (lite mode)
        // The reference must be taken after reloadConfig. Otherwise the validators and getters
        // would keep working on the configuration object from before the reload.
        config = plugin.getConfig();

        if (plugin.isLiteMode()) {
            // --- START LITE MODE DEBUGGING ---
            boolean logTimingsBeforeValidation = config.getBoolean("debug.log_timings"); // No default, expect it to be in JAR config
            plugin.getLogger().fine("[LITE MODE DEBUG] Value of 'debug.log_timings' (from JAR before validation): " + logTimingsBeforeValidation);
            double noiseThresholdBeforeValidation = config.getDouble("generation.noise_threshold");
            plugin.getLogger().fine("[LITE MODE DEBUG] Value of 'generation.noise_threshold' (from JAR before validation): " + noiseThresholdBeforeValidation);
            // This key is read with a default of true, so the log line shows true whenever the key
            // is absent.
            boolean somePotentiallyMissingKey = config.getBoolean("a.key.that.does.not.exist.in.jar.config", true);
            plugin.getLogger().fine("[LITE MODE DEBUG] Value of 'a.key.that.does.not.exist.in.jar.config' (expected true if missing): " + somePotentiallyMissingKey);
            // --- END LITE MODE DEBUGGING ---
        }

        // The island structure file is loaded and checked on its own, separately from config.yml
        // validation. loadGlobalConfig only writes a log line.
        loadIslandStructureConfig();
        loadGlobalConfig();

        if (!plugin.isLiteMode()) { 
            // Validation runs before saving so that the clamped, swapped and defaulted values are
            // the ones written back to config.yml.
            validateConfig();
            try {
                plugin.saveConfig();
            } catch (Exception e) {
                plugin.getLogger().log(Level.SEVERE, "Error attempting to save config.yml after load/validation in normal mode", e);
            }
        } else {
            // In lite mode the corrections live only in memory, so they are recalculated on every
            // reload.
            validateConfig(); // Validate in-memory JAR config
        }
        plugin.getLogger().info("Configuration loaded/reloaded.");
    }

    /**
     * Range checks come before each ensureMinMax call on the same pair of keys. Both values in a
     * pair are clamped to the same bounds, so swapping them afterwards keeps both inside those
     * bounds.
     */
    private void validateConfig() {
        // World height validation
        validateRange("world.height.min", -64, 320);
        validateRange("world.height.max", -64, 320);
        ensureMinMax("world.height.min", "world.height.max");

        // Biome validation
        validateRange("biomes.size_multiplier", 0.1, 10.0);

        // Generation settings
        validateRange("generation.noise_threshold", -1.0, 0.0);
        validateRange("generation.noise_horizontal_scale", 0.01, 10.0);
        validateRange("generation.noise_vertical_scale", 0.01, 10.0);

        // Biome Smoothing Validation
        validateRange("generation.biome-smoothing.radius", 1, 32);
        validateRange("generation.biome-smoothing.threshold", 0.01, 1.0);
        validateRange("generation.biome-smoothing.step", 1, 8);

        // Performance settings
        validateRange("performance.noise_cache_size", 64, 1024);
        validateRange("performance.chunks_per_tick", 1, 10);
        // The upper bound depends on the host. With 8 available processors, a configured value of
        // 12 is clamped to 8.
        validateRange("performance.max_threads", 1, Runtime.getRuntime().availableProcessors());

        // Cave settings validation
        validateRange("generation.caves.frequency", 0.001, 0.5);
        validateRange("generation.caves.threshold", 0.0, 1.0);
        validateRange("generation.caves.surface_protection_depth", 0.0, 10.0); 
        validateRange("generation.caves.surface_breach_max_threshold", 0.0, 1.0);
        // This treats the cave threshold as the lower value of the pair. For example, threshold
        // 0.9 with surface_breach_max_threshold 0.7 becomes 0.7 and 0.9.
        ensureMinMax("generation.caves.threshold", "generation.caves.surface_breach_max_threshold"); // Ensure threshold is not greater than max allowed for surface breach

        // Validate water/lava pond settings
        validateFeatureConfig("generation.features.water_ponds");
        // Only the pond and lake paths are passed here. Their depth and bottom-material checks key
        // off the words in these path strings.
        validateFeatureConfig("generation.features.lava_lakes");
        // Validate Spike settings
        validateSpikeConfig("generation.features.spikes");
        // The island-structure validator can add keys that are missing, such as enabled and
        // distribution_rings. The end portal validator skips all of its checks when its section is
        // absent.
        validateIslandStructureFeatureConfig();
        validateEndPortalIslandConfig();
    }

    /**
     * Values are compared as doubles, so int and double keys share this check. An integer range
     * such as 1 to 10 is passed as 1.0 to 10.0.
     */
    private void validateRange(String path, double min, double max) {
        // A missing key only produces a warning. No value is inserted, so the getters fall back to
        // their own defaults or to Bukkit's.
        if (!config.contains(path)) {
            plugin.getLogger().warning("Missing config value: " + path);
            return;
        }
        double value = config.getDouble(path);
        if (value < min || value > max) {
            double oldValue = value;
            // Clamps to the nearest bound. For example, generation.noise_threshold 0.3 with range
            // -1.0 to 0.0 becomes 0.0, and -2.5 becomes -1.0.
            value = Math.max(min, Math.min(max, value));
            // The corrected value is stored as a double even for integer settings. The int getters
            // still read it, since Bukkit converts any Number, so a clamped 10.0 reads back as 10.
            config.set(path, value);
            plugin.getLogger().warning(
                String.format("Config value %s was outside valid range (%.2f-%.2f). Adjusted from %.2f to %.2f",
                    path, min, max, oldValue, value)
            );
        }
    }

    /**
     * There is no contains check here, so a missing key reads as Bukkit's fallback: the embedded
     * default if there is one, otherwise 0. Example: world.height.min 200 with max 100 becomes min
     * 100 and max 200, and both are written back as doubles.
     */
    private void ensureMinMax(String minPath, String maxPath) {
        double min = config.getDouble(minPath);
        double max = config.getDouble(maxPath);
        if (min > max) {
            config.set(minPath, max);
            config.set(maxPath, min);
            plugin.getLogger().warning(
                String.format("Swapped %s and %s values as min (%.2f) was greater than max (%.2f)",
                    minPath, maxPath, min, max)
            );
        }
    }

    // World settings
    public int getHeightMin() { return config.getInt("world.height.min"); }
    /**
     * Neither height getter passes a default, so a missing key yields Bukkit's fallback.
     * validateRange only warns about a missing key and does not add it.
     */
    public int getHeightMax() { return config.getInt("world.height.max"); }

    /**
     * The biome name is lowercased before the lookup, so "PLAINS" reads biomes.enabled.plains. Any
     * biome not listed counts as enabled.
     */
    public boolean isBiomeEnabled(String biome) {
        return config.getBoolean("biomes.enabled." + biome.toLowerCase(), true);
    }

    public double getBiomeSizeMultiplier() {
        return config.getDouble("biomes.size_multiplier");
    }

    public boolean isStructureEnabled(String structure) {
        return config.getBoolean("structures.enabled." + structure.toLowerCase(), true);
    }

    /**
     * Uses the same lowercasing as the enabled check. Structures without an entry need an island
     * size of at least 32.
     */
    public int getMinIslandSizeForStructure(String structure) {
        return config.getInt("structures.min_island_size." + structure.toLowerCase(), 32);
    }

    // Performance settings
    public int getNoiseCacheSize() { return config.getInt("performance.noise_cache_size"); }
    public int getChunksPerTick() { return config.getInt("performance.chunks_per_tick"); }
    /**
     * Unlike the other performance settings, this flag has no range check. A missing key reads as
     * false unless the embedded configuration supplies it.
     */
    public boolean isMultiThreaded() { return config.getBoolean("performance.multi_threaded_generation"); }
    public int getMaxThreads() { return config.getInt("performance.max_threads"); }

    // Debugging
    public boolean isDebugEnabled() { return config.getBoolean("debug.enabled"); }
    public boolean isOreDebugEnabled() { return config.getBoolean("debug.ore_generation_markers"); }
    public boolean isTimingsEnabled() { return config.getBoolean("debug.log_timings"); }

    // Generation settings
    public double getNoiseThreshold() { return config.getDouble("generation.noise_threshold"); }
    public double getNoiseHorizontalScale() { return config.getDouble("generation.noise_horizontal_scale"); }
    public double getNoiseVerticalScale() { return config.getDouble("generation.noise_vertical_scale"); }

    // Terrain contours settings
    public boolean isTerrainContoursEnabled() {
        // The terrain contour getters carry their defaults in code and none of these keys is
        // validated, so any numeric value set in the file is passed through unchanged.
        return config.getBoolean("generation.terrain_contours.enabled", true);
    }

    public double getContourNoiseFrequency() {
        return config.getDouble("generation.terrain_contours.contour_noise.frequency", 0.008);
    }

    public int getContourNoiseOctaves() {
        return config.getInt("generation.terrain_contours.contour_noise.octaves", 3);
    }

    public double getContourNoiseLacunarity() {
        return config.getDouble("generation.terrain_contours.contour_noise.lacunarity", 2.0);
    }

    public double getContourNoiseGain() {
        return config.getDouble("generation.terrain_contours.contour_noise.gain", 0.5);
    }

    public double getDetailNoiseFrequency() {
        return config.getDouble("generation.terrain_contours.detail_noise.frequency", 0.05);
    }

    public int getDetailNoiseOctaves() {
        return config.getInt("generation.terrain_contours.detail_noise.octaves", 2);
    }

    public double getDetailNoiseLacunarity() {
        return config.getDouble("generation.terrain_contours.detail_noise.lacunarity", 2.0);
    }

    public double getDetailNoiseGain() {
        return config.getDouble("generation.terrain_contours.detail_noise.gain", 0.3);
    }

    public double getRidgeNoiseFrequency() {
        return config.getDouble("generation.terrain_contours.ridge_noise.frequency", 0.012);
    }

    public int getRidgeNoiseOctaves() {
        return config.getInt("generation.terrain_contours.ridge_noise.octaves", 4);
    }

    public double getRidgeNoiseLacunarity() {
        return config.getDouble("generation.terrain_contours.ridge_noise.lacunarity", 2.0);
    }

    public double getRidgeNoiseGain() {
        return config.getDouble("generation.terrain_contours.ridge_noise.gain", 0.6);
    }

    /**
     * The category is not lowercased here, unlike in isBiomeEnabled. The key must match the case
     * used in the file, and any missing category falls back to a height range of 0 to 5.
     */
    public int getBiomeHeightMin(String category) {
        return config.getInt("generation.terrain_contours.biome_height_multipliers." + category + ".min_height", 0);
    }

    public int getBiomeHeightMax(String category) {
        return config.getInt("generation.terrain_contours.biome_height_multipliers." + category + ".max_height", 5);
    }

    public double getBiomeRoughness(String category) {
        return config.getDouble("generation.terrain_contours.biome_height_multipliers." + category + ".roughness", 0.1);
    }

    /**
     * A missing category reads as ridges disabled.
     */
    public boolean getBiomeEnableRidges(String category) {
        return config.getBoolean("generation.terrain_contours.biome_height_multipliers." + category + ".enable_ridges", false);
    }

    // Biome enhancement settings
    public boolean isBiomeEnhancementsEnabled() {
        // These enhancement getters are never range-checked. A spawn chance outside 0 to 1 reaches
        // the callers unchanged.
        return config.getBoolean("biomes.enhancements.enabled", true);
    }

    // Cold biome enhancements
    public boolean isReplaceGrassWithSnow() {
        return config.getBoolean("biomes.enhancements.cold_biomes.replace_grass_with_snow", true);
    }

    public boolean isReplaceDirtWithCoarseDirt() {
        return config.getBoolean("biomes.enhancements.cold_biomes.replace_dirt_with_coarse_dirt", true);
    }

    // New plants configuration
    public boolean isFireflyBushEnabled() {
        return config.getBoolean("biomes.enhancements.new_plants.firefly_bush.enabled", true);
    }

    public double getFireflyBushSpawnChance() {
        return config.getDouble("biomes.enhancements.new_plants.firefly_bush.spawn_chance", 0.02);
    }

    public boolean isLeafLitterEnabled() {
        return config.getBoolean("biomes.enhancements.new_plants.leaf_litter.enabled", true);
    }

    public double getLeafLitterSpawnChance() {
        return config.getDouble("biomes.enhancements.new_plants.leaf_litter.spawn_chance", 0.05);
    }

    public int getLeafLitterMaxPerBlock() {
        return config.getInt("biomes.enhancements.new_plants.leaf_litter.max_per_block", 4);
    }

    public boolean isCactusFlowerEnabled() {
        return config.getBoolean("biomes.enhancements.new_plants.cactus_flower.enabled", true);
    }

    public double getCactusFlowerSpawnChance() {
        return config.getDouble("biomes.enhancements.new_plants.cactus_flower.spawn_chance", 0.15);
    }

    public boolean isBushEnabled() {
        return config.getBoolean("biomes.enhancements.new_plants.bush.enabled", true);
    }

    public double getBushSpawnChance() {
        return config.getDouble("biomes.enhancements.new_plants.bush.spawn_chance", 0.03);
    }

    public boolean isDryGrassEnabled() {
        return config.getBoolean("biomes.enhancements.new_plants.dry_grass.enabled", true);
    }

    public double getDryGrassSpawnChance() {
        return config.getDouble("biomes.enhancements.new_plants.dry_grass.spawn_chance", 0.08);
    }

    // Cherry Grove biome settings
    public boolean isCherryGroveEnabled() {
        // Shares the biomes.enabled.<name> switch with isBiomeEnabled instead of having a key of
        // its own, so disabling the biome there also turns this off.
        return isBiomeEnabled("cherry_grove"); // Use existing biome enabled setting
    }

    public boolean isPinkPetalsEnabled() {
        return config.getBoolean("biomes.enhancements.block_replacements.cherry_grove.enable_pink_petals", true);
    }

    // Bamboo Jungle biome settings
    public boolean isBambooJungleEnabled() {
        return isBiomeEnabled("bamboo_jungle"); // Use existing biome enabled setting
    }

    public boolean isBambooGenerationEnabled() {
        return config.getBoolean("biomes.enhancements.block_replacements.bamboo_jungle.enable_bamboo_generation", true);
    }

    public double getBambooDensity() {
        return config.getDouble("biomes.enhancements.block_replacements.bamboo_jungle.bamboo_density", 0.3);
    }

    public boolean isPodzolEnabled() {
        return config.getBoolean("biomes.enhancements.block_replacements.bamboo_jungle.enable_podzol", true);
    }

    // Pale Garden biome settings
    public boolean isPaleGardenEnabled() {
        return isBiomeEnabled("pale_garden"); // Use existing biome enabled setting
    }

    public boolean isEyeblossomEnabled() {
        return config.getBoolean("biomes.enhancements.block_replacements.pale_garden.enable_eyeblossom", true);
    }

    public double getEyeblossomSpawnChance() {
        return config.getDouble("biomes.enhancements.block_replacements.pale_garden.eyeblossom_spawn_chance", 0.05);
    }

    // Mangrove Swamp biome settings
    public boolean isMangroveSwampEnabled() {
        return isBiomeEnabled("mangrove_swamp"); // Use existing biome enabled setting
    }

    public boolean isMangroveRootsEnabled() {
        return config.getBoolean("biomes.enhancements.block_replacements.mangrove_swamp.enable_mangrove_roots", true);
    }

    public boolean isMudBlocksEnabled() {
        return config.getBoolean("biomes.enhancements.block_replacements.mangrove_swamp.enable_mud_blocks", true);
    }

    public double getMudReplacementChance() {
        return config.getDouble("biomes.enhancements.block_replacements.mangrove_swamp.mud_replacement_chance", 0.4);
    }

    // Getters for Biome Smoothing
    public int getBiomeSmoothingRadius() { return config.getInt("generation.biome-smoothing.radius", 4); }
    public double getBiomeSmoothingThreshold() { return config.getDouble("generation.biome-smoothing.threshold", 0.6); }
    public int getBiomeSmoothingStep() { return config.getInt("generation.biome-smoothing.step", 2); }


    // General utility methods
    public double getDouble(String path, double defaultValue) {
        if (config.contains(path)) {
            return config.getDouble(path);
        }
        return defaultValue;
    }

    /**
     * Same rule as getDouble. A stored double such as 7.9 is truncated to 7 by Bukkit's
     * conversion.
     */
    public int getInt(String path, int defaultValue) {
        if (config.contains(path)) {
            return config.getInt(path);
        }
        return defaultValue;
    }

    public long getLong(String path, long defaultValue) {
        if (config.contains(path)) {
            return config.getLong(path);
        }
        return defaultValue;
    }

    /**
     * Gets a boolean from the configuration.
     *
     * @param path         The path to the boolean value.
     * @param defaultValue The value to return if the path is not found.
     * @return The boolean value, or defaultValue if not found.
     */
    public boolean getBoolean(String path, boolean defaultValue) {
        if (config.contains(path)) {
            return config.getBoolean(path);
        }
        return defaultValue;
    }

    /**
     * Gets a String from the configuration.
     *
     * @param path         The path to the String value.
     * @param defaultValue The value to return if the path is not found.
     * @return The String value, or defaultValue if not found.
     */
    public String getString(String path, String defaultValue) {
        // This wrapper has no contains check and passes straight to Bukkit, so its fallback rules
        // differ from those of the numeric wrappers above.
        return config.getString(path, defaultValue);
    }

    /**
     * Gets a list of Strings from the configuration.
     *
     * @param path The path to the list of Strings.
     * @return The list of Strings, or an empty list if not found.
     */
    public List<String> getStringList(String path) {
        // Bukkit returns an empty list for a missing path, so callers can loop over the result
        // without a null check.
        return config.getStringList(path);
    }

    public Set<String> getKeys(String path, boolean deep) {
        // The section check covers both a missing path and a scalar value at that path, so
        // getConfigurationSection is never called where it would return null.
        if (config.isConfigurationSection(path)) {
            return config.getConfigurationSection(path).getKeys(deep);
        }
        return Collections.emptySet(); // Return an empty set if the path is not a section or doesn't exist
    }


    // Village Centers
    public int getVillageCenterRadius() {
        // The village and pathing getters go through the local wrappers, so each default applies
        // only when the key is absent.
        return getInt("generation.structures.village.center.requiredRadius", 300);
    }

    // Village Zone settings
    public int getMaxStructuresPerVillage() {
        return getInt("generation.structures.village.maxStructuresPerVillage", 8);
    }

    public int getMinDistanceBetweenVillages() {
        return getInt("generation.structures.village.minDistanceBetweenVillages", 600);
    }

    // Villager Pathing settings
    public boolean isVillagerPathingEnabled() {
        return getBoolean("villager_pathing.enabled", false);
    }

    public int getVillagerPathTaskInterval() {
        return getInt("villager_pathing.task_interval_ticks", 20);
    }

    public double getGrassToPathChance() {
        // Chances are fractions of 1, so 0.05 means 5 percent. Nothing here checks that they stay
        // within 0 to 1.
        return getDouble("villager_pathing.grass_to_path_chance", 0.05); // 5%
    }

    // Path degradation settings
    public boolean isPathDegradationEnabled() {
        return getBoolean("villager_pathing.path_degradation.enabled", false);
    }

    public double getPathToMossyCobbleChance() {
        // The five degradation chances are read independently. They are not normalised and nothing
        // here checks their sum.
        return getDouble("villager_pathing.path_degradation.mossy_cobblestone_chance", 0.001); // 0.1%
    }

    public double getPathToCobbleChance() {
        return getDouble("villager_pathing.path_degradation.cobblestone_chance", 0.004); // 0.4%
    }

    public double getPathToStoneChance() {
        return getDouble("villager_pathing.path_degradation.stone_chance", 0.005); // 0.5%
    }

    public double getPathToGravelChance() {
        return getDouble("villager_pathing.path_degradation.gravel_chance", 0.010); // 1.0%
    }

    public double getPathToCoarseDirtChance() {
        return getDouble("villager_pathing.path_degradation.coarse_dirt_chance", 0.03); // 3%
    }

    /**
     * This returns the live object, not a copy. Changes made through it are seen by every getter
     * and are written to disk by the next normal-mode save.
     */
    public FileConfiguration getConfig() {
        return config; // Expose the raw FileConfiguration if needed
    }

    public int getOreDebugLevel() {
        // The two debug levels are read with Bukkit's default argument. An absent key gives 0.
        return config.getInt("generation.debug.ore_level", 0);
    }

    public int getTerrainDebugLevel() {
        return config.getInt("generation.debug.terrain_level", 0);
    }

    public long getCaveSeedOffset() {
        // The cave getters pass their defaults straight to Bukkit, and the seed offset is never
        // validated.
        return config.getLong("generation.caves.seed_offset", 7891011L);
    }

    public float getCaveFrequency() {
        // Stored as a double and narrowed to float for callers. Values present in the file have
        // been clamped to 0.001 to 0.5 by validateConfig.
        return (float) config.getDouble("generation.caves.frequency", 0.08);
    }

    public double getCaveThreshold() {
        return config.getDouble("generation.caves.threshold", 0.80);
    }

    public int getCaveSurfaceProtectionDepth() {
        // Validated as a double from 0 to 10 but read as an int, so a configured 2.5 is returned
        // as 2.
        return config.getInt("generation.caves.surface_protection_depth", 5);
    }

    public double getCaveSurfaceBreachMaxThreshold() {
        return config.getDouble("generation.caves.surface_breach_max_threshold", 0.98);
    }

    /**
     * A material paired with its relative weight. getFeatureBottomMaterials only builds entries
     * whose weight is greater than zero.
     */
    public record WeightedMaterial(Material material, double weight) {}

    // --- Feature (Ponds/Lakes) Config Getters ---

    public boolean isFeatureEnabled(String featurePath) {
        // featurePath is the full section path, for example generation.features.water_ponds, and
        // each getter appends its own key. A feature without an enabled key counts as enabled.
        return getBoolean(featurePath + ".enabled", true);
    }

    public double getFeatureNoiseScale(String featurePath) {
        return getDouble(featurePath + ".noise_scale", 10.0); // Default scale
    }

    public double getFeatureThreshold(String featurePath) {
        return getDouble(featurePath + ".threshold", 0.8); // Default threshold
    }

    public int getFeatureMaxDepth(String featurePath) {
        // validateConfig clamps both depths to 1 to 16 and puts min below max, but only when the
        // feature is enabled.
        return getInt(featurePath + ".max_depth", 3);
    }

    public int getFeatureMinDepth(String featurePath) {
        return getInt(featurePath + ".min_depth", 1);
    }

    public double getFeatureNoiseOffsetX(String featurePath) {
        return getDouble(featurePath + ".noise_offset_x", 0.0);
    }

     public double getFeatureNoiseOffsetZ(String featurePath) {
        return getDouble(featurePath + ".noise_offset_z", 0.0);
    }

    public List<String> getFeatureAllowedBiomes(String featurePath) {
        // For ponds and lakes, validateFeatureConfig has already replaced a missing or non-list
        // value with an empty list, so this list is empty rather than absent.
        return getStringList(featurePath + ".allowed_biomes");
    }

     public List<String> getFeatureDisallowedBiomes(String featurePath) {
        return getStringList(featurePath + ".disallowed_biomes");
    }

    /**
     * Builds the weighted floor-material list for a feature. Entries that fail a check are skipped
     * with a warning instead of failing the whole list, and a fallback material is added only when
     * nothing valid remains.
     */
    public List<WeightedMaterial> getFeatureBottomMaterials(String featurePath) {
        List<WeightedMaterial> materials = new ArrayList<>();
        // Each list item is expected to be a map holding a string "material" and a numeric
        // "weight".
        List<Map<?, ?>> materialMaps = config.getMapList(featurePath + ".bottom_materials");
        int errorCount = 0;

        // The check on the feature path decides the fallback. A path containing "water" gets SAND,
        // one containing "lava" gets OBSIDIAN, and any other path returns an empty list.
        if (materialMaps == null || materialMaps.isEmpty()) {
            plugin.getLogger().warning("No bottom materials defined or list is empty for feature: " + featurePath + ". Using defaults if applicable.");
            if (featurePath.contains("water")) {
                materials.add(new WeightedMaterial(Material.SAND, 1.0)); // Safe default for water
                 plugin.getLogger().fine(" -> Defaulting to SAND for water feature: " + featurePath);
            } else if (featurePath.contains("lava")) {
                materials.add(new WeightedMaterial(Material.OBSIDIAN, 1.0)); // Safe default for lava
                 plugin.getLogger().fine(" -> Defaulting to OBSIDIAN for lava feature: " + featurePath);
            }
            return materials; // Return default or empty list
        }

        plugin.getLogger().fine("Parsing bottom materials for: " + featurePath);
        for (int i = 0; i < materialMaps.size(); i++) {
            Map<?, ?> matMap = materialMaps.get(i);
            String materialName = null;
            // The -1 value is only a starting marker. Every entry that reaches the add call has
            // passed the weight > 0 check.
            double weight = -1.0; // Use -1 to indicate not successfully parsed
            Material material = null;

            try {
                Object materialObj = matMap.get("material");
                // Each check uses continue, so the first failing field ends that entry and adds
                // one to errorCount. An entry therefore counts at most once, even if several
                // fields are wrong.
                if (materialObj == null) {
                    plugin.getLogger().warning("Missing 'material' key in bottom materials entry #" + (i + 1) + " for " + featurePath + ": " + matMap);
                    errorCount++;
                    continue; // Skip this entry
                }
                // Explicitly check type before casting
                if (!(materialObj instanceof String)) {
                    plugin.getLogger().warning("Invalid type for 'material' key (expected String) in bottom materials entry #" + (i + 1) + " for " + featurePath + ": " + matMap + " (Found: " + materialObj.getClass().getName() + ")");
                    errorCount++;
                    continue;
                }
                materialName = (String) materialObj;


                Object weightObj = matMap.get("weight");
                 if (weightObj == null) {
                    plugin.getLogger().warning("Missing 'weight' key in bottom materials entry #" + (i + 1) + " for " + featurePath + ": " + matMap);
                    errorCount++;
                    continue; // Skip this entry
                }
                if (!(weightObj instanceof Number)) {
                    plugin.getLogger().warning("Invalid type for 'weight' key (expected Number) in bottom materials entry #" + (i + 1) + " for " + featurePath + ": " + matMap + " (Found: " + weightObj.getClass().getName() + ")");
                    errorCount++;
                    continue;
                }

                // Any Number is accepted, so a YAML weight of 2 becomes 2.0. Weights are relative
                // to one another and do not have to add up to 1.
                weight = ((Number) weightObj).doubleValue();

                // Validate material
                material = Material.matchMaterial(materialName.toUpperCase());
                if (material == null) {
                    plugin.getLogger().warning("Invalid material name '" + materialName + "' in bottom materials entry #" + (i + 1) + " for " + featurePath);
                    errorCount++;
                    continue;
                }

                // Validate weight
                if (weight <= 0) {
                    plugin.getLogger().warning("Invalid weight '" + weight + "' (must be > 0) for material '" + materialName + "' in bottom materials entry #" + (i + 1) + " for " + featurePath);
                    errorCount++;
                    continue;
                }

                // If all checks pass:
                materials.add(new WeightedMaterial(material, weight));
                plugin.getLogger().fine("  -> Successfully parsed entry #" + (i + 1) + ": Material=" + material.name() + ", Weight=" + weight);

            } catch (ClassCastException cce) {
                plugin.getLogger().severe("Casting error processing bottom material entry #" + (i + 1) + " for " + featurePath + ": " + matMap + ". Error: " + cce.getMessage());
                errorCount++;
            } catch (Exception e) {
                plugin.getLogger().severe("Unexpected error parsing bottom material entry #" + (i + 1) + " for " + featurePath + ": " + matMap + ". Error: " + e.getMessage());
                e.printStackTrace(); // Print stack trace for unexpected errors
                errorCount++;
            }
        }

        if (errorCount > 0) {
            plugin.getLogger().warning("Finished parsing bottom materials for " + featurePath + " with " + errorCount + " errors. Loaded " + materials.size() + " valid entries.");
        } else {
             plugin.getLogger().fine("Successfully parsed all " + materials.size() + " bottom material entries for " + featurePath + ".");
        }

        // This repeats the fallback from the empty-list case. For example, a lava list whose only
        // entry names an unknown material ends up as OBSIDIAN with weight 1.0.
        if (materials.isEmpty()) {
            plugin.getLogger().severe("Failed to load ANY valid bottom materials for feature: " + featurePath + ". Feature might not generate correctly. Check config!");
            // Fall back to a safe default based on type (water/lava)
             if (featurePath.contains("water")) {
                materials.add(new WeightedMaterial(Material.SAND, 1.0));
            } else if (featurePath.contains("lava")) {
                materials.add(new WeightedMaterial(Material.OBSIDIAN, 1.0));
            }
        }

        return materials;
    }

    // --- Validation for Features ---
    private void validateFeatureConfig(String featurePath) {
        String enabledPath = featurePath + ".enabled";
        // Returning here also skips the biome-list repair at the end, so a section with no enabled
        // key keeps whatever its allowed_biomes value is.
        if (!config.contains(enabledPath)) {
            // If the 'enabled' key itself is missing, log and skip further validation for this feature
            plugin.getLogger().warning("Missing or incomplete feature configuration section (checked for 'enabled' key): " + featurePath);
            return; // Can't validate further if the primary structure is missing
        }

        // A non-boolean value only produces a warning. The next check then reads it through
        // Bukkit's fallback (the embedded default or false), not as true.
        if (!config.isBoolean(enabledPath)) {
            plugin.getLogger().warning("'enabled' key is not a boolean for feature: " + featurePath);
        }

        // Only proceed with detailed validation if the feature is enabled
        if (getBoolean(enabledPath, false)) {
            validateRange(featurePath + ".noise_scale", 0.001, 50.0);
            validateRange(featurePath + ".threshold", 0.0, 1.0);

            // Example: min_depth 5 and max_depth 3 are both inside 1 to 16, so the range checks
            // leave them and ensureMinMax swaps them to 3 and 5.
            if (featurePath.contains("water_ponds") || featurePath.contains("lava_lakes")) { // Apply depth validation only to ponds/lakes
                validateRange(featurePath + ".max_depth", 1, 16);
                validateRange(featurePath + ".min_depth", 1, 16);
                ensureMinMax(featurePath + ".min_depth", featurePath + ".max_depth");
            } else if (featurePath.contains("island_structures")) { // Specific validation for island_structures
                // Y-levels depend on world settings, get world or use vanilla defaults
                World firstWorld = Bukkit.getWorlds().isEmpty() ? null : Bukkit.getWorlds().get(0);
                int worldMinY = (firstWorld != null) ? firstWorld.getMinHeight() : -64;
                int worldMaxY = (firstWorld != null) ? firstWorld.getMaxHeight() : 320;

                validateRange(featurePath + ".min_y_level", worldMinY, worldMaxY);
                validateRange(featurePath + ".max_y_level", worldMinY, worldMaxY);
                ensureMinMax(featurePath + ".min_y_level", featurePath + ".max_y_level");
                validateRange(featurePath + ".spawn_chance_in_void_chunk", 0.0, 1.0);
            }
        }


        // This check only writes warnings and never changes the list. getFeatureBottomMaterials
        // does the actual filtering when the materials are read.
        if (featurePath.contains("water_ponds") || featurePath.contains("lava_lakes")) { // This block is for materials, apply to ponds/lakes only
            List<Map<?,?>> materialMaps = config.getMapList(featurePath + ".bottom_materials");
            if (materialMaps != null && !materialMaps.isEmpty()) {
                double totalWeight = 0;
                for(Map<?,?> matMap : materialMaps) {
                    if(!matMap.containsKey("material") || !(matMap.get("material") instanceof String)) {
                         plugin.getLogger().warning("Missing or invalid 'material' (String) in bottom materials for " + featurePath + ": " + matMap);
                    }
                    if(!matMap.containsKey("weight") || !(matMap.get("weight") instanceof Number)) {
                        plugin.getLogger().warning("Missing or invalid 'weight' (Number) in bottom materials for " + featurePath + ": " + matMap);
                    } else {
                        double weight = ((Number) matMap.get("weight")).doubleValue();
                        if (weight <= 0) {
                            plugin.getLogger().warning("Invalid weight '" + weight + "' (must be > 0) in bottom materials for " + featurePath + ": " + matMap);
                        }
                        // Weights that are zero or negative are still added to the total. For
                        // example, weights 2 and -3 give -1, which triggers the warning below.
                        totalWeight += weight;
                    }
                }
                 if (totalWeight <= 0) {
                    plugin.getLogger().warning("Total weight of bottom materials for " + featurePath + " is zero or negative. Material selection might fail.");
                }
            } else {
                 plugin.getLogger().warning("No bottom materials defined for feature: " + featurePath);
            }
        }

        // Missing or non-list biome settings are replaced with empty lists, so the feature getters
        // always find a list at this path.
        if (!config.contains(featurePath + ".allowed_biomes") || !config.isList(featurePath + ".allowed_biomes")) {
             plugin.getLogger().warning("Config value " + featurePath + ".allowed_biomes is missing or not a list.");
             config.set(featurePath + ".allowed_biomes", new ArrayList<String>()); // Set to empty list
        }
         if (!config.contains(featurePath + ".disallowed_biomes") || !config.isList(featurePath + ".disallowed_biomes")) {
             plugin.getLogger().warning("Config value " + featurePath + ".disallowed_biomes is missing or not a list.");
             config.set(featurePath + ".disallowed_biomes", new ArrayList<String>()); // Set to empty list
        }
    }

     // --- Validation for Spikes ---
    private void validateSpikeConfig(String spikePath) {
        // Follows the same pattern as validateFeatureConfig: no enabled key means no checks, and
        // the ranges are clamped only when spikes are enabled.
        String enabledPath = spikePath + ".enabled";
        if (!config.contains(enabledPath)) {
            plugin.getLogger().warning("Missing or incomplete spike configuration section (checked for 'enabled' key): " + spikePath);
            return; // Can't validate further if the primary structure is missing
        }

        if (!config.isBoolean(enabledPath)) {
            plugin.getLogger().warning("'enabled' key is not a boolean for spikes: " + spikePath);
        }

        if (getBoolean(enabledPath, false)) {
            validateRange(spikePath + ".max_length", 1, 100);
            validateRange(spikePath + ".noise_scale", 0.001, 1.0);
            validateRange(spikePath + ".glowstone_chance", 0.0, 1.0);
        }
    }

    /**
     * Validate end portal island configuration
     */
    private void validateEndPortalIslandConfig() {
        // Checks end portal island placement. The Y bounds here are fixed at -64 to 320, unlike
        // the island-structure checks, which take them from the loaded world.
        String basePath = "generation.end_portal_islands";
        String enabledPath = basePath + ".enabled";
        
        if (!config.contains(enabledPath)) {
            plugin.getLogger().warning("Missing end portal islands configuration section: " + basePath);
            return;
        }

        if (!config.isBoolean(enabledPath)) {
            plugin.getLogger().warning("'enabled' key is not a boolean for end portal islands: " + enabledPath);
        }

        if (getBoolean(enabledPath, false)) {
            // Validate placement settings
            validateRange(basePath + ".placement_y_min", -64, 320);
            validateRange(basePath + ".placement_y_max", -64, 320);
            ensureMinMax(basePath + ".placement_y_min", basePath + ".placement_y_max");
            
            // Validate total portal limit
            validateRange(basePath + ".max_total_portals", 1, 1000);
            
            // Validate schematic file path
            String schematicPath = basePath + ".schematic_file";
            // An empty string is treated the same as a missing key. Either way the path is filled
            // with the same default that getEndPortalIslandSchematicFile returns.
            if (!config.contains(schematicPath) || config.getString(schematicPath, "").isEmpty()) {
                // Only warn outside lite mode
                if (!plugin.isLiteMode()) {
                    plugin.getLogger().warning("Missing or empty schematic file path: " + schematicPath);
                }
                // Set a default value
                config.set(schematicPath, "schematics/portal/end_portal_island.nbt");
            }
            
            // Validate distribution rings
            String ringsPath = basePath + ".distribution_rings";
            if (!config.contains(ringsPath)) {
                plugin.getLogger().warning("Missing distribution rings configuration: " + ringsPath);
                // Returning here skips only the per-ring checks. Everything above has already been
                // validated.
                return;
            }
            
            // Validate each ring
            for (int i = 0; i < 8; i++) { // Check for rings 0-7
                String ringPath = ringsPath + ".ring_" + i;
                if (config.contains(ringPath)) {
                    validateRange(ringPath + ".num_portals", 1, 50);
                    validateRange(ringPath + ".min_distance", 100, 50000);
                    validateRange(ringPath + ".max_distance", 100, 50000);
                    ensureMinMax(ringPath + ".min_distance", ringPath + ".max_distance");
                    
                    // Validate angle offset
                    String angleOffsetPath = ringPath + ".initial_angle_offset_degrees";
                    if (config.contains(angleOffsetPath)) {
                        String angleValue = config.getString(angleOffsetPath, "RANDOM");
                        // "RANDOM" in any letter case is accepted as is. Any other text must parse
                        // as a number of degrees.
                        if (!"RANDOM".equalsIgnoreCase(angleValue)) {
                            try {
                                double angle = Double.parseDouble(angleValue);
                                // The range is 0 up to but not including 360. For example, "45" is
                                // kept, while "360" and "-10" are replaced by "RANDOM", as is any
                                // text that does not parse.
                                if (angle < 0 || angle >= 360) {
                                    plugin.getLogger().warning("Angle offset out of range (0-359): " + angleOffsetPath + " = " + angle);
                                    config.set(angleOffsetPath, "RANDOM");
                                }
                            } catch (NumberFormatException e) {
                                plugin.getLogger().warning("Invalid angle offset format: " + angleOffsetPath + " = " + angleValue + ". Using RANDOM.");
                                config.set(angleOffsetPath, "RANDOM");
                            }
                        }
                    }
                }
            }
        }
    }

    // --- Spike Getters ---
    public boolean isSpikesEnabled() {
        // The spike getters default to enabled when the key is missing. Values that are present
        // were clamped during validation, for example max_length to 1 to 100.
        return getBoolean("generation.features.spikes.enabled", true);
    }

    public int getSpikeMaxLength() {
        return getInt("generation.features.spikes.max_length", 45);
    }

    public double getSpikeNoiseScale() {
        return getDouble("generation.features.spikes.noise_scale", 0.05);
    }

    public double getSpikeGlowstoneChance() {
        return getDouble("generation.features.spikes.glowstone_chance", 0.1); // 10%
    }


    // Getters for end portal islands configuration
    public boolean isEndPortalIslandsEnabled() {
        return getBoolean("generation.end_portal_islands.enabled", true);
    }

    public boolean shouldIntegrateWithVanillaStrongholdSystem() {
        return getBoolean("generation.end_portal_islands.integrate_with_vanilla_stronghold_system", true);
    }

    public String getEndPortalIslandSchematicFile() {
        // The default matches the value that validateEndPortalIslandConfig writes for an empty or
        // missing path.
        return getString("generation.end_portal_islands.schematic_file", "schematics/portal/end_portal_island.nbt");
    }

    public int getEndPortalIslandPlacementYMin() {
        return getInt("generation.end_portal_islands.placement_y_min", 64);
    }

    public int getEndPortalIslandPlacementYMax() {
        return getInt("generation.end_portal_islands.placement_y_max", 200);
    }

    public int getMaxTotalEndPortals() {
        return getInt("generation.end_portal_islands.max_total_portals", 128);
    }

    /**
     * Returns null when the ring section is absent, which getAllEndPortalRingConfigs uses to skip
     * that index. Missing keys inside a ring that exists fall back to 0 portals and 1000 to 2000
     * blocks.
     */
    public EndPortalRingConfig getEndPortalRingConfig(int ringIndex) {
        String ringPath = "generation.end_portal_islands.distribution_rings.ring_" + ringIndex;
        if (!config.contains(ringPath)) {
            return null;
        }
        
        int numPortals = getInt(ringPath + ".num_portals", 0);
        int minDistance = getInt(ringPath + ".min_distance", 1000);
        int maxDistance = getInt(ringPath + ".max_distance", 2000);
        String angleOffsetStr = getString(ringPath + ".initial_angle_offset_degrees", "RANDOM");
        
        return new EndPortalRingConfig(numPortals, minDistance, maxDistance, angleOffsetStr);
    }

    /**
     * The list keeps index order and leaves out missing rings. If only ring_0 and ring_3 exist, it
     * has two entries.
     */
    public List<EndPortalRingConfig> getAllEndPortalRingConfigs() {
        List<EndPortalRingConfig> rings = new ArrayList<>();
        for (int i = 0; i < 8; i++) {
            EndPortalRingConfig ringConfig = getEndPortalRingConfig(i);
            if (ringConfig != null) {
                rings.add(ringConfig);
            }
        }
        return rings;
    }

    // Record class for ring configuration
    public record EndPortalRingConfig(int numPortals, int minDistance, int maxDistance, String initialAngleOffsetDegrees) {}

    /**
     * Only writes a log line. Nothing in the configuration is read or changed.
     */
    private void loadGlobalConfig() {
        plugin.getLogger().info("GlobalConfig initialized (placeholder).");
    }

    /**
     * Both modes end in the same place: a non-null islandStructureConfig that has then been passed
     * to validateIslandStructureConfig. Lite mode reads the JAR resource, and normal mode reads
     * the copy in the data folder.
     */
    private void loadIslandStructureConfig() {
        if (plugin.isLiteMode()) {
            // The try-with-resources closes the JAR stream. A missing resource gives a null
            // stream, which is handled below rather than thrown.
            try (InputStream inputStream = plugin.getResource(ISLAND_STRUCTURE_CONFIG_FILE)) {
                if (inputStream == null) {
                    plugin.getLogger().warning("Lite Mode: " + ISLAND_STRUCTURE_CONFIG_FILE + " not found in JAR. Using default empty config for island structures.");
                    this.islandStructureConfig = new IslandStructureConfig();
                } else {
                    LoaderOptions loaderOptions = new LoaderOptions();
                    loaderOptions.setProcessComments(true);
                    // The Constructor is given IslandStructureConfig as the root type, so the
                    // top-level YAML keys map onto that class's properties.
                    Yaml yaml = new Yaml(new Constructor(IslandStructureConfig.class, loaderOptions));
                    // SnakeYAML returns null for an empty document, which is why the result is
                    // checked for null.
                    this.islandStructureConfig = yaml.load(inputStream);
                    if (this.islandStructureConfig == null) {
                        this.islandStructureConfig = new IslandStructureConfig(); // Defensive
                        plugin.getLogger().warning("Lite Mode: " + ISLAND_STRUCTURE_CONFIG_FILE + " loaded from JAR was empty or malformed. Using default empty config.");
                    } else {
                        plugin.getLogger().fine("Lite Mode: Successfully loaded " + ISLAND_STRUCTURE_CONFIG_FILE + " from JAR.");
                    }
                }
            } catch (Exception e) {
                plugin.getLogger().log(Level.SEVERE, "Lite Mode: Exception loading " + ISLAND_STRUCTURE_CONFIG_FILE + " from JAR", e);
                this.islandStructureConfig = new IslandStructureConfig(); // Fallback
            }
        } else {
            File configFile = new File(plugin.getDataFolder(), ISLAND_STRUCTURE_CONFIG_FILE);
            if (!configFile.exists()) {
                // Passing false stops an existing file from being overwritten, and this line is
                // reached only when the file is missing.
                plugin.saveResource(ISLAND_STRUCTURE_CONFIG_FILE, false);
                plugin.getLogger().info("Normal Mode: Saved default " + ISLAND_STRUCTURE_CONFIG_FILE + " to disk.");
            }
            // Unlike config.yml, this file is only read. Nothing in this class writes changes to
            // it back to disk.
            try (InputStream inputStream = new FileInputStream(configFile)) {
                LoaderOptions loaderOptions = new LoaderOptions();
                loaderOptions.setProcessComments(true);
                Yaml yaml = new Yaml(new Constructor(IslandStructureConfig.class, loaderOptions));
                this.islandStructureConfig = yaml.load(inputStream);
                if (this.islandStructureConfig == null) {
                    this.islandStructureConfig = new IslandStructureConfig(); // Defensive
                    plugin.getLogger().warning("Normal Mode: " + ISLAND_STRUCTURE_CONFIG_FILE + " was empty or malformed after loading from disk. Using default empty config.");
                } else {
                    plugin.getLogger().info("Normal Mode: Successfully loaded " + ISLAND_STRUCTURE_CONFIG_FILE + " from disk.");
                }
            } catch (IOException e) {
                plugin.getLogger().log(Level.SEVERE, "Normal Mode: IOException loading " + ISLAND_STRUCTURE_CONFIG_FILE + " from disk", e);
                this.islandStructureConfig = new IslandStructureConfig(); // Fallback
            } catch (Exception e) {
                plugin.getLogger().log(Level.SEVERE, "Normal Mode: General Exception loading " + ISLAND_STRUCTURE_CONFIG_FILE + " from disk", e);
                this.islandStructureConfig = new IslandStructureConfig(); // Fallback
            }
        }

        if (this.islandStructureConfig == null) { // Should not be reached if fallbacks are correct
            this.islandStructureConfig = new IslandStructureConfig();
            plugin.getLogger().severe(ISLAND_STRUCTURE_CONFIG_FILE + " loading failed critically (remained null). Using new empty config object as a final fallback.");
        }
        // Loading continues with the parsed object whether or not it passes. Problems only show up
        // in the log.
        validateIslandStructureConfig(this.islandStructureConfig);
    }

    // Logs problems found in the island structure config and reports whether it is valid
    private boolean validateIslandStructureConfig(IslandStructureConfig islandStructureConfig) {
        boolean isValid = true;
        if (islandStructureConfig == null) {
            plugin.getLogger().severe("[Config Validation] " + ISLAND_STRUCTURE_CONFIG_FILE + " is null after loading!");
            return false;
        }

        // Rules Validation
        if (islandStructureConfig.getIsland_structure_rules() == null || islandStructureConfig.getIsland_structure_rules().isEmpty()) {
            plugin.getLogger().warning("[Config Validation] " + ISLAND_STRUCTURE_CONFIG_FILE + ": island_structure_rules is missing or empty.");
        } else {
            for (IslandRule rule : islandStructureConfig.getIsland_structure_rules()) {
                if (rule.getName() == null || rule.getName().trim().isEmpty()) {
                    plugin.getLogger().warning("[Config Validation] " + ISLAND_STRUCTURE_CONFIG_FILE + ": An island_structure_rule is missing a name.");
                    isValid = false;
                }
                if (rule.getMain_island_schematic_pattern() == null || rule.getMain_island_schematic_pattern().trim().isEmpty()) {
                    plugin.getLogger().warning("[Config Validation] " + ISLAND_STRUCTURE_CONFIG_FILE + ": Rule '" + rule.getName() + "' is missing main_island_schematic_pattern.");
                    isValid = false;
                }
                // A rule without attachments is allowed. When attachments do exist, each needs an
                // id, a schematic path and a placement with an edge reference.
                if (rule.getAttachments() != null) {
                    for (AttachmentConfig attachConfig : rule.getAttachments()) {
                        if (attachConfig.getId() == null || attachConfig.getId().trim().isEmpty()) {
                            plugin.getLogger().warning("[Config Validation] " + ISLAND_STRUCTURE_CONFIG_FILE + ": Rule '" + rule.getName() + "', an attachment is missing an ID.");
                            isValid = false;
                        }
                        if (attachConfig.getSchematic_path() == null || attachConfig.getSchematic_path().trim().isEmpty()) {
                            plugin.getLogger().warning("[Config Validation] " + ISLAND_STRUCTURE_CONFIG_FILE + ": Rule '" + rule.getName() + "', attachment '" + attachConfig.getId() + "' is missing schematic_path.");
                            isValid = false;
                        }
                        if (attachConfig.getPlacement() == null) {
                            plugin.getLogger().warning("[Config Validation] " + ISLAND_STRUCTURE_CONFIG_FILE + ": Rule '" + rule.getName() + "', attachment '" + attachConfig.getId() + "' is missing placement configuration.");
                            isValid = false;
                        } else {
                            PlacementConfig placement = attachConfig.getPlacement();
                            if (placement.getRelative_to_main_island_edge() == null || placement.getRelative_to_main_island_edge().trim().isEmpty()) {
                                plugin.getLogger().warning("[Config Validation] " + ISLAND_STRUCTURE_CONFIG_FILE + ": Rule '" + rule.getName() + "', attachment '" + attachConfig.getId() + "' placement is missing relative_to_main_island_edge.");
                                isValid = false;
                            }
                        }
                    }
                }
            }
        }

        // Material Theme Map Validation
        if (islandStructureConfig.getMaterial_theme_map() == null || islandStructureConfig.getMaterial_theme_map().isEmpty()) {
            plugin.getLogger().warning("[Config Validation] " + ISLAND_STRUCTURE_CONFIG_FILE + ": material_theme_map is missing or empty.");
            isValid = false;
        } else {
            // A theme map without a "default" entry fails validation, even if every other theme in
            // it is well formed.
            if (!islandStructureConfig.getMaterial_theme_map().containsKey("default")) {
                plugin.getLogger().warning("[Config Validation] " + ISLAND_STRUCTURE_CONFIG_FILE + ": material_theme_map is missing a 'default' theme.");
                isValid = false;
            }
            for (Map.Entry<String, Map<String, String>> themeEntry : islandStructureConfig.getMaterial_theme_map().entrySet()) {
                if (themeEntry.getValue() == null || themeEntry.getValue().isEmpty()) {
                    plugin.getLogger().warning("[Config Validation] " + ISLAND_STRUCTURE_CONFIG_FILE + ": Theme '" + themeEntry.getKey() + "' in material_theme_map is empty or malformed.");
                    isValid = false;
                } else {
                    for (Map.Entry<String, String> materialMapping : themeEntry.getValue().entrySet()) {
                        if (materialMapping.getKey() == null || materialMapping.getKey().trim().isEmpty()) {
                            plugin.getLogger().warning("[Config Validation] " + ISLAND_STRUCTURE_CONFIG_FILE + ": Theme '" + themeEntry.getKey() + "' has a material category that is null or empty.");
                            isValid = false;
                        }
                        if (materialMapping.getValue() == null || materialMapping.getValue().trim().isEmpty()) {
                            plugin.getLogger().warning("[Config Validation] " + ISLAND_STRUCTURE_CONFIG_FILE + ": Theme '" + themeEntry.getKey() + "' has a material name for category '" + materialMapping.getKey() + "' that is null or empty.");
                            isValid = false;
                        } else {
                            // Theme materials are checked by name, so a misspelled block name
                            // makes the whole file fail validation.
                            if (Material.matchMaterial(materialMapping.getValue()) == null) {
                                plugin.getLogger().warning("[Config Validation] " + ISLAND_STRUCTURE_CONFIG_FILE + ": Theme '" + themeEntry.getKey() + "' has an unrecognized material name '" + materialMapping.getValue() + "' for category '" + materialMapping.getKey() + ".");
                                isValid = false;
                            }
                        }
                    }
                }
            }
        }

        // Base Island Spawn Weights Validation
        if (islandStructureConfig.getBase_island_spawn_weights() == null || islandStructureConfig.getBase_island_spawn_weights().isEmpty()) {
            plugin.getLogger().warning("[Config Validation] " + ISLAND_STRUCTURE_CONFIG_FILE + ": base_island_spawn_weights is missing or empty.");
            isValid = false;
        } else {
            for (IslandSpawnWeightConfig spawnWeightConfig : islandStructureConfig.getBase_island_spawn_weights()) {
                if (spawnWeightConfig.getSchematic_path() == null || spawnWeightConfig.getSchematic_path().trim().isEmpty()) {
                    plugin.getLogger().warning("[Config Validation] " + ISLAND_STRUCTURE_CONFIG_FILE + ": A base_island_spawn_weight is missing a schematic_path.");
                    isValid = false;
                }
                // Zero passes this check, which lets an entry be listed without ever being chosen.
                // Only negative weights fail.
                if (spawnWeightConfig.getSpawn_weight() < 0) { // Allow 0 weight to exclude
                    plugin.getLogger().warning("[Config Validation] " + ISLAND_STRUCTURE_CONFIG_FILE + ": Spawn weight for '" + spawnWeightConfig.getSchematic_path() + "' is negative.");
                    isValid = false;
                }
            }
        }

        if (!isValid) {
            plugin.getLogger().severe("[Config Validation] " + ISLAND_STRUCTURE_CONFIG_FILE + " failed validation. Please check the file content and structure.");
        }
        return isValid;
    }

    /**
     * Unlike the pond and spike checks, this one repairs a missing or non-boolean enabled key by
     * setting it to true, then validates the Y levels, the structure cap and every ring found
     * under distribution_rings.
     */
    private void validateIslandStructureFeatureConfig() {
        String basePath = "generation.features.island_structures";
        String enabledPath = basePath + ".enabled";

        if (!config.contains(enabledPath)) {
            plugin.getLogger().warning("Missing island structures configuration section: " + basePath);
            // Set a default to prevent further errors
            config.set(enabledPath, true);
        }

        if (!config.isBoolean(enabledPath)) {
            plugin.getLogger().warning("'enabled' key is not a boolean for island structures: " + enabledPath + ". Defaulting to true.");
            config.set(enabledPath, true);
        }

        if (getBoolean(enabledPath, true)) { // Default to true if key is missing after attempting to set default
            // Y-levels
            World firstWorld = Bukkit.getWorlds().isEmpty() ? null : Bukkit.getWorlds().get(0);
            int worldMinY = (firstWorld != null) ? firstWorld.getMinHeight() : -64; // Vanilla overworld min
            int worldMaxY = (firstWorld != null) ? firstWorld.getMaxHeight() : 320; // Vanilla overworld max

            validateRange(basePath + ".min_y_level", worldMinY, worldMaxY);
            validateRange(basePath + ".max_y_level", worldMinY, worldMaxY);
            ensureMinMax(basePath + ".min_y_level", basePath + ".max_y_level");

            validateRange(basePath + ".max_total_structures", 0, 1000);

            String ringsPath = basePath + ".distribution_rings";
            if (config.contains(ringsPath) && config.isConfigurationSection(ringsPath)) {
                // Ring names are free-form here. Every direct child key is treated as one ring,
                // unlike the fixed ring_0 to ring_7 used for end portals.
                Set<String> ringKeys = config.getConfigurationSection(ringsPath).getKeys(false);
                // The empty-rings warning is suppressed in lite mode.
                if (ringKeys.isEmpty() && !plugin.isLiteMode()) {
                    plugin.getLogger().warning("No rings defined under " + ringsPath + ". Island structures might not spawn unless defaults are added.");
                }

                for (String ringKey : ringKeys) {
                    String currentRingPath = ringsPath + "." + ringKey;
                    validateRange(currentRingPath + ".num_structures", 0, 100);
                    validateRange(currentRingPath + ".min_distance", 0, 100000);
                    validateRange(currentRingPath + ".max_distance", 0, 100000);
                    ensureMinMax(currentRingPath + ".min_distance", currentRingPath + ".max_distance");

                    String angleOffsetPath = currentRingPath + ".initial_angle_offset_degrees";
                    // A missing angle is filled with RANDOM, so every ring has the key once
                    // validation is done. End portal rings, by contrast, are left without it.
                    if (!config.contains(angleOffsetPath)) {
                        config.set(angleOffsetPath, "RANDOM"); // Default to RANDOM if not present
                        plugin.getLogger().fine("Set default initial_angle_offset_degrees to RANDOM for " + currentRingPath);
                    } else {
                        String angleValueStr = config.getString(angleOffsetPath, "RANDOM");
                        if (!"RANDOM".equalsIgnoreCase(angleValueStr)) {
                            try {
                                double angle = Double.parseDouble(angleValueStr);
                                if (angle < 0 || angle >= 360) {
                                    plugin.getLogger().warning("Angle offset out of range (0-359): " + angleOffsetPath + " = " + angle + ". Defaulting to RANDOM.");
                                    config.set(angleOffsetPath, "RANDOM");
                                }
                            } catch (NumberFormatException e) {
                                plugin.getLogger().warning("Invalid angle offset format: " + angleOffsetPath + " = " + angleValueStr + ". Defaulting to RANDOM.");
                                config.set(angleOffsetPath, "RANDOM");
                            }
                        }
                    }
                }
            } else {
                plugin.getLogger().warning("Missing or invalid distribution_rings configuration for island_structures: " + ringsPath + ". Creating empty section.");
                // An empty section is created so the later getter finds a section and returns an
                // empty list. No rings are invented.
                config.createSection(ringsPath);
            }
        }
    }

    // --- Public Getters for Island Structures ---
    public boolean isIslandStructuresEnabled() {
        return getBoolean("generation.features.island_structures.enabled", true);
    }

    public int getMaxTotalIslandStructures() {
        // Values present in the file have been clamped to 0 to 1000. Only a missing key gives 200.
        return getInt("generation.features.island_structures.max_total_structures", 200);
    }

    /**
     * These two getters pass no default. They depend on validation having clamped the values to
     * the world's Y range, or on the embedded configuration supplying them.
     */
    public int getIslandStructureMinY() { return config.getInt("generation.features.island_structures.min_y_level"); }
    public int getIslandStructureMaxY() { return config.getInt("generation.features.island_structures.max_y_level"); }

    /**
     * Returns one record per child key, in the order the section lists them. Missing numbers fall
     * back to 0, and a missing angle falls back to "RANDOM".
     */
    public List<IslandStructureRingConfig> getAllIslandStructureRingConfigs() {
        List<IslandStructureRingConfig> rings = new ArrayList<>();
        String ringsPath = "generation.features.island_structures.distribution_rings";
        if (config.isConfigurationSection(ringsPath)) {
            Set<String> ringKeys = config.getConfigurationSection(ringsPath).getKeys(false);
            for (String ringKey : ringKeys) {
                String currentRingPath = ringsPath + "." + ringKey;
                int numStructures = getInt(currentRingPath + ".num_structures", 0);
                int minDistance = getInt(currentRingPath + ".min_distance", 0);
                int maxDistance = getInt(currentRingPath + ".max_distance", 0);
                String angleOffsetDegrees = getString(currentRingPath + ".initial_angle_offset_degrees", "RANDOM");
                rings.add(new IslandStructureRingConfig(numStructures, minDistance, maxDistance, angleOffsetDegrees));
            }
        }
        return rings;
    }
    // --- End Island Structure Getters ---

    public IslandStructureConfig getIslandStructureConfig() {
        // This is the object loaded for the current configuration, and it is replaced on each
        // loadConfig.
        return islandStructureConfig;
    }

    public IslandLootConfig getIslandLootConfig() {
        // The loot section comes straight from the loaded object, so this returns null when the
        // file has no island_loot_config.
        if (islandStructureConfig != null) {
            return islandStructureConfig.getIsland_loot_config();
        }
        return null;
    }

    public Map<String, SpawnerSettings> getSchematicSpawnerMobs() {
        // An empty map is returned instead of null when the section is missing, so callers can
        // look up schematics directly.
        if (islandStructureConfig != null && islandStructureConfig.getSchematic_spawner_mobs() != null) {
            return islandStructureConfig.getSchematic_spawner_mobs();
        }
        // Return an empty map rather than null
        return Collections.emptyMap(); 
    }
}
