/*
 * Works out where portal islands go in each world, caches those spots, and builds the islands as
 * chunks are generated. On the first request for a world, a Random seeded with the world seed
 * walks the configured rings and picks one location per portal. The locations are stored in two
 * static maps keyed by world name: a set and a list that share the same Location objects. When
 * populate sees a chunk that holds one of these spots, it queues a main-thread task that copies
 * the bundled structure to a temporary file, loads it and places it. In lite mode, the static
 * getters register one spot above spawn instead.
 */
package com.lanridor.plugin.generation.populators;

import com.lanridor.plugin.LanridorPlugin;
import com.lanridor.plugin.config.ConfigManager;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.block.structure.Mirror;
import org.bukkit.block.structure.StructureRotation;
import org.bukkit.generator.BlockPopulator;
import org.bukkit.generator.LimitedRegion;
import org.bukkit.generator.WorldInfo;
import org.bukkit.structure.Structure;
import org.bukkit.structure.StructureManager;
import org.jetbrains.annotations.NotNull;

public class EndPortalIslandPopulator extends BlockPopulator {

    private final LanridorPlugin plugin;
    private final ConfigManager configManager;
    /**
     * Every generated Location is bound to this World, not to the WorldInfo passed to populate.
     */
    private final World world;

    /**
     * Having a key here marks a world as initialized, even when the set under it is empty;
     * populate and the normal-mode getters check only for the key.
     */
    private static final ConcurrentMap<String, Set<Location>> worldPortalLocations = new ConcurrentHashMap<>();
    /**
     * Holds the same Location instances as worldPortalLocations, in generation order, and keeps
     * duplicates that the set would merge.
     */
    private static final ConcurrentMap<String, List<Location>> worldStrongholdLocations = new ConcurrentHashMap<>();

    public EndPortalIslandPopulator(LanridorPlugin plugin, World world) {
        this.plugin = plugin;
        this.configManager = plugin.getConfigManager();
        this.world = world;
    }

    /**
     * Skips the work when there is no config manager or the feature is disabled, and leaves no key
     * behind in either case. The Random made here does not shape the layout, because
     * initializePortalLocationsForWorld seeds its own from the same seed.
     */
    public static void ensureInitializedForWorld(LanridorPlugin plugin, World world) {
        String worldName = world.getName();
        ConfigManager cm = plugin.getConfigManager();
        if (cm == null) {
            plugin.getLogger().warning("ConfigManager is null in EndPortalIslandPopulator.ensureInitializedForWorld for world " + worldName + ". Skipping initialization.");
            return;
        }
        if (!cm.isEndPortalIslandsEnabled()) {
            return;
        }
        if (!worldPortalLocations.containsKey(worldName)) {
            plugin.getLogger().fine("Proactively initializing End Portal Island locations for world: " + worldName + " on plugin enable.");
            Random worldRandom = new Random(world.getSeed());
            EndPortalIslandPopulator tempPopulator = new EndPortalIslandPopulator(plugin, world);
            tempPopulator.initializePortalLocationsForWorld(world, worldRandom);
        }
    }
    
    /**
     * Stores clones, so later changes to the caller's Location do not reach the cache. A repeated
     * equal location is merged in the set but appended again to the list.
     */
    public static void registerLiteModePortalLocation(String worldName, Location location) {
        worldPortalLocations.computeIfAbsent(worldName, k -> ConcurrentHashMap.newKeySet()).add(location.clone());
        worldStrongholdLocations.computeIfAbsent(worldName, k -> new ArrayList<>()).add(location.clone());
    }

