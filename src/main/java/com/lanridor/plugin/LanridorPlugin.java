/*
 * Bootstraps the Lanridor world-generation plugin and holds the shared state that its generator,
 * listeners, tasks and commands coordinate through. onLoad picks lite or normal mode from the jar
 * manifest and creates the config manager. onEnable then builds the database manager, structure
 * storage, noise generator, listeners, villager systems (normal mode only), repeating tasks and
 * commands, in that order. Structure placement is guarded by pending intents: a caller reserves a
 * chunk with addPendingIntent, and the proximity checks compare candidates against those
 * reservations and against stored villages and structures. A successful database insert releases
 * the reservation, while an async sweep drops any reservation older than ten seconds.
 */
package com.lanridor.plugin;

import com.lanridor.plugin.commands.LanridorCommand;
import com.lanridor.plugin.commands.VillageCommand;
import com.lanridor.plugin.commands.debug.StructureOrientationTestCommand;
import com.lanridor.plugin.config.ConfigManager;
import com.lanridor.plugin.data.PlacedStructureData;
import com.lanridor.plugin.data.VillageData;
import com.lanridor.plugin.generation.LanridorChunkGenerator;
import com.lanridor.plugin.listeners.ChunkLoadListener;
import com.lanridor.plugin.listeners.LanridorStructureListener;
import com.lanridor.plugin.listeners.VillagerBreedListener;
import com.lanridor.plugin.listeners.VillagerSuffocationListener;
import com.lanridor.plugin.noise.FastNoiseGenerator;
import com.lanridor.plugin.services.StructureModificationService;
import com.lanridor.plugin.storage.DatabaseManager;
import com.lanridor.plugin.storage.PlacedStructureStorage;
import com.lanridor.plugin.tasks.IslandStructurePlacementTask;
import com.lanridor.plugin.tasks.VillagerPathUpdater;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.security.CodeSource;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.Manifest;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.block.structure.Mirror;
import org.bukkit.block.structure.StructureRotation;
import org.bukkit.generator.ChunkGenerator;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitTask;
import org.jetbrains.annotations.Nullable;

public final class LanridorPlugin extends JavaPlugin {
    private ConfigManager configManager;
    private FastNoiseGenerator noiseGenerator;
    private DatabaseManager databaseManager;
    private PlacedStructureStorage placedStructureStorage;
    private VillagerManager villagerManager;
    private VillagerPathUpdater villagerPathUpdater;
    /**
     * Static handle set in both onLoad and onEnable and cleared in onDisable, so getInstance
     * returns null before load and after disable.
     */
    private static LanridorPlugin instance;
    private File schematicFolder;
    private StructureModificationService structureModificationService;
    /**
     * Starts as normal mode; only onLoad can switch it on, from the jar manifest, and nothing here
     * switches it back.
     */
    private boolean isLiteMode = false;

    /**
     * Maps an intent key of the form type:world:chunkX:chunkZ, built by getIntentKey, to the
     * System.currentTimeMillis value at which the chunk was reserved. It is concurrent because the
     * expiry sweep runs on an async scheduler thread while main-thread code adds and checks
     * entries.
     */
    private final Map<String, Long> pendingIntents = new ConcurrentHashMap<>();
    /**
     * No method in this class locks it; it is handed out through getPendingIntentLockObject for
     * callers that want a shared monitor around the intent map.
     */
    private final Object pendingIntentLock = new Object();
    /**
     * Intents older than 10,000 ms are removed by a sweep that runs every 5 seconds, so an
     * unreleased reservation lives between about 10 and 15 seconds.
     */
    private static final long PENDING_INTENT_EXPIRATION_MS = 10 * 1000;
    /**
     * Written only through setSpawnLocationReady and read only through isSpawnLocationReady.
     */
    private final Map<String, Boolean> worldSpawnReadyStatus = new ConcurrentHashMap<>();
    /**
     * Created here and returned live by getPortalPlacedMap; its contents are managed entirely by
     * callers.
     */
    private final Map<String, Boolean> portalPlacedMap = new ConcurrentHashMap<>();

