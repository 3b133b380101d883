/*
 * Plans where island schematics go in a world and queues them for placement during chunk
 * population, then later picks villager spawn points on placed islands. For each world,
 * ring-shaped positions around the world centre are computed once from the world seed and kept in
 * a static map that every instance shares. When a chunk holding one of those positions is
 * populated, the position is checked for biome and empty space. A schematic is then picked by
 * configured weight, and an optional matching rule may add a rotation or mirror; the result is
 * queued on the plugin as a pending record instead of blocks being written here.
 * handleVillagerSpawningForIsland is the entry point for spawning: it uses the rule's spawn point
 * mapped through the island's rotation and mirror, or else a free spot above a workstation inside
 * the island, and static methods read or drop the cached positions.
 */
package com.lanridor.plugin.generation.populators;

import com.lanridor.plugin.PendingIslandStructureData;
import com.lanridor.plugin.LanridorPlugin;
import com.lanridor.plugin.VillagerManager;
import com.lanridor.plugin.config.ConfigManager;
import com.lanridor.plugin.config.islands.IslandRule;
import com.lanridor.plugin.config.islands.IslandSpawnWeightConfig;
import com.lanridor.plugin.data.PlacedStructureData;
import com.lanridor.plugin.services.StructureModificationService;
import com.lanridor.plugin.utils.Pair;
import com.lanridor.plugin.utils.StructureUtils;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.logging.Level;
import java.util.stream.Stream;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.World;
import org.bukkit.block.Biome;
import org.bukkit.block.Block;
import org.bukkit.block.structure.Mirror;
import org.bukkit.block.structure.StructureRotation;
import org.bukkit.entity.Villager;
import org.bukkit.generator.BlockPopulator;
import org.bukkit.generator.LimitedRegion;
import org.bukkit.generator.WorldInfo;
import org.bukkit.structure.Structure;
import org.bukkit.structure.StructureManager;
import org.bukkit.util.BlockVector;
import org.bukkit.util.Vector;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A block populator whose instances hold the plugin, its config manager and a schematic list read
 * at construction, while the computed island positions live in static state keyed by world name,
 * so a new instance for the same world reuses positions already computed.
 */
public class IslandStructurePopulator extends BlockPopulator {

    /**
     * The plugin supplies the logger, the data folder, the villager manager and the queue that
     * populate adds pending placements to.
     */
    private final LanridorPlugin plugin;
    /**
     * Read on every call rather than copied into fields, so each chunk sees the config values
     * current at that moment.
     */
    private final ConfigManager configManager;
    /**
     * Every regular file ending in ".nbt" found anywhere under the plugin's "schematics" folder
     * when this instance was built; files added to the folder later are not seen until a new
     * instance loads the list again.
     */
    private final List<File> islandSchematics;

    /**
     * Computed positions per world name. A world with placement disabled or with no rings gets an
     * empty list, so its presence still means "already computed" and the work is not repeated.
     * Entries stay until clearCachedLocationsForWorld removes them.
     */
    private static final ConcurrentMap<String, List<Location>> worldIslandStructureLocations = new ConcurrentHashMap<>();

    // List of materials considered as profession workstations for villager spawning.
    private static final List<Material> PROFESSION_WORKSTATIONS = Arrays.asList(
            Material.BARREL,
            Material.BLAST_FURNACE,
            Material.BREWING_STAND,
            Material.CARTOGRAPHY_TABLE,
            Material.CAULDRON,
            Material.COMPOSTER,
            Material.FLETCHING_TABLE,
            Material.GRINDSTONE,
            Material.LECTERN,
            Material.LOOM,
            Material.SMITHING_TABLE,
            Material.SMOKER,
            Material.STONECUTTER
    );


    /**
     * Only the schematic list is loaded here; position computation waits until the first
     * ensureStructuresPrecalculated or populate call for a world.
     */
    public IslandStructurePopulator(LanridorPlugin plugin, World world) {
        this.plugin = plugin;
        this.configManager = plugin.getConfigManager();
        // Walks the file system at construction, so a large schematics tree slows creation of the
        // populator, not chunk generation.
        this.islandSchematics = loadIslandSchematics();
    }

    /**
     * Ensures that the structure locations for the given world have been pre-calculated.
     *
     * @param world The world for which to ensure structure locations are pre-calculated.
     */
    public synchronized void ensureStructuresPrecalculated(World world) {
        // populate passes a world it has already checked, so this branch only matters for outside
        // callers.
        if (world == null) {
            plugin.getLogger().warning("ensureStructuresPrecalculated called with a null world. Aborting.");
            return;
        }
        // The check and the computation both run under this instance's lock, so chunks populated
        // at the same time on different threads cannot start a second computation through this
        // instance while the first is still running.
        if (!worldIslandStructureLocations.containsKey(world.getName())) {
            plugin.getLogger().fine("Pre-calculation needed for world: " + world.getName() + ". Performing now.");
            precalculateAllStructureLocations(world); // Synchronous call
        } else {
            plugin.getLogger().finer("Structure locations already pre-calculated for world: " + world.getName());
        }
    }