    @Override
    public void populate(@NotNull WorldInfo worldInfo, @NotNull Random random, int chunkX, int chunkZ,
                       @NotNull LimitedRegion limitedRegion) {
        // In lite mode this populator places nothing; lite-mode spots get into the maps only
        // through registerLiteModePortalLocation.
        if (plugin.isLiteMode()) {
            return;
        }
        if (!configManager.isEndPortalIslandsEnabled()) {
            return;
        }

        String worldName = worldInfo.getName();
        // The first chunk populated for a world computes the whole layout; the chunk's random has
        // no effect on it.
        if (!worldPortalLocations.containsKey(worldName)) {
            initializePortalLocationsForWorld(worldInfo, random);
        }
        
        Set<Location> portalLocations = worldPortalLocations.get(worldName);
        // The entry can still be missing if clearCachedLocationsForWorld ran between the
        // initialization and this read.
        if (portalLocations == null) return;

        int chunkWorldX = chunkX * 16;
        int chunkWorldZ = chunkZ * 16;

        // Checks every cached location on every chunk, so the cost grows with the total portal
        // count.
        for (Location portalLocation : portalLocations) {
            // Shifting right by 4 is floor division by 16, so negative blocks land in the right
            // chunk: x = -1 gives chunk -1 and x = 37 gives chunk 2.
            int portalChunkX = portalLocation.getBlockX() >> 4;
            int portalChunkZ = portalLocation.getBlockZ() >> 4;

            if (portalChunkX == chunkX && portalChunkZ == chunkZ) {
                // The island is placed later through the live world, not the limitedRegion, so it
                // is not confined to this chunk's region.
                schedulePortalPlacement(portalLocation);
                plugin.getLogger().fine("Scheduled End Portal Island placement at " +
                    portalLocation.getBlockX() + ", " + portalLocation.getBlockY() + ", " + portalLocation.getBlockZ());
            }
        }
    }