    /**
     * Keyed by the packed chunk key, so at most one pending island placement is held per chunk,
     * and a later add for the same chunk replaces the earlier one.
     */
    private final Map<Long, PendingIslandStructureData> pendingIslandStructurePlacements = new ConcurrentHashMap<>();
    /**
     * Measured in server ticks: 220 ticks is 11 seconds at the standard 20 ticks per second. The
     * value serves as both the start delay and the period of the placement task.
     */
    private static final long ISLAND_STRUCTURE_PLACEMENT_INTERVAL = 220L;
    /**
     * Kept so onEnable can cancel a still-running task before scheduling a new one, and so
     * onDisable can stop it.
     */
    private BukkitTask islandStructurePlacementTask;

    /**
     * Returned live by getPendingDeterministicIslandStructures; unlike the per-chunk map, this
     * queue keeps duplicates and insertion order.
     */
    private final Queue<PendingIslandStructureData> pendingDeterministicIslandStructures = new ConcurrentLinkedQueue<>();


    @Override
    public void onLoad() {
        getLogger().info("LanridorPlugin loading...");
        instance = this;

        // Reads the Lanridor-Mode main attribute of this plugin's own jar. A value of lite in any
        // letter case selects lite mode; a missing manifest, a missing attribute, any other value
        // or a read error all leave normal mode.
        try (JarFile jar = new JarFile(this.getFile())) {
            Manifest manifest = jar.getManifest();
            if (manifest != null) {
                String mode = manifest.getMainAttributes().getValue("Lanridor-Mode");
                if ("lite".equalsIgnoreCase(mode)) {
                    this.isLiteMode = true;
                    getLogger().info("LanridorPlugin Lite Mode DETECTED from MANIFEST.MF.");
                } else {
                    getLogger().info("LanridorPlugin Normal Mode DETECTED from MANIFEST.MF.");
                }
            } else {
                getLogger().warning("Could not read MANIFEST.MF to determine plugin mode. Assuming normal mode.");
            }
        } catch (IOException e) {
            getLogger().log(Level.WARNING, "Error reading MANIFEST.MF for plugin mode, assuming normal mode.", e);
        }

        // Created at load rather than at enable because getDefaultWorldGenerator returns null
        // while this field is unset, and the server may ask for a generator before onEnable runs.
        this.configManager = new ConfigManager(this);
        getLogger().info("LanridorPlugin load complete.");
    }