    /**
     * Pre-calculates all potential spawn locations for island structures for a given world.
     */
    private void precalculateAllStructureLocations(World world) {
        // A null world is logged as severe here because the public caller has already filtered it
        // out.
        if (world == null) {
            plugin.getLogger().severe("precalculateAllStructureLocations called with a null world. This should not happen.");
            return;
        }

        String worldName = world.getName();
        // The empty list cached here keeps holding this world even if the feature is later enabled
        // in config; the cache entry must be cleared for positions to be computed.
        if (!configManager.isIslandStructuresEnabled()) {
            plugin.getLogger().info("Island Structure placement is disabled in config. Skipping pre-calculation for world: " + worldName);
            worldIslandStructureLocations.put(worldName, Collections.emptyList()); // Cache empty list
            return;
        }

        plugin.getLogger().fine("Pre-calculating Island Structure locations for world: " + worldName + " with seed: " + world.getSeed());
        List<Location> locationsForWorld = new ArrayList<>();
        // Seeded only by the world seed, so the same seed and config give the same positions after
        // every restart. Each nextDouble or nextInt below moves the sequence on, so adding,
        // removing or reordering a draw shifts every later position.
        Random locationRandom = new Random(world.getSeed()); // Use a seed based on the world for consistent location generation

        List<ConfigManager.IslandStructureRingConfig> ringConfigs = configManager.getAllIslandStructureRingConfigs();
        if (ringConfigs.isEmpty()) {
            plugin.getLogger().warning("No island structure distribution rings defined. No island structures will be placed for world: " + worldName);
            worldIslandStructureLocations.put(worldName, Collections.emptyList()); // Cache empty list
            return;
        }

        // Counts positions computed, not islands built; many of them may still be rejected later
        // by the biome or empty-space checks.
        int totalStructuresPlaced = 0;
        int maxTotalStructures = configManager.getMaxTotalIslandStructures();

        // Rings are handled in config order and share one overall cap. Once the cap is reached,
        // the remaining positions of the current ring and all later rings are dropped.
        for (ConfigManager.IslandStructureRingConfig ring : ringConfigs) {
            if (totalStructuresPlaced >= maxTotalStructures) {
                break;
            }

            int structuresInRing = ring.numStructures();
            // Spaces the ring's positions evenly around a full turn, for example 4 structures give
            // 90 degrees apart. A count of zero or less makes the inner loop run no times, so that
            // ring adds nothing.
            double angleBetweenStructures = 360.0 / structuresInRing;
            double initialAngleOffset;

            // "RANDOM" in any letter case draws a fresh offset from the seeded sequence, which
            // also uses up one value of it. Any other text is read as a number of degrees.
            if ("RANDOM".equalsIgnoreCase(ring.initialAngleOffsetDegrees())) {
                initialAngleOffset = locationRandom.nextDouble() * 360.0;
            } else {
                try {
                    initialAngleOffset = Double.parseDouble(ring.initialAngleOffsetDegrees());
                } catch (NumberFormatException e) {
                    // An unreadable offset falls back to 0 degrees, and no random value is drawn,
                    // so the positions that follow differ from those a "RANDOM" setting would
                    // give.
                    initialAngleOffset = 0.0;
                    plugin.getLogger().warning("Invalid angle_offset for island structure ring: " + ring.initialAngleOffsetDegrees() + ". Defaulting to 0.");
                }
            }

            for (int i = 0; i < structuresInRing; i++) {
                if (totalStructuresPlaced >= maxTotalStructures) {
                    break;
                }
                // Example: offset 45, step 90 and i = 2 give 225 degrees. With min 1000, max 2000
                // and a draw of 0.5, the distance is 1500, and cos and sin of 225 degrees are both
                // about -0.7071, so x and z both become -1060, because the int cast truncates
                // toward zero.
                double currentAngleRad = Math.toRadians(initialAngleOffset + i * angleBetweenStructures);
                // The distance is uniform from minDistance up to but not including maxDistance,
                // measured from block 0,0 of the world.
                double distance = ring.minDistance() + locationRandom.nextDouble() * (ring.maxDistance() - ring.minDistance());
                int x = (int) (Math.cos(currentAngleRad) * distance);
                int z = (int) (Math.sin(currentAngleRad) * distance);

                // Y-coordinate: random within the configured range.
                // This Y is the origin of the structure placement.
                int placementMinY = configManager.getIslandStructureMinY();
                int placementMaxY = configManager.getIslandStructureMaxY();
                // The range is inclusive: min 64 and max 128 give nextInt(65), so y runs from 64
                // to 128. Math.max(1, ...) keeps nextInt from failing when max is below min; in
                // that case y is always min.
                int y = placementMinY + locationRandom.nextInt(Math.max(1, placementMaxY - placementMinY + 1));
                // The height is clamped so the origin lies between the world's lowest block and
                // its highest buildable block.
                y = Math.max(world.getMinHeight(), Math.min(world.getMaxHeight() - 1, y)); // Clamp within world bounds

                Location potentialLocation = new Location(world, x, y, z);
                locationsForWorld.add(potentialLocation);
                totalStructuresPlaced++;
                plugin.getLogger().fine("Pre-calculated island structure location for world " + world.getName() + ": " + potentialLocation.toString());
            }
        }
        // Stored only after every ring is done, so readers never see a half-filled list for this
        // world.
        worldIslandStructureLocations.put(worldName, locationsForWorld);
        plugin.getLogger().fine("Finished pre-calculating " + locationsForWorld.size() + " island structure locations for world: " + worldName);
    }


    /**
     * Collects schematic files by walking the whole folder tree. The ".nbt" suffix test is case
     * sensitive, and a missing folder or an IOException during the walk gives an empty list, with
     * any files found before the error thrown away.
     */
    private List<File> loadIslandSchematics() {
        File pluginDataFolder = plugin.getDataFolder();
        File schematicsBaseDir = new File(pluginDataFolder, "schematics");

        if (!schematicsBaseDir.exists() || !schematicsBaseDir.isDirectory()) {
            plugin.getLogger().warning("Base schematics directory not found: " + schematicsBaseDir.getPath());
            return Collections.emptyList();
        }

        List<File> foundSchematics = new ArrayList<>();
        try (Stream<Path> paths = Files.walk(schematicsBaseDir.toPath())) {
            paths
                    .filter(Files::isRegularFile)
                    .filter(path -> path.toString().endsWith(".nbt"))
                    .map(Path::toFile)
                    .forEach(foundSchematics::add);
        } catch (IOException e) {
            plugin.getLogger().severe("Error loading island schematics recursively: " + e.getMessage());
            return Collections.emptyList(); // Return empty on error
        }
        plugin.getLogger().info("Loaded " + foundSchematics.size() + " schematics from " + schematicsBaseDir.getPath() + " and its subdirectories.");
        // Log found schematic paths for debugging
        foundSchematics.forEach(f -> plugin.getLogger().fine("Found schematic: " + f.getPath()));
        return foundSchematics;
    }