    /**
     * The random parameter is unused. The layout depends only on the world seed and the config, so
     * repeated runs give the same coordinates.
     */
    private void initializePortalLocationsForWorld(WorldInfo worldInfo, Random random) {
        String worldName = worldInfo.getName();
        Set<Location> portalLocations = new HashSet<>();
        List<Location> strongholdLocations = new ArrayList<>();
        Random worldRandom = new Random(worldInfo.getSeed());

        List<ConfigManager.EndPortalRingConfig> ringConfigs = configManager.getAllEndPortalRingConfigs();
        int totalPortalsPlaced = 0;
        int maxTotalPortals = configManager.getMaxTotalEndPortals();

        plugin.getLogger().fine("Initializing End Portal Island locations for world: " + worldName);
        plugin.getLogger().fine("Found " + ringConfigs.size() + " distribution rings configured");

        // Rings are handled in config order, and the maxTotalPortals cap can cut later rings short
        // or skip them entirely.
        for (int ringIndex = 0; ringIndex < ringConfigs.size() && totalPortalsPlaced < maxTotalPortals; ringIndex++) {
            ConfigManager.EndPortalRingConfig ringConfig = ringConfigs.get(ringIndex);
            plugin.getLogger().fine("Processing ring " + ringIndex + ": " + 
                ringConfig.numPortals() + " portals, distance " + 
                ringConfig.minDistance() + "-" + ringConfig.maxDistance());

            // Calculate the initial angle offset for this ring
            double initialAngleOffset;
            // "RANDOM" is matched in any letter case. Every draw uses the same seeded sequence, so
            // changing an earlier ring alters the random offsets, distances and heights of later
            // rings.
            if ("RANDOM".equalsIgnoreCase(ringConfig.initialAngleOffsetDegrees())) {
                initialAngleOffset = worldRandom.nextDouble() * 360.0;
            } else {
                try {
                    // Accepts any double, including negative values and values of 360 or more.
                    initialAngleOffset = Double.parseDouble(ringConfig.initialAngleOffsetDegrees());
                } catch (NumberFormatException e) {
                    plugin.getLogger().warning("Invalid angle offset for ring " + ringIndex + ": " + 
                        ringConfig.initialAngleOffsetDegrees() + ". Using random.");
                    initialAngleOffset = worldRandom.nextDouble() * 360.0;
                }
            }

            // Calculate angle step for this ring
            double angleStep = 360.0 / ringConfig.numPortals();

            // Place portals in this ring
            for (int portalIndex = 0; portalIndex < ringConfig.numPortals() && totalPortalsPlaced < maxTotalPortals; portalIndex++) {
                // Calculate angle for this portal
                double angle = initialAngleOffset + (portalIndex * angleStep);
                // Worked example: offset 350 with 4 portals gives a step of 90, so portal 1 is at
                // 440 % 360 = 80. A negative angle stays negative under %, which cos and sin
                // handle. A ring with zero portals divides 360 by 0, giving Infinity rather than
                // an exception, and its loop never runs.
                angle = angle % 360.0;

                // Calculate distance for this portal
                int distance = ringConfig.minDistance() + 
                    worldRandom.nextInt(ringConfig.maxDistance() - ringConfig.minDistance() + 1);

                // Convert angle to radians and calculate coordinates
                double radians = Math.toRadians(angle);
                // The distance is drawn inclusively from minDistance to maxDistance; if max is
                // below min, nextInt gets a bound of zero or less and throws. Example: distance
                // 1000 at 80° gives x = round(173.6) = 174 and z = round(984.8) = 985.
                int x = (int) Math.round(distance * Math.cos(radians));
                int z = (int) Math.round(distance * Math.sin(radians));

                // Calculate Y coordinate
                int minY = configManager.getEndPortalIslandPlacementYMin();
                // The Y bounds are read again for each portal. The height is inclusive of both
                // ends, and nextInt throws if maxY is below minY.
                int maxY = configManager.getEndPortalIslandPlacementYMax();
                int y = minY + worldRandom.nextInt(maxY - minY + 1);

                Location portalLocation = new Location(world, x, y, z);
                // If two portals round to the same block, the set merges them but the list and
                // totalPortalsPlaced count both.
                portalLocations.add(portalLocation);
                strongholdLocations.add(portalLocation);
                totalPortalsPlaced++;

                plugin.getLogger().fine("Generated End Portal Island location " + totalPortalsPlaced + 
                    ": (" + x + ", " + y + ", " + z + ") at angle " + 
                    String.format("%.1f", angle) + "° and distance " + distance);
            }
        }

        // The maps are filled only after the whole layout is built, and put replaces any existing
        // entry, including lite-mode registrations.
        worldPortalLocations.put(worldName, portalLocations);
        worldStrongholdLocations.put(worldName, strongholdLocations);
        plugin.getLogger().fine("Generated " + totalPortalsPlaced + " End Portal Island locations for world: " + worldName);

        // Only logs here; nothing in this class passes the list on.
        if (configManager.shouldIntegrateWithVanillaStrongholdSystem()) {
            plugin.getLogger().fine("Vanilla stronghold system integration enabled. Locations will be provided via LanridorStructureListener.");
        }
    }

    private void schedulePortalPlacement(Location location) {
        // runTask runs the placement on the main server thread in a later tick. Exceptions are
        // caught and logged so they stay inside the task.
        plugin.getServer().getScheduler().runTask(plugin, () -> {
            try {
                placeEndPortalIsland(location);
            } catch (Exception e) {
                plugin.getLogger().log(Level.SEVERE, "Error placing End Portal Island at " + location, e);
            }
        });
    }