    @Override
    public void onEnable() {
        // Set again because onDisable clears it, so a disable followed by a re-enable still leaves
        // getInstance pointing here.
        instance = this;
        getLogger().info("LanridorPlugin enabling...");

        if (isLiteMode()) {
            getLogger().info("*** LanridorPlugin is running in LITE mode. ***");
        } else {
            getLogger().info("*** LanridorPlugin is running in NORMAL mode. ***");
        }

        // Forcing INFO means the fine and finest messages throughout this class are filtered out
        // unless the level is changed elsewhere.
        getLogger().setLevel(Level.INFO);
        getLogger().info("Set logger level to INFO for debugging.");

        // Covers the case where onLoad did not finish assigning the config manager, so the seed
        // lookup and later steps always have an instance.
        if (this.configManager == null) {
            getLogger().warning("ConfigManager was null in onEnable, re-initializing.");
            this.configManager = new ConfigManager(this);
        }

        // The database manager, storage and modification service are built before the listeners
        // and tasks below, which receive this plugin and may reach them through the getters.
        this.databaseManager = new DatabaseManager(this);
        this.placedStructureStorage = new PlacedStructureStorage(this);
        this.structureModificationService = new StructureModificationService(this);

        // Falls back to 12345 when noise.seed is absent. The noise generator is built only here,
        // so a seed changed in config takes effect only on the next enable; reloadPluginConfig
        // does not rebuild it.
        long seed = this.configManager.getLong("noise.seed", 12345L);
        this.noiseGenerator = new FastNoiseGenerator(seed);
        getLogger().fine("FastNoise generator initialized with seed: " + seed);

        getServer().getPluginManager().registerEvents(new ChunkLoadListener(this), this);
        getServer().getPluginManager().registerEvents(new LanridorStructureListener(this), this);

        // The villager manager, the path updater and their listeners exist only in normal mode. In
        // lite mode villagerManager and villagerPathUpdater stay null, which later null checks and
        // callers of getVillagerManager must allow for.
        if (!isLiteMode()) {
            this.villagerManager = new VillagerManager(this, this.databaseManager);
            this.villagerPathUpdater = new VillagerPathUpdater(this);
            this.villagerPathUpdater.start();
            getServer().getPluginManager().registerEvents(new VillagerBreedListener(this, this.villagerManager), this);
            getServer().getPluginManager().registerEvents(new VillagerSuffocationListener(this, this.villagerManager), this);
        } else {
            getLogger().fine("Villager systems and /village command disabled in LITE mode.");
        }

        // The extraction runs synchronously here, so in normal mode the default schematic files
        // are on disk before the placement task first runs 220 ticks later.
        saveDefaultSchematics();

        // Cancels any task left over from an earlier enable, so a repeated enable does not leave
        // two placement timers running.
        if (islandStructurePlacementTask != null && !islandStructurePlacementTask.isCancelled()) {
            islandStructurePlacementTask.cancel();
        }
        islandStructurePlacementTask = new IslandStructurePlacementTask(this).runTaskTimer(this, ISLAND_STRUCTURE_PLACEMENT_INTERVAL, ISLAND_STRUCTURE_PLACEMENT_INTERVAL);
        getLogger().fine("Scheduled Island Structure Placement Task to run every "+ISLAND_STRUCTURE_PLACEMENT_INTERVAL/20+" seconds.");

        // runTask defers the villager data load to the first server tick after enabling, once
        // server startup has finished.
        Bukkit.getScheduler().runTask(this, () -> {
            getLogger().fine("Server loaded, proceeding with data load if applicable.");
            if (villagerManager != null && !isLiteMode()) {
                villagerManager.loadData();
            } else if (!isLiteMode()) {
                getLogger().severe("VillagerManager was null when attempting to load data in NORMAL mode!");
            }
        });

        getLogger().info("LanridorPlugin has been enabled!");

        // Reports only the number of pending intents, every 100 ticks (5 seconds), at fine level.
        getServer().getScheduler().runTaskTimer(this, () -> {
            if (!pendingIntents.isEmpty()) {
                getLogger().fine("===== PENDING INTENTIONS REPORT =====");
                getLogger().fine("Total chunks with pending intentions: " + pendingIntents.size());
                getLogger().fine("=====================================");
            } else {
                getLogger().fine("No pending intentions currently queued.");
            }
        }, 100L, 100L);
        long cleanupIntervalTicks = 100L;

        // Runs off the main thread; removing through a ConcurrentHashMap entry-set iterator does
        // not throw even while other threads change the map. Example: with the clock at 50,000 ms
        // the cutoff is 40,000, so an intent stamped 39,999 is removed and one stamped 40,000
        // stays.
        getServer().getScheduler().runTaskTimerAsynchronously(this, () -> {
            long expirationTimestamp = System.currentTimeMillis() - PENDING_INTENT_EXPIRATION_MS;
            int removedCount = 0;
            Iterator<Map.Entry<String, Long>> iterator = this.pendingIntents.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<String, Long> entry = iterator.next();
                if (entry.getValue() < expirationTimestamp) {
                    iterator.remove();
                    getLogger().fine("Removed expired pending intent for key: " + entry.getKey() + " (older than " + PENDING_INTENT_EXPIRATION_MS + "ms)");
                    removedCount++;
                }
            }
            if (removedCount > 0) {
                getLogger().fine("Expired intent cleanup task removed " + removedCount + " stale entries.");
            }
        }, cleanupIntervalTicks, cleanupIntervalTicks);
        getLogger().fine("Scheduled cleanup task for expired in-memory intents every " + (cleanupIntervalTicks / 20L) + " seconds.");