    /**
     * A schematic matched from config, with its weight and its path exactly as written in config,
     * which is the path handed on to the pending placement.
     */
    public record WeightedSchematic(File file, double weight, String configPath) {}

    // Select a random schematic based on weights defined in config
    private Pair<File, String> selectWeightedSchematic(Random random) {
        if (islandSchematics.isEmpty()) {
            plugin.getLogger().warning("No island schematics loaded, cannot select weighted schematic.");
            return null;
        }

        List<IslandSpawnWeightConfig> weightConfigs = configManager.getIslandStructureConfig().getBase_island_spawn_weights();
        if (weightConfigs == null || weightConfigs.isEmpty()) {
            plugin.getLogger().warning("No base_island_spawn_weights configured, falling back to equal probability selection from all loaded schematics.");
            // With no weights configured, findConfigPathForSchematicFile returns "schematics/"
            // plus the file's path inside the schematics folder.
            File randomFile = islandSchematics.get(random.nextInt(islandSchematics.size()));
            return new Pair<>(randomFile, findConfigPathForSchematicFile(randomFile, Collections.emptyList()));
        }

        double totalWeight = 0;
        List<WeightedSchematic> weightedSchematics = new ArrayList<>();

        for (IslandSpawnWeightConfig weightConfig : weightConfigs) {
            String expectedPathSuffix = weightConfig.getSchematic_path();
            // Config paths are resolved against the plugin data folder, not the schematics folder,
            // so an entry must begin with "schematics/" to point at a loaded file.
            File targetFileInPluginDataFolder = new File(plugin.getDataFolder(), expectedPathSuffix);
            double weight = weightConfig.getSpawn_weight();
            
            File matchingFile = null;
            for (File schematicFile : islandSchematics) {
                try {
                    // Canonical paths are compared so that separators, "." and ".." parts and
                    // symbolic links do not stop two spellings of the same file from matching. An
                    // IOException for one file only skips that file.
                    if (schematicFile.getCanonicalPath().equals(targetFileInPluginDataFolder.getCanonicalPath())) {
                        matchingFile = schematicFile;
                        break;
                    }
                } catch (IOException e) {
                    plugin.getLogger().warning("IOException comparing paths: " + schematicFile.getPath() + " and "
                            + targetFileInPluginDataFolder.getPath() + " - " + e.getMessage());
                }
            }
            
            // An entry with weight zero or below is dropped without a warning. Two entries naming
            // the same file are both kept, so that file's chance is their weights added together.
            if (matchingFile != null && weight > 0) {
                weightedSchematics.add(new WeightedSchematic(matchingFile, weight, expectedPathSuffix));
                totalWeight += weight;
                plugin.getLogger().fine("Added weighted schematic: " + matchingFile.getName() + " (path: " + expectedPathSuffix
                        + ") with weight " + weight);
            } else if (matchingFile == null) {
                plugin.getLogger().warning("Configured schematic (path: " + expectedPathSuffix + ", expected absolute: " + targetFileInPluginDataFolder.getPath() + ") not found among loaded schematics.");
                // The full list of available files is printed at info level, but only when FINE
                // logging is turned on.
                if (plugin.getLogger().isLoggable(Level.FINE)) {
                    plugin.getLogger().info("[Debug] Available schematics for matching (" + islandSchematics.size() + " total):");
                    islandSchematics.forEach(sf -> plugin.getLogger().info(" - " + sf.getPath()));
                }
            }
        }

        if (weightedSchematics.isEmpty()) {
            plugin.getLogger().warning("No valid weighted schematics found after matching with config, falling back to equal probability selection from all loaded schematics (if any).");
            if (islandSchematics.isEmpty()) return null;
            File randomFile = islandSchematics.get(random.nextInt(islandSchematics.size()));
            // Attempt to find config path for this randomly selected file if possible
            String randomConfigPath = findConfigPathForSchematicFile(randomFile, weightConfigs);
            if (randomConfigPath == null) {
                // Fall back to the path relative to the schematics folder
                 File schematicsDir = new File(plugin.getDataFolder(), "schematics");
                 randomConfigPath = schematicsDir.toPath().relativize(randomFile.toPath()).toString().replace("\\", "/");
            }
            return new Pair<>(randomFile, randomConfigPath != null ? randomConfigPath : randomFile.getName());
        }

        // Select based on weights using cumulative distribution
        double randomValue = random.nextDouble() * totalWeight;
        double cumulativeWeight = 0.0;
        for (WeightedSchematic weightedSchematic : weightedSchematics) {
            cumulativeWeight += weightedSchematic.weight;
            if (randomValue < cumulativeWeight) {
                plugin.getLogger().fine("Selected weighted schematic: " + weightedSchematic.file.getName() + " (path: " + weightedSchematic.configPath + ", random: " + String.format("%.4f", randomValue) + ", cumulative: " + String.format("%.4f", cumulativeWeight) + ")");
                return new Pair<>(weightedSchematic.file, weightedSchematic.configPath);
            }
        }

        // Fallback if no weight bucket was hit
        WeightedSchematic lastSchematic = weightedSchematics.get(weightedSchematics.size() - 1);
        plugin.getLogger().fine("Fallback to last weighted schematic: " + lastSchematic.file.getName() + " (path: "
                + lastSchematic.configPath + ")");
        return new Pair<>(lastSchematic.file, lastSchematic.configPath);
    }