    /**
     * Copies the bundled resource to a fresh temporary .nbt file each time, loads it with
     * loadStructure(File), then deletes the file in the finally block.
     */
    private void placeEndPortalIsland(Location location) {
        String schematicPath = configManager.getEndPortalIslandSchematicFile();
        plugin.getLogger().fine("Attempting to place End Portal Island from: " + schematicPath + " at " + location);

        StructureManager bukkitStructureManager = Bukkit.getStructureManager();
        File schematicFile = null;

        try (InputStream schematicStream = plugin.getResource(schematicPath)) {
            if (schematicStream == null) {
                plugin.getLogger().severe("Could not find End Portal Island schematic resource: " + schematicPath);
                return;
            }
            File dataFolder = plugin.getDataFolder();
            if (!dataFolder.exists()) {
                 if (dataFolder.mkdirs()) {
                     plugin.getLogger().fine("Created plugin data folder: " + dataFolder.getAbsolutePath());
                 } else {
                     plugin.getLogger().severe("Failed to create plugin data folder: " + dataFolder.getAbsolutePath());
                     // With a null directory, File.createTempFile falls back to the system default
                     // temporary directory.
                     dataFolder = null;
                 }
            } 
            schematicFile = File.createTempFile("end_portal_island_", ".nbt", dataFolder);
            
            // REPLACE_EXISTING is needed because createTempFile has already made an empty file,
            // and Files.copy would otherwise throw FileAlreadyExistsException.
            Files.copy(schematicStream, schematicFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
            
            Structure structure = bukkitStructureManager.loadStructure(schematicFile);
            if (structure != null) {
                // The location is the structure's origin corner, not its center. Entities are
                // included, there is no rotation or mirroring, and palette 0 is used. Integrity
                // 1.0 places every block, so the unseeded Random has no effect.
                structure.place(location, true, StructureRotation.NONE, Mirror.NONE, 0, 1.0f, new Random());
                plugin.getLogger().fine("Successfully placed End Portal Island at " +
                    location.getBlockX() + ", " + location.getBlockY() + ", " + location.getBlockZ());
            } else {
                plugin.getLogger().severe("Failed to load End Portal Island structure from: " + (schematicFile != null ? schematicFile.getAbsolutePath() : "null"));
            }
        } catch (IOException e) {
            plugin.getLogger().log(Level.SEVERE, "IOException while placing End Portal Island from: " + schematicPath, e);
        } catch (Exception e) {
            plugin.getLogger().log(Level.SEVERE, "Unexpected error during End Portal Island placement: " + schematicPath, e);
        } finally {
            // Also runs on the early return for a missing resource; schematicFile is still null
            // then, so nothing is deleted.
            if (schematicFile != null && schematicFile.exists()) {
                if (!schematicFile.delete()) {
                    plugin.getLogger().warning("Failed to delete temporary schematic file: " + schematicFile.getAbsolutePath());
                }
            }
        }
    }

    /**
     * Returns the cached live set itself, or an immutable empty set, and fills the cache on
     * demand. In lite mode, a spawn at block (12, 64, -7) produces a spot at (12.5, 220, -6.5)
     * with the spawn's yaw and pitch. If no plugin instance exists, it only reads the cache.
     */
    public static Set<Location> getPortalLocationsForWorld(String worldName) {
        LanridorPlugin pluginInstance = LanridorPlugin.getInstance(); 
        if (pluginInstance != null) { 
            if (pluginInstance.isLiteMode()) {
                // Unlike normal mode, an empty set also triggers registration, so lite mode keeps
                // retrying until a spot exists. Registration fills both maps at once.
                if (!worldPortalLocations.containsKey(worldName) || worldPortalLocations.get(worldName).isEmpty()) {
                    pluginInstance.getLogger().info("LITE MODE: Lazily initializing portal location for world '" + worldName + "' in getPortalLocationsForWorld.");
                    World world = Bukkit.getWorld(worldName); 
                    if (world != null) {
                        Location spawnLocation = world.getSpawnLocation(); 
                        if (spawnLocation != null) {
                            Location portalIslandLocation = new Location(
                                world,
                                spawnLocation.getBlockX() + 0.5,
                                220,
                                spawnLocation.getBlockZ() + 0.5,
                                spawnLocation.getYaw(),
                                spawnLocation.getPitch()
                            );
                            registerLiteModePortalLocation(worldName, portalIslandLocation);
                            pluginInstance.getLogger().info("LITE MODE: Lazily registered End Portal Island for world '" + worldName + "' at " + portalIslandLocation);
                        } else {
                            pluginInstance.getLogger().warning("LITE MODE (lazy init): Could not get spawn location for world '" + worldName + "'.");
                        }
                    } else {
                        pluginInstance.getLogger().warning("LITE MODE (lazy init): World '" + worldName + "' not found.");
                    }
                }
            } else { // Not Lite Mode
                // When the feature is disabled, ensureInitializedForWorld stores no key, so every
                // call repeats this branch and its info log and then returns the empty set.
                if (!worldPortalLocations.containsKey(worldName)) {
                    pluginInstance.getLogger().info("NORMAL MODE: Lazily initializing portal locations for world '" + worldName + "' in getPortalLocationsForWorld.");
                    World world = Bukkit.getWorld(worldName); 
                    if (world != null) {
                        ensureInitializedForWorld(pluginInstance, world);
                    } else {
                         pluginInstance.getLogger().warning("NORMAL MODE (lazy init): World '" + worldName + "' not found. Cannot initialize portal locations.");
                    }
                }
            }
        }
        return worldPortalLocations.getOrDefault(worldName, Collections.emptySet());
    }

    /**
     * Mirrors getPortalLocationsForWorld for the list, and fills both maps the same way, so
     * calling either getter first is enough for both.
     */
    public static List<Location> getStrongholdLocationsForWorld(String worldName) {
        LanridorPlugin pluginInstance = LanridorPlugin.getInstance();
        if (pluginInstance != null) {
            if (pluginInstance.isLiteMode()) {
                if (!worldStrongholdLocations.containsKey(worldName) || worldStrongholdLocations.get(worldName).isEmpty()) {
                    pluginInstance.getLogger().info("LITE MODE: Lazily initializing stronghold (portal) location for world '" + worldName + "' in getStrongholdLocationsForWorld.");
                    World world = Bukkit.getWorld(worldName);
                    if (world != null) {
                        Location spawnLocation = world.getSpawnLocation();
                        if (spawnLocation != null) {
                            Location portalIslandLocation = new Location(
                                world,
                                spawnLocation.getBlockX() + 0.5,
                                220,
                                spawnLocation.getBlockZ() + 0.5,
                                spawnLocation.getYaw(),
                                spawnLocation.getPitch()
                            );

                            registerLiteModePortalLocation(worldName, portalIslandLocation);
                            pluginInstance.getLogger().info("LITE MODE: Lazily registered stronghold (portal) for world '" + worldName + "' at " + portalIslandLocation);
                        } else {
                            pluginInstance.getLogger().warning("LITE MODE (lazy init stronghold): Could not get spawn location for world '" + worldName + "'.");
                        }
                    } else {
                        pluginInstance.getLogger().warning("LITE MODE (lazy init stronghold): World '" + worldName + "' not found.");
                    }
                }
            } else { // Not Lite Mode
                if (!worldStrongholdLocations.containsKey(worldName)) {
                    pluginInstance.getLogger().info("NORMAL MODE: Lazily initializing stronghold (portal) locations for world '" + worldName + "' in getStrongholdLocationsForWorld.");
                    World world = Bukkit.getWorld(worldName);
                    if (world != null) {
                        ensureInitializedForWorld(pluginInstance, world);
                    } else {
                        pluginInstance.getLogger().warning("NORMAL MODE (lazy init stronghold): World '" + worldName + "' not found. Cannot initialize portal locations.");
                    }
                }
            }
        }
        // Returns the live cached list, or an immutable empty list.
        return worldStrongholdLocations.getOrDefault(worldName, Collections.emptyList());
    }

    /**
     * Removes both entries, so the next populate or getter call for this world builds the layout
     * again.
     */
    public static void clearCachedLocationsForWorld(String worldName) {
        worldPortalLocations.remove(worldName);
        worldStrongholdLocations.remove(worldName);
    }
}