        // Commands are registered last, so their executors are created after every service above
        // exists.
        registerCommands();
    }

    @Override
    public void onDisable() {
        // The null checks cover lite mode and an enable that failed before these objects were
        // created.
        if (this.villagerPathUpdater != null && !isLiteMode()) {
            this.villagerPathUpdater.stop();
        }
        if (this.databaseManager != null) {
            this.databaseManager.closeConnection();
        }
        instance = null;
        if (islandStructurePlacementTask != null && !islandStructurePlacementTask.isCancelled()) {
            islandStructurePlacementTask.cancel();
            getLogger().info("Cancelled IslandStructurePlacementTask.");
        }
        // Queued island placements live only in memory, so they are discarded here rather than
        // saved.
        pendingIslandStructurePlacements.clear();
    }

    /**
     * The server calls this for each world configured to use this plugin's generator. It returns
     * null, which means the server's default generator, while the config manager is missing. Each
     * call builds a new LanridorChunkGenerator, and id is only logged.
     */
    @Override
    public @Nullable ChunkGenerator getDefaultWorldGenerator(String worldName, @Nullable String id) {
        if (this.configManager == null) {
            getLogger().warning("ConfigManager is null during getDefaultWorldGenerator call. Falling back to default generator for world: " + worldName);
            return null;
        }
        getLogger().info("LanridorPlugin generator selected for world: " + worldName + (id != null ? " with ID: " + id : ""));
        return new LanridorChunkGenerator(this);
    }

    public ConfigManager getConfigManager() { return configManager; }
    public FastNoiseGenerator getNoiseGenerator() { return noiseGenerator; }
    public DatabaseManager getDatabaseManager() { return databaseManager; }
    public PlacedStructureStorage getPlacedStructureStorage() { return placedStructureStorage; }
    public VillagerManager getVillagerManager() { return villagerManager; }
    public StructureModificationService getStructureModificationService() { return structureModificationService; }
    public static LanridorPlugin getInstance() { return instance; }

    /**
     * Builds a three-part world:chunkX:chunkZ string, a different format from the four-part intent
     * keys.
     */
    private String getChunkKey(String worldName, int chunkX, int chunkZ) {
        return worldName + ":" + chunkX + ":" + chunkZ;
    }

    /**
     * Converts block coordinates to chunk coordinates with an arithmetic shift by 4, which floors
     * for negative values: block x 37 gives chunk 2, and block x -1 gives chunk -1.
     */
    public void addPendingIslandStructurePlacement(String schematicPath, Location location) {
        if (location == null || location.getWorld() == null) {
            getLogger().warning("Attempted to add pending island structure with null location or world.");
            return;
        }
        long chunkKey = Chunk.getChunkKey(location.getBlockX() >> 4, location.getBlockZ() >> 4);

        // The display name is the last path element; for example, islands/tower.schem gives
        // tower.schem. A null path keeps the placeholder name.
        String schematicName = "unknown_schematic";
        if (schematicPath != null) {
            schematicName = new File(schematicPath).getName();
        }

        // Only the location, schematic path and name are supplied. Rotation and mirror are fixed
        // at NONE, the final flag is true, and the remaining slots are left null.
        PendingIslandStructureData data = new PendingIslandStructureData(
            location, schematicPath, null, StructureRotation.NONE, Mirror.NONE,
            null, schematicName, null, null, null, true
        );
        pendingIslandStructurePlacements.put(chunkKey, data);
        getLogger().fine("Added pending island structure placement for chunk " + chunkKey + " at " + location + " using schematic " + schematicPath);
    }

    /**
     * Logs only when an entry was actually present, so removing a chunk that has no entry is
     * silent.
     */
    public void removePendingIslandStructurePlacement(long chunkKey) {
        if (pendingIslandStructurePlacements.remove(chunkKey) != null) {
            getLogger().fine("Removed pending island structure placement for chunk " + chunkKey);
        }
    }

    /**
     * Returns a snapshot copy, so the caller can iterate or change it without affecting the live
     * map; real removals must go through removePendingIslandStructurePlacement.
     */
    public Map<Long, PendingIslandStructureData> getPendingIslandStructurePlacements() {
        return new ConcurrentHashMap<>(pendingIslandStructurePlacements);
    }

    /**
     * Lite mode skips extraction entirely. Otherwise files are copied from the jar when the
     * plugin's code source is a .jar, or from the classpath directory when it is not. A file
     * already present in the data folder is never overwritten, so edited schematics survive
     * restarts.
     */
    private void saveDefaultSchematics() {
        if (isLiteMode()) {
            getLogger().fine("Lite mode: Skipping extraction of default schematics to file system.");
            return;
        }
        String resourceDir = "schematics";
        File dataFolderSchematicsDir = new File(getDataFolder(), resourceDir);

        if (!dataFolderSchematicsDir.exists()) {
            if (!dataFolderSchematicsDir.mkdirs()) {
                getLogger().severe("Could not create schematics directory: " + dataFolderSchematicsDir.getPath());
                return;
            }
            getLogger().info("Created schematics directory: " + dataFolderSchematicsDir.getPath());
        }

        try {
            CodeSource src = LanridorPlugin.class.getProtectionDomain().getCodeSource();
            if (src != null) {
                URL jarUrl = src.getLocation();
                if (jarUrl.getPath().endsWith(".jar")) {
                    try (JarFile jar = new JarFile(new File(jarUrl.toURI()))) {
                        Enumeration<JarEntry> entries = jar.entries();
                        while (entries.hasMoreElements()) {
                            JarEntry entry = entries.nextElement();
                            String name = entry.getName();
                            // Only files under the schematics/ prefix are copied, and the prefix
                            // is stripped: an entry schematics/a/b.schem lands at a/b.schem inside
                            // the data folder's schematics directory.
                            if (name.startsWith(resourceDir + "/") && !entry.isDirectory()) {
                                Path targetPath = Paths.get(dataFolderSchematicsDir.getPath(), name.substring(resourceDir.length() + 1));
                                if (!Files.exists(targetPath.getParent())) {
                                    Files.createDirectories(targetPath.getParent());
                                }
                                // This existence check is what preserves existing copies;
                                // REPLACE_EXISTING only matters if the file appears between the
                                // check and the copy.
                                if (!Files.exists(targetPath)) {
                                    try (InputStream is = jar.getInputStream(entry)) {
                                        Files.copy(is, targetPath, StandardCopyOption.REPLACE_EXISTING);
                                        getLogger().info("Extracted default schematic: " + name + " to " + targetPath);
                                    } catch (IOException e) {
                                        getLogger().severe("Could not save schematic resource: " + name + " - " + e.getMessage());
                                    }
                                }
                            }
                        }
                    }
                } else {
                    // Reached when classes load from a directory rather than a jar, such as a run
                    // from an IDE or from exploded build output.
                    URL resourceUrl = getClass().getClassLoader().getResource(resourceDir);
                    if (resourceUrl != null) {
                        File resourceDirFile = new File(resourceUrl.toURI());
                        if (resourceDirFile.isDirectory()) {
                            copyResourcesRecursively(resourceDirFile.toPath(), dataFolderSchematicsDir.toPath(), resourceDir);
                        }
                    } else {
                        getLogger().warning("Could not find resource directory '" + resourceDir + "' when running from IDE/exploded structure.");
                    }
                }
            } else {
                getLogger().severe("Could not get CodeSource to locate JAR/resources for schematics extraction.");
            }
        } catch (IOException | URISyntaxException e) {
            getLogger().log(Level.SEVERE, "Error accessing plugin JAR or resources for schematic extraction", e);
        }
    }

    /**
     * Walks the directory tree depth first, creating any missing folders and copying only files
     * that are absent at the target.
     */
    private void copyResourcesRecursively(Path source, Path target, String basePath) throws IOException {
        for (File file : source.toFile().listFiles()) {
            Path sourcePath = file.toPath();
            // The path is taken relative to the parent of source, so the logged path includes the
            // current folder name; a top-level file shows as schematics/x.schem.
            Path relativePath = source.getParent().relativize(sourcePath);
            // Each level copies into the matching folder below target, so nested files keep their path.
            Path targetPath = target.resolve(file.getName());
            if (file.isDirectory()) {
                if (!Files.exists(targetPath)) Files.createDirectories(targetPath);
                copyResourcesRecursively(sourcePath, targetPath, basePath);
            } else {
                if (!Files.exists(targetPath)) {
                    Files.copy(sourcePath, targetPath, StandardCopyOption.REPLACE_EXISTING);
                    getLogger().info("Copied resource file (IDE mode): " + relativePath + " to " + targetPath);
                }
            }
        }
    }

    /**
     * Looks up the exact key only. An expired intent still counts as pending until the next sweep
     * removes it.
     */
    public boolean isIntentPending(String intentType, String worldName, int chunkX, int chunkZ) {
        String key = getIntentKey(intentType, worldName, chunkX, chunkZ);
        return this.pendingIntents.containsKey(key);
    }

    /**
     * Keys have the form type:world:chunkX:chunkZ. The proximity checks recover the fields by
     * splitting on colons, so a type or world name that contains a colon produces a key those
     * checks log and skip.
     */
    private String getIntentKey(String intentType, String worldName, int chunkX, int chunkZ) {
        return String.format("%s:%s:%d:%d", intentType, worldName, chunkX, chunkZ);
    }

    /**
     * Checks three sources in order and returns the first failure text, or null when the chunk is
     * clear: pending intents of any type in the same world, then stored villages, then stored
     * structures. The intent step uses squared chunk distance. For example, a pending intent at
     * chunk (3,4) against a candidate at (0,0) gives 9 + 16 = 25, which fails when
     * minChunkDistanceSquared is 36.
     */
    public String getProximityFailureReason(String worldName, int potentialChunkX, int potentialChunkZ, int minChunkDistanceSquared) {
        for (Map.Entry<String, Long> entry : this.pendingIntents.entrySet()) {
            String key = entry.getKey();
            String[] parts = key.split(":");
            if (parts.length == 4 && parts[1].equals(worldName)) {
                try {
                    String intentType = parts[0];
                    int pendingX = Integer.parseInt(parts[2]);
                    int pendingZ = Integer.parseInt(parts[3]);
                    int distSq = (int) (Math.pow(pendingX - potentialChunkX, 2) + Math.pow(pendingZ - potentialChunkZ, 2));
                    if (distSq < minChunkDistanceSquared) {
                        String reason = String.format("Too close to PENDING INTENT (%s) at (%d,%d). DistSq: %d < %d", intentType, pendingX, pendingZ, distSq, minChunkDistanceSquared);
                        getLogger().finest(String.format("Proximity check at (%d,%d) failed: %s", potentialChunkX, potentialChunkZ, reason));
                        return reason;
                    }
                } catch (NumberFormatException e) {
                    getLogger().warning("Invalid format in pendingIntents key: " + key);
                }
            } else if (parts.length != 4) {
                getLogger().warning("Invalid key structure in pendingIntents: " + key);
            } else if (!parts[1].equals(worldName)) {
                getLogger().finest("Skipping pending intent key check (wrong world): " + key);
            }
        }

        // The village lookup receives block coordinates (chunk times 16), while the structure
        // lookup below receives chunk coordinates; both get the same squared threshold.
        String villageDbReason = getDatabaseManager().getVillageProximityFailureReason(worldName, potentialChunkX * 16, potentialChunkZ * 16, minChunkDistanceSquared);
        if (villageDbReason != null) {
            getLogger().finest(String.format("Structure check at (%d,%d) failed: %s", potentialChunkX, potentialChunkZ, villageDbReason));
            return villageDbReason;
        }

        String structureDbReason = getPlacedStructureStorage().getProximityFailureReason(worldName, potentialChunkX, potentialChunkZ, minChunkDistanceSquared);
        if (structureDbReason != null) {
            getLogger().finest(String.format("Structure check at (%d,%d) failed: %s", potentialChunkX, potentialChunkZ, structureDbReason));
            return structureDbReason;
        }

        getLogger().finest(String.format("Structure proximity check passed for chunk (%d, %d) in world '%s'.", potentialChunkX, potentialChunkZ, worldName));
        return null;
    }

    /**
     * Returns false and keeps the existing timestamp when the key is already present, so a
     * duplicate request does not extend the original reservation's 10-second expiry.
     */
    public boolean addPendingIntent(String intentType, String worldName, int chunkX, int chunkZ) {
        String key = getIntentKey(intentType, worldName, chunkX, chunkZ);
        if (this.pendingIntents.containsKey(key)) {
            getLogger().fine(String.format("Intent add failed for %s: Already pending.", key));
            return false;
        }
        this.pendingIntents.put(key, System.currentTimeMillis());
        getLogger().fine(String.format("Intent add successful for %s. Added to pending map.", key));
        return true;
    }

    /**
     * Removing a missing key is not treated as an error, since the expiry sweep may already have
     * dropped the intent.
     */
    public void removePendingIntent(String intentType, String worldName, int chunkX, int chunkZ) {
        String key = getIntentKey(intentType, worldName, chunkX, chunkZ);
        Long removedTimestamp = this.pendingIntents.remove(key);
        if (removedTimestamp != null) {
            getLogger().fine(String.format("Removed pending intent for %s.", key));
        } else {
            getLogger().fine(String.format("Attempted to remove pending intent for %s, but it was not found (possibly expired and cleaned up).", key));
        }
    }

    /**
     * After a successful insert, the intent is released using category as the intent type and the
     * chunk that contains location. The reservation must therefore have been made with that
     * category and a location in the same chunk; otherwise it stays until expiry. A failed insert
     * keeps the intent, so the chunk stays reserved.
     */
    public void addPlacedStructureToDatabase(String category, Location location, String type) {
        if (location == null || type == null || category == null || category.isEmpty() || type.isEmpty()) {
            getLogger().warning("Attempted to add placed structure with null/empty location, type, or category.");
            return;
        }
        getLogger().fine(String.format("[Plugin] Adding structure to DB: Category='%s', Type='%s', Loc=%s", category, type, location.toString()));
        PlacedStructureData structureData = new PlacedStructureData(type, category, location);
        boolean added = getPlacedStructureStorage().addStructure(structureData);

        if (added) {
            getLogger().fine("Added placed structure '" + type + "' (" + category + ") to database at " + location.getWorld().getName() + " (" + location.getBlockX() + "," + location.getBlockY() + "," + location.getBlockZ() + ").");
            removePendingIntent(category, location.getWorld().getName(), location.getBlockX() >> 4, location.getBlockZ() >> 4);
        } else {
            getLogger().warning("Failed to add placed structure '" + type + "' (" + category + ") to database. See storage logs. Intent NOT removed.");
        }
    }

    public void addPlacedVillageToDatabase(String intentType, Location location, @Nullable String size) {
        if (!"village".equals(intentType)) {
            getLogger().warning("addPlacedVillageToDatabase called with incorrect intent type: " + intentType);
            return;
        }
        if (location == null || location.getWorld() == null) {
            getLogger().warning("Attempted to add placed village with null location or world.");
            return;
        }

        // An absent or empty size is recorded as small_village.
        String finalSize = (size != null && !size.isEmpty()) ? size : "small_village";
        VillageData villageData = new VillageData(location, finalSize);
        boolean added = databaseManager.addVillage(villageData);

        if (added) {
            getLogger().info("Successfully registered village '" + villageData.name() + "' in database.");
            // Releases the village intent for the chunk containing the village location, under the
            // same chunk-matching rule as structures.
            removePendingIntent(intentType, location.getWorld().getName(), location.getBlockX() >> 4, location.getBlockZ() >> 4);
        } else {
            getLogger().warning("Failed to register village '" + villageData.name() + "' in database. Intent NOT removed.");
        }
    }

    /**
     * Delegates an exact block match to the database manager; a null location or world answers
     * false without a query.
     */
    public boolean hasPlacedStructureAt(Location location) {
        if (location == null || location.getWorld() == null) {
            return false;
        }
        return databaseManager.hasPlacedStructureAtLocation(location.getWorld().getName(), location.getBlockX(), location.getBlockY(), location.getBlockZ());
    }

    /**
     * Returns the live map, not a copy, so callers' additions and removals are seen by the
     * proximity checks and the expiry sweep.
     */
    public Map<String, Long> getPendingIntentsMap() {
        return this.pendingIntents;
    }

    public Object getPendingIntentLockObject() {
        return this.pendingIntentLock;
    }

    /**
     * Compares chunk centres in block units (chunk times 16 plus 8) against pending intents in the
     * same world; the plus 8 cancels out, so distances are 16 times the chunk distance. The
     * any-category limit is tested first, so the same-category limit only rejects when it is the
     * larger of the two. Example: chunks (0,0) and (2,0) have centres 8 and 40, giving distSq
     * 1024. With minDistPendingAny 40 (1600) this fails; with 30 (900) it passes, then fails a
     * same-category limit of 40.
     */
    public @Nullable String isPendingIntentTooClose(String worldName, int potentialChunkX, int potentialChunkZ, int minDistPendingSame, int minDistPendingAny, String currentCategory) {
        double minDistPendingSameSq = Math.pow(minDistPendingSame, 2);
        double minDistPendingAnySq = Math.pow(minDistPendingAny, 2);

        int potentialWorldX = potentialChunkX * 16 + 8;
        int potentialWorldZ = potentialChunkZ * 16 + 8;

        for (Map.Entry<String, Long> entry : this.pendingIntents.entrySet()) {
            String key = entry.getKey();
            String[] parts = key.split(":");
            // Entries for other worlds fall through both branches and are skipped without logging.
            if (parts.length == 4 && parts[1].equals(worldName)) {
                try {
                    String pendingIntentType = parts[0];
                    int pendingChunkX = Integer.parseInt(parts[2]);
                    int pendingChunkZ = Integer.parseInt(parts[3]);

                    int pendingWorldX = pendingChunkX * 16 + 8;
                    int pendingWorldZ = pendingChunkZ * 16 + 8;

                    double distSq = Math.pow(pendingWorldX - potentialWorldX, 2) + Math.pow(pendingWorldZ - potentialWorldZ, 2);

                    if (distSq < minDistPendingAnySq) {
                        String reason = String.format("Too close to PENDING intent (%s) at chunk (%d,%d). DistSq: %.1f < %.1f (minDistPendingAny: %d)",
                            pendingIntentType, pendingChunkX, pendingChunkZ, distSq, minDistPendingAnySq, minDistPendingAny);
                        getLogger().info(String.format("[ProximityCheck] Pending check failed for (%d,%d): %s", potentialChunkX, potentialChunkZ, reason));
                        return reason;
                    }

                    if (pendingIntentType.equals(currentCategory)) {
                        if (distSq < minDistPendingSameSq) {
                            String reason = String.format("Too close to PENDING intent of SAME category (%s) at chunk (%d,%d). DistSq: %.1f < %.1f (minDistPendingSame: %d)",
                                pendingIntentType, pendingChunkX, pendingChunkZ, distSq, minDistPendingSameSq, minDistPendingSame);
                            getLogger().info(String.format("[ProximityCheck] Pending check failed for (%d,%d): %s", potentialChunkX, potentialChunkZ, reason));
                            return reason;
                        }
                    }
                } catch (NumberFormatException e) {
                    getLogger().warning("Invalid chunk coordinates in pendingIntents key: " + key);
                }
            } else if (parts.length != 4) {
                getLogger().warning("Invalid key structure in pendingIntents: " + key);
            }
        }
        getLogger().info(String.format("[ProximityCheck] Passed pending intent check for chunk (%d,%d) category '%s'.", potentialChunkX, potentialChunkZ, currentCategory));
        return null;
    }

    /**
     * A null or empty name is logged and ignored, leaving every stored status unchanged.
     */
    public void setSpawnLocationReady(String worldName, boolean ready) {
        if (worldName == null || worldName.isEmpty()) {
            getLogger().warning("Attempted to set spawn location readiness for null or empty world name.");
            return;
        }
        worldSpawnReadyStatus.put(worldName, ready);
        getLogger().info("Spawn location status for world '" + worldName + "' set to: " + ready);
    }

    /**
     * A world that was never marked reads as not ready.
     */
    public boolean isSpawnLocationReady(String worldName) {
        return worldSpawnReadyStatus.getOrDefault(worldName, false);
    }

    public boolean isLiteMode() {
        return isLiteMode;
    }

    public Map<String, Boolean> getPortalPlacedMap() {
        return portalPlacedMap;
    }

    public Queue<PendingIslandStructureData> getPendingDeterministicIslandStructures() {
        return pendingDeterministicIslandStructures;
    }

    private void registerCommands() {
        LanridorCommand lanridorCommandExecutor = new LanridorCommand(this);
        // getCommand returns null for a command not declared in plugin.yml, so each command must
        // be declared there.
        this.getCommand("lanridor").setExecutor(lanridorCommandExecutor);
        this.getCommand("lanridor").setTabCompleter(lanridorCommandExecutor);
        getLogger().fine("Registered /lanridor command and tab completer.");

        // This command gets an executor only, with no tab completer, unlike /lanridor.
        this.getCommand("orientationtest").setExecutor(new StructureOrientationTestCommand(this));
        getLogger().fine("Registered /orientationtest command.");

        // VillageCommand reads the villager manager, which exists only in normal mode.
        if (!isLiteMode()) {
            this.getCommand("village").setExecutor(new VillageCommand(this));
        }
    }

    /**
     * Reloads values through the config manager, then calls start on the path updater again; the
     * updater is null in lite mode, so that call is skipped. The noise generator is not rebuilt,
     * so noise.seed keeps its enable-time value.
     */
    public void reloadPluginConfig() {
        if (this.configManager != null) {
            this.configManager.loadConfig();
            if (this.villagerPathUpdater != null) this.villagerPathUpdater.start();
            getLogger().info("LanridorPlugin configurations have been reloaded via ConfigManager.");
        } else {
            getLogger().severe("ConfigManager was null during reloadPluginConfig. Cannot reload configurations.");
        }
    }
}