    // Helper method to find the config path for a given schematic file
    private String findConfigPathForSchematicFile(File schematicFile, List<IslandSpawnWeightConfig> weightConfigs) {
        File schematicsBaseDir = new File(plugin.getDataFolder(), "schematics");
        String relativePath = schematicsBaseDir.toPath().relativize(schematicFile.toPath()).toString().replace("\\", "/");

        for (IslandSpawnWeightConfig wc : weightConfigs) {
            // The config path may be relative to the schematics folder or to the plugin data folder
            if (wc.getSchematic_path().equals(relativePath)) return wc.getSchematic_path();
            if (wc.getSchematic_path().equals("schematics/" + relativePath)) return wc.getSchematic_path();

        }
        // No configured entry matched: use the path relative to the plugin data folder
        return "schematics/" + relativePath;
    }


    // Helper method to check if a schematic name matches a pattern (e.g., "Evil_*", "*suffix", "prefix*")
    private boolean matchesSchematicPattern(String schematicName, String pattern) {
        if (pattern == null || pattern.isEmpty()) {
            return false; // No pattern means no match for specific rules
        }
        // Must be tested before the contains case, because substring(1, 0) on a lone "*" would
        // throw. "**" reaches the contains case with an empty text and matches every name.
        if (pattern.equals("*")) {
            return true; // Wildcard matches all
        }
        if (pattern.startsWith("*") && pattern.endsWith("*")) {
            // Contains: *contains*
            String contains = pattern.substring(1, pattern.length() - 1);
            return schematicName.contains(contains);
        }
        if (pattern.startsWith("*")) {
            // Ends with: *suffix
            String suffix = pattern.substring(1);
            return schematicName.endsWith(suffix);
        }
        if (pattern.endsWith("*")) {
            // Starts with: prefix*
            String prefix = pattern.substring(0, pattern.length() - 1);
            return schematicName.startsWith(prefix);
        }
        // Exact match
        return schematicName.equals(pattern);
    }


    @Override
    public void populate(@NotNull WorldInfo worldInfo, @NotNull Random random, int chunkX, int chunkZ, @NotNull LimitedRegion limitedRegion) {
        // The live World is looked up by UID because its seed, its name and Location objects are
        // needed; a world that is not loaded yet skips the chunk.
        World world = plugin.getServer().getWorld(worldInfo.getUID());
        if (world == null) {
            plugin.getLogger().warning("IslandStructurePopulator: World not found for " + worldInfo.getName() + ". Cannot populate chunk " + chunkX + "," + chunkZ);
            return;
        }
        String worldName = world.getName();

        // Pre-calculate the locations for this world if not done yet
        ensureStructuresPrecalculated(world);

        // Tested after the cache is filled, so a feature switched off in config stops placement
        // even when positions were computed earlier.
        if (!configManager.isIslandStructuresEnabled()) {
            return; // Feature disabled
        }

        List<Location> locationsInThisWorld = worldIslandStructureLocations.get(worldName);
        if (locationsInThisWorld == null || locationsInThisWorld.isEmpty()) {
            plugin.getLogger().fine("No precalculated island structure locations for world " + worldName + " or feature disabled. Skipping populate for chunk " + chunkX + "," + chunkZ);
            return;
        }

        // Iterate through precalculated locations, not random ones
        for (Location predeterminedLocation : locationsInThisWorld) {
            // Check if the current chunk contains this predetermined location
            int structureChunkX = predeterminedLocation.getBlockX() >> 4;
            int structureChunkZ = predeterminedLocation.getBlockZ() >> 4;

            // Every cached position is tested for every chunk, so the cost per chunk grows with
            // the number of positions. Each position is acted on only in the single chunk that
            // holds its origin.
            if (chunkX == structureChunkX && chunkZ == structureChunkZ) {
                plugin.getLogger().fine("IslandStructurePopulator: Chunk " + chunkX + "," + chunkZ + " matches a predetermined structure location: " + predeterminedLocation.toString());

                // Biome filter at the exact location
                Biome currentBiome = limitedRegion.getBiome(predeterminedLocation.getBlockX(), predeterminedLocation.getBlockY(), predeterminedLocation.getBlockZ());
                List<String> allowedBiomes = configManager.getFeatureAllowedBiomes("generation.features.island_structures");
                List<String> disallowedBiomes = configManager.getFeatureDisallowedBiomes("generation.features.island_structures");

                // The disallowed list is checked first, so a biome named in both lists is
                // rejected.
                if (!disallowedBiomes.isEmpty() && disallowedBiomes.contains(currentBiome.name())) {
                     plugin.getLogger().fine("IslandStructurePopulator: Location " + predeterminedLocation.toString() + " is in a disallowed biome (" + currentBiome.name() + "). Skipping placement.");
                    continue; // Skip this predetermined location if in disallowed biome
                }

                // An empty allowed list means any biome not disallowed passes.
                if (!allowedBiomes.isEmpty() && !allowedBiomes.contains(currentBiome.name())) {
                     plugin.getLogger().fine("IslandStructurePopulator: Location " + predeterminedLocation.toString() + " is not in an allowed biome (" + currentBiome.name() + "). Skipping placement.");
                    continue; // Skip this predetermined location if not in allowed biome (if specified)
                }

                // Check that the column around the origin is empty
                boolean isAreaVoid = true;
                int checkRadius = 2;
                for (int scanY = predeterminedLocation.getBlockY() - checkRadius; scanY <= predeterminedLocation.getBlockY() + checkRadius; scanY++) {
                    // Heights outside the world are skipped instead of being read from the region.
                    if (scanY < worldInfo.getMinHeight() || scanY >= worldInfo.getMaxHeight()) continue;
                    Material matAtOrigin = limitedRegion.getType(predeterminedLocation.getBlockX(), scanY, predeterminedLocation.getBlockZ());
                    if (matAtOrigin != Material.AIR) { // If the origin column is not air, consider it obstructed.
                        isAreaVoid = false;
                        plugin.getLogger().fine("IslandStructurePopulator: Location " + predeterminedLocation.toString() + " is NOT void at origin Y levels. Found " + matAtOrigin + ". Skipping placement.");
                        break;
                    }
                }
                if (!isAreaVoid) {
                    continue; // Area is not clear at the target origin, skip this spot.
                }
                plugin.getLogger().fine("IslandStructurePopulator: Location " + predeterminedLocation.toString() + " passed all checks. Attempting placement.");


                if (islandSchematics.isEmpty()) {
                    plugin.getLogger().warning("IslandStructurePopulator: No island schematics loaded, cannot place island structure at " + predeterminedLocation.toString());
                    continue; // No schematics to place for this predetermined location
                }

                // Derive the random from world seed and location so the schematic choice is deterministic.
                Random locationSpecificRandom = new Random(world.getSeed() + predeterminedLocation.hashCode());
                Pair<File, String> selection = selectWeightedSchematic(locationSpecificRandom);

                if (selection == null || selection.first() == null || selection.second() == null) {
                    plugin.getLogger().warning("IslandStructurePopulator: Failed to select schematic or its config path for location " + predeterminedLocation.toString());
                    continue;
                }
                File schematicFile = selection.first();
                String schematicConfigPath = selection.second();
                String schematicName = schematicFile.getName(); // Get schematic name

                StructureRotation finalRotation = StructureRotation.NONE;
                Mirror finalMirror = Mirror.NONE;
                IslandRule chosenRule = null;

                // Seeds combine world seed, location hash, schematic name and a purpose constant,
                // so rule choice and transforms are deterministic but use separate random sequences.
                Random chanceRandom = new Random(world.getSeed() + predeterminedLocation.hashCode() + schematicName.hashCode() + "chance".hashCode());
                
                List<IslandRule> allConfiguredRules = configManager.getIslandStructureConfig().getIsland_structure_rules();
                if (allConfiguredRules != null && !allConfiguredRules.isEmpty()) {
                    List<IslandRule> potentialRulesMatchingPattern = new ArrayList<>();
                    for (IslandRule r : allConfiguredRules) {
                        if (matchesSchematicPattern(schematicName, r.getMain_island_schematic_pattern())) {
                            potentialRulesMatchingPattern.add(r);
                        }
                    }

                    if (!potentialRulesMatchingPattern.isEmpty()) {
                        // After the shuffle, the first rule whose draw is below its
                        // application_chance wins. Example: two matching rules at 0.5 each give
                        // the first shuffled rule 50 percent, the second 25 percent and no rule 25
                        // percent. A chance of 1 or more always passes, and 0 or less never does.
                        Collections.shuffle(potentialRulesMatchingPattern, chanceRandom); // Shuffle for fairness when multiple rules match
                        for (IslandRule potentialRule : potentialRulesMatchingPattern) {
                            // Rule matches pattern, now check its application_chance
                            if (chanceRandom.nextDouble() < potentialRule.getApplication_chance()) {
                                chosenRule = potentialRule;
                                break; // Found the first suitable rule based on chance
                            }
                        }
                    }
                }

                // If a rule was chosen (i.e., its pattern matched AND it passed its chance)
                if (chosenRule != null) {
                    // A separate seed keeps the transform draws apart from the rule-choice draws.
                    // Rotation is drawn before mirroring, and that order fixes the results for a
                    // given seed.
                    Random transformRandom = new Random(world.getSeed() + predeterminedLocation.hashCode() + schematicName.hashCode() + "lanridor_transform_seed".hashCode());

                    if (chosenRule.isAllow_rotation()) {
                        // Drawn evenly over every enum constant, NONE included, so an allowed
                        // rotation can still come out unrotated; the same holds for mirroring
                        // below.
                        int rotationIndex = transformRandom.nextInt(StructureRotation.values().length);
                        finalRotation = StructureRotation.values()[rotationIndex];
                    }

                    if (chosenRule.isAllow_mirroring()) {
                        int mirrorIndex = transformRandom.nextInt(Mirror.values().length);
                        finalMirror = Mirror.values()[mirrorIndex];
                    }
                }
                // If no rule was chosen or rule didn't allow transforms, defaults (NONE) are used.

                plugin.getLogger().fine("[IslandPopulator-PlacementDetails] " +
                                "Schematic: '" + schematicName + "', " +
                                "ConfigPath: '" + schematicConfigPath + "', " +
                                "Rule: '" + (chosenRule != null ? chosenRule.getName() : "None") + "', " +
                                "Rotation: " + finalRotation + ", " +
                                "Mirror: " + finalMirror + ", " +
                        "Location: " + predeterminedLocation.getBlockX() + "," + predeterminedLocation.getBlockY() + "," + predeterminedLocation.getBlockZ()
                );

                // replace removes ".nbt" or ".schem" wherever it occurs, not only at the end. The
                // name is lower-cased and any other character a key refuses becomes "_". Files with
                // the same name in different subfolders share one key.
                NamespacedKey structureKey = new NamespacedKey(plugin, "island_structure_" + schematicName.replace(".nbt", "").replace(".schem", "").toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9/._-]", "_"));

                // Queue the structure placement using PendingIslandStructureData
                plugin.getPendingDeterministicIslandStructures().add(new PendingIslandStructureData(
                        predeterminedLocation,
                        schematicConfigPath,
                        schematicFile,
                        finalRotation,
                        finalMirror,
                        structureKey,
                        schematicName,
                        chosenRule,
                        null,
                        null,
                        true                   // placed at a precalculated location
                ));
                
                // Nothing is placed in this method. The queued record carries the location, the
                // config path, the file, the transforms, the key, the name and the chosen rule
                // used to place it afterward.
                plugin.getLogger().fine("IslandStructurePopulator: Queued placement of '" + schematicName + "' (config path: " + schematicConfigPath + ", rot: " + finalRotation + ", mirror: " + finalMirror + ", rule: " + (chosenRule != null ? chosenRule.getName() : "None") + ") at " + predeterminedLocation.toString());
            }
        }
    }

    /**
     * Tries, in order: the rule's spawn_point, then specificWorkstationLocation, then a
     * workstation found by scanning the placed island. The last two lead to the two air blocks
     * above the workstation. At most one villager with no profession is spawned, and nothing is
     * spawned if every step fails.
     */
    public void handleVillagerSpawningForIsland(PlacedStructureData mainIslandData, @Nullable Location specificWorkstationLocation, @Nullable IslandRule appliedRule) {
        Location spawnLocation = null;
        String schematicPath = mainIslandData.getSchematicPath();

        VillagerManager currentVillagerManager = plugin.getVillagerManager();
        // With no villager manager, the method returns before any structure file is read.
        if (currentVillagerManager == null) {
            plugin.getLogger().fine("[IslandPopulator-Spawn] VillagerManager is null. Skipping villager spawn for '" + schematicPath + "'. Lite mode or not initialized.");
            return;
        }

        if (appliedRule != null && appliedRule.getSpawn_point() != null) {
            IslandRule.SpawnPoint relativeSpawnPointConfig = appliedRule.getSpawn_point();
            Location islandOrigin = mainIslandData.getOrigin();
            StructureRotation islandRotation = mainIslandData.getRotation();
            Mirror islandMirror = mainIslandData.getMirror();

            // The stored schematic path is resolved against the plugin data folder, so it must
            // have the config form such as "schematics/...". The structure is loaded here only for
            // its size.
            File schematicFile = new File(plugin.getDataFolder(), mainIslandData.getSchematicPath());
            if (!schematicFile.exists()) {
                plugin.getLogger().warning("[IslandPopulator-Spawn] Schematic file not found for size calculation: " + schematicFile.getPath() + ". Cannot transform spawn point.");
            } else {
                StructureManager structureManager = Bukkit.getStructureManager();
                try {
                    Structure structure = structureManager.loadStructure(schematicFile);
                    BlockVector islandOriginalSize = structure.getSize();

                    BlockVector relativeSpawnBV = new BlockVector(
                            relativeSpawnPointConfig.getX(),
                            relativeSpawnPointConfig.getY(),
                            relativeSpawnPointConfig.getZ()
                    );

                    // The rule's point is written for the untransformed schematic. Transforming it
                    // with the original size and the island's rotation and mirror places it at the
                    // same spot of the placed island before it is added to the origin.
                    BlockVector transformedRelativeSpawnPoint = StructureUtils.transformRelativePoint(
                            relativeSpawnBV,
                            islandOriginalSize,
                            islandRotation,
                            islandMirror
                    );

                    spawnLocation = islandOrigin.clone().add(
                            transformedRelativeSpawnPoint.getX(),
                            transformedRelativeSpawnPoint.getY(),
                            transformedRelativeSpawnPoint.getZ()
                    );
                    // A spawn with zero yaw and zero pitch faces one fixed direction whatever the
                    // island's rotation.
                    spawnLocation.setYaw(0);
                    spawnLocation.setPitch(0);

                    plugin.getLogger().fine("[IslandPopulator-Spawn] Using transformed rule-defined spawn_point for '" + schematicPath +
                            "'. Rule: '" + appliedRule.getName() + "'. Original Relative: (x:" + relativeSpawnPointConfig.getX() +
                            ", y:" + relativeSpawnPointConfig.getY() + ", z:" + relativeSpawnPointConfig.getZ() + 
                            "). Transformed Relative: " + transformedRelativeSpawnPoint.toString() + 
                            ". World Spawn: " + spawnLocation.getBlockX() + "," + spawnLocation.getBlockY() + "," + spawnLocation.getBlockZ());

                } catch (IOException e) {
                    // On an IOException, or a missing file, spawnLocation stays null and the
                    // workstation steps below run instead.
                    plugin.getLogger().severe("[IslandPopulator-Spawn] IOException loading structure for size: " + schematicFile.getPath() + " - " + e.getMessage() + ". Cannot transform spawn point.");
                }
            }
        }

        if (spawnLocation == null) {
            // A workstation location passed in by the caller is used as given, without the scan.
            Location effectiveWorkstationLocation = specificWorkstationLocation;
            if (effectiveWorkstationLocation == null) {
                plugin.getLogger().fine("[IslandPopulator-Spawn] No rule spawn_point (or failed to process) and no specific workstation for '" + schematicPath + "'. Searching within island bounds...");
                // The scan loads the structure file again and reads the live world, so the
                // island's blocks must already be placed for it to find anything.
                effectiveWorkstationLocation = findWorkstationInIsland(mainIslandData);

                if (effectiveWorkstationLocation == null) {
                    plugin.getLogger().warning("[IslandPopulator-Spawn] No rule spawn_point, no specific workstation, AND no workstation found within island '" + schematicPath + "'. Cannot determine villager spawn location.");
                    return;
                }
                 plugin.getLogger().fine("[IslandPopulator-Spawn] Found a workstation ('" + effectiveWorkstationLocation.getBlock().getType() + "') at " + effectiveWorkstationLocation.toVector() + " in island '" + schematicPath + "'.");
            }
            // Returns null if either of the two blocks above the workstation is not air; that
            // reaches the warning below instead of a spawn.
            spawnLocation = findSpawnPointAboveWorkstation(effectiveWorkstationLocation);
        }

        if (spawnLocation != null) {
            // The spawn location comes either from the transformed rule point, which keeps the
            // origin's fractional parts, or from the block above a workstation.
            currentVillagerManager.spawnAndRegisterVillager(Villager.Profession.NONE, spawnLocation);
            plugin.getLogger().fine("[IslandPopulator-Spawn] Spawned villager for '" + schematicPath + "' at " + spawnLocation.getBlockX() + "," + spawnLocation.getBlockY() + "," + spawnLocation.getBlockZ() + (appliedRule != null ? " (Rule: '" + appliedRule.getName() + "')" : " (Workstation based)"));
        } else {
            plugin.getLogger().warning("[IslandPopulator-Spawn] Could not determine a suitable spawn point for island '" + schematicPath + "'.");
        }
    }

    /**
     * Scans the bounding box of an island schematic to find a profession workstation.
     *
     * @param islandData The PlacedStructureData for the main island.
     * @return The Location of the first workstation found scanning upward from the lowest layer, or null if none is found.
     */
    @Nullable
    private Location findWorkstationInIsland(PlacedStructureData islandData) {
        // Without a world there is nothing to read blocks from, so no search takes place.
        World world = islandData.getOrigin().getWorld();
        if (world == null) return null;

        // To get the size, we need to load the structure file from the schematic path.
        StructureManager structureManager = Bukkit.getStructureManager();
        File schematicFile = new File(plugin.getDataFolder(), islandData.getSchematicPath());
        Structure structure;
        try {
            // The file is read from disk on every call; a read failure ends the search with null.
            structure = structureManager.loadStructure(schematicFile);
        } catch (IOException e) {
            plugin.getLogger().severe("[IslandPopulator-Spawn] Failed to load structure for workstation search: " + islandData.getSchematicPath() + " - " + e.getMessage());
            return null;
        }

        BlockVector islandSize = structure.getSize();
        Location origin = islandData.getOrigin();
        
        StructureRotation rotation = islandData.getRotation();
        Mirror mirror = islandData.getMirror();

        plugin.getLogger().finer(String.format("[FindWorkstation] Island: %s, Origin: %s, Size: %s, Rotation: %s, Mirror: %s",
            islandData.getSchematicPath(), origin.toVector(), islandSize, rotation, mirror));

        // Iterate from the bottom layer upward and return the first workstation found
        for (int y = 0; y < islandSize.getBlockY(); y++) {
            for (int x = 0; x < islandSize.getBlockX(); x++) {
                for (int z = 0; z < islandSize.getBlockZ(); z++) {
                    Vector relativePos = new Vector(x, y, z);
                    
                    // Map the relative position to world coordinates
                    Location worldLoc = StructureModificationService.transformToWorldCoordinates(
                        relativePos, origin, islandSize, rotation, mirror);
                    
                    Block block = world.getBlockAt(worldLoc);

                    // Only the materials in PROFESSION_WORKSTATIONS count; any other block in the
                    // box is passed over.
                    if (PROFESSION_WORKSTATIONS.contains(block.getType())) {
                         plugin.getLogger().finer(String.format("[FindWorkstation] FOUND WORKSTATION: %s at Relative: (%d,%d,%d) -> World: (%d,%d,%d) for %s",
                            block.getType(), x, y, z, worldLoc.getBlockX(), worldLoc.getBlockY(), worldLoc.getBlockZ(), islandData.getSchematicPath()));
                        return worldLoc;
                    }
                }
            }
        }
        plugin.getLogger().fine(String.format("[FindWorkstation] NO workstation found for %s", islandData.getSchematicPath()));
        return null; // No workstation found
    }

    /**
     * Checks for a valid villager spawn point directly above a given workstation.
     *
     * @param workstationLocation The location of the workstation block.
     * @return A Location for the spawn point, or null if not suitable.
     */
    @Nullable
    private Location findSpawnPointAboveWorkstation(@Nullable Location workstationLocation) {
        // Null input gives null, so callers can pass a failed lookup straight through.
        if (workstationLocation == null) return null;
        World world = workstationLocation.getWorld();
        if (world == null) {
             plugin.getLogger().warning("[IslandPopulator-Spawn] World is null for workstation location, cannot check spawn point.");
             return null;
        }

        // A villager needs two free blocks: feet one block above the workstation and head two
        // blocks above.
        Location feetLoc = workstationLocation.clone().add(0, 1, 0);
        Location headLoc = workstationLocation.clone().add(0, 2, 0);

        Block blockAtFeet = world.getBlockAt(feetLoc);
        Block blockAtHead = world.getBlockAt(headLoc);

        // Check if the two blocks for the villager's feet and head are air.
        boolean feetClear = blockAtFeet.getType().isAir();
        boolean headClear = blockAtHead.getType().isAir();

        if (feetClear && headClear) {
            plugin.getLogger().finer("[IslandPopulator-Spawn] Found valid spawn point above workstation: Feet at " + feetLoc.toVector());
            // The returned location keeps the workstation location's x and z, moved up by one
            // block, with no centering added.
            return feetLoc; // The feet location is the correct spawn point
        }

        plugin.getLogger().fine("[IslandPopulator-Spawn] Space above workstation obstructed: Feet clear = " + feetClear + " (" + blockAtFeet.getType() + "), Head clear = " + headClear + " (" + blockAtHead.getType() + ")");
        return null;
    }

    // Helper method to check if a material is a door
    private boolean isDoor(Material material) {
        // Matches only the door materials listed here; any other door type gives false.
        return material == Material.OAK_DOOR ||
               material == Material.SPRUCE_DOOR ||
               material == Material.BIRCH_DOOR ||
               material == Material.JUNGLE_DOOR ||
               material == Material.ACACIA_DOOR ||
               material == Material.DARK_OAK_DOOR ||
               material == Material.CRIMSON_DOOR ||
               material == Material.WARPED_DOOR ||
               material == Material.MANGROVE_DOOR ||
               material == Material.CHERRY_DOOR ||
               material == Material.BAMBOO_DOOR ||
               material == Material.COPPER_DOOR ||
               material == Material.EXPOSED_COPPER_DOOR ||
               material == Material.WEATHERED_COPPER_DOOR ||
               material == Material.OXIDIZED_COPPER_DOOR ||
               material == Material.WAXED_COPPER_DOOR ||
               material == Material.WAXED_EXPOSED_COPPER_DOOR ||
               material == Material.WAXED_WEATHERED_COPPER_DOOR ||
               material == Material.WAXED_OXIDIZED_COPPER_DOOR ||
               material == Material.IRON_DOOR;
    }

    /**
     * Finds a suitable adjacent solid block to spawn a villager next to a door.
     * Prefers grass blocks.
     *
     * @param doorBlock The block that is a door.
     * @return A Location for the villager spawn, or null if no suitable spot is found.
     */
    private Location findSafeSpawnPointNearDoor(Block doorBlock) {
        // Checks the four blocks beside the door at the floor level below it. A grass block floor
        // is returned at once; otherwise the first solid floor in the listed order is kept. A spot
        // counts only if its floor is solid and the block above the floor is air.
        World world = doorBlock.getWorld();
        int doorX = doorBlock.getX();
        int doorY = doorBlock.getY(); // The Y level of the lower half of the door
        int doorZ = doorBlock.getZ();

        // The floor is the level below the door
        int floorYLevel = doorY - 1; 

        // The floor and the two blocks above it must lie inside the world's height range,
        // otherwise there is no spot to return.
        if (floorYLevel < world.getMinHeight() || floorYLevel + 2 >= world.getMaxHeight()) {
            return null; // Door is too low or high
        }

        // Define relative coordinates for adjacent blocks (N, S, E, W)
        int[][] adjacentOffsets = {
            {0, 1},   // North (positive Z)
            {0, -1},  // South (negative Z)
            {1, 0},   // East (positive X)
            {-1, 0}   // West (negative X)
        };

        Location bestSpawnLoc = null;
        Material preferredMaterial = Material.GRASS_BLOCK;

        for (int[] offset : adjacentOffsets) {
            int currentX = doorX + offset[0];
            int currentZ = doorZ + offset[1];

            Block floorBlock = world.getBlockAt(currentX, floorYLevel, currentZ);
            Block feetSpaceBlock = world.getBlockAt(currentX, floorYLevel + 1, currentZ);

            // Check if this is a valid spot: solid floor and air at feet level
            if (floorBlock.getType().isSolid() && 
                feetSpaceBlock.getType().isAir()) { 
                
                // Centered on the block by adding 0.5 to x and z. The y is the floor block's own
                // level and the yaw is taken from the door block's location.
                Location potentialSpawnLoc = new Location(world, currentX + 0.5, floorYLevel, currentZ + 0.5, doorBlock.getLocation().getYaw(), 0f);

                // Grass returns at once, even if a solid non-grass spot was seen earlier in the
                // order.
                if (floorBlock.getType() == preferredMaterial) {
                    // Found a GRASS_BLOCK, this is our preferred spot
                    plugin.getLogger().fine(String.format("Found adjacent GRASS block at (%d, %d, %d) for villager spawn near island door (%d, %d, %d).", 
                        currentX, floorYLevel, currentZ, doorX, doorY, doorZ));
                    return potentialSpawnLoc; 
                } else if (bestSpawnLoc == null) {
                    // Store the first non-grass solid block as a fallback if no grass block is found.
                    if (floorBlock.getType().isSolid()){ 
                         plugin.getLogger().fine(String.format("Found first valid non-grass solid block (%s) at (%d, %d, %d) near island door (%d, %d, %d).", 
                            floorBlock.getType(), currentX, floorYLevel, currentZ, doorX, doorY, doorZ));
                        // Only the first non-grass spot is kept; later non-grass spots do not
                        // replace it.
                        bestSpawnLoc = potentialSpawnLoc;
                    }
                }
            }
        }

        if (bestSpawnLoc != null) {
            return bestSpawnLoc;
        }

        plugin.getLogger().warning(String.format("Could not find any suitable adjacent spawn point for island door at (%d, %d, %d).",
            doorX, doorY, doorZ));
        return null; // No suitable solid block found adjacent to the door with clear space on floor level.
    }

    /**
     * Gives the cached positions for a world, or an empty list if none have been computed or they
     * were cleared.
     */
    public static List<Location> getIslandStructureLocationsForWorld(String worldName) {
        return worldIslandStructureLocations.getOrDefault(worldName, Collections.emptyList());
    }

    /**
     * Dropping the entry makes the next ensureStructuresPrecalculated or populate call for that
     * world compute its positions again from the current config, for example after the feature or
     * its rings have been changed.
     */
    public static void clearCachedLocationsForWorld(String worldName) {
        worldIslandStructureLocations.remove(worldName);
    }
}
