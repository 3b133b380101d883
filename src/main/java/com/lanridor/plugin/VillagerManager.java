package com.lanridor.plugin;

import com.lanridor.plugin.data.VillageData;
import com.lanridor.plugin.data.VillagerData;
import com.lanridor.plugin.storage.DatabaseManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Level;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Villager;

/**
 * Keeps villager and village records in memory, mirroring the database, with an index from entity
 * UUID to villager record.
 */
public class VillagerManager {

    private final LanridorPlugin plugin;
    private final DatabaseManager databaseManager;
    private Set<VillagerData> villagerRegistry = new HashSet<>();
    private Set<VillageData> villageRegistry = new HashSet<>();
    private final Random random = new Random();
    private List<String> firstNames = new ArrayList<>();
    private List<String> lastNames = new ArrayList<>();
    private Map<UUID, VillagerData> entityIdToDataMap = new HashMap<>();

    // Constructor - does not load database data
    public VillagerManager(LanridorPlugin plugin, DatabaseManager databaseManager) {
        // Name lists are loaded here, but the registries stay empty until loadData() runs.
        this.plugin = plugin;
        this.databaseManager = databaseManager;
        loadNamesFromResources();
        plugin.getLogger().info("VillagerManager initialized. Data loading deferred.");
        // Data sets are loaded in loadData()
    }

    /**
     * Loads all villager and village data from the database into memory.
     */
    public void loadData() {
        plugin.getLogger().log(Level.INFO, "--- VillagerManager.loadData() CALLED ---");
        plugin.getLogger().info("Loading villager and village data...");
        // Villagers must be loaded before buildEntityIdMap runs, because the map is built from
        // villagerRegistry.
        loadVillagerData(); // Loads villager registry
        loadVillageData();  // Loads village registry
        buildEntityIdMap(); // Builds entityId map from villager registry
        plugin.getLogger().info("Finished loading villager and village data.");
    }

    private void loadNamesFromResources() {
        this.firstNames = loadLinesFromResource("villager_first_names.txt");
        this.lastNames = loadLinesFromResource("villager_last_names.txt");

        if (firstNames.isEmpty()) {
            plugin.getLogger().log(Level.SEVERE, "Failed to load villager_first_names.txt or it was empty. Using default fallback names.");
            // The fallback is a fixed-size single-entry list. It must not be added to later.
            firstNames = Arrays.asList("DefaultFirst");
        } else {
            plugin.getLogger().info("Loaded " + firstNames.size() + " first names.");
        }
        if (lastNames.isEmpty()) {
            plugin.getLogger().log(Level.SEVERE, "Failed to load villager_last_names.txt or it was empty. Using default fallback names.");
            lastNames = Arrays.asList("DefaultLast");
        } else {
            plugin.getLogger().info("Loaded " + lastNames.size() + " last names.");
        }
    }

    // Helper method to load lines from a resource file
    private List<String> loadLinesFromResource(String resourcePath) {
        List<String> lines = new ArrayList<>();
        // try-with-resources accepts a null resource, so a missing file reaches the null check
        // below without a close error.
        try (InputStream is = plugin.getResource(resourcePath)) {
            if (is == null) {
                plugin.getLogger().log(Level.SEVERE, "Could not find resource file: " + resourcePath);
                return lines; // Return empty list on failure
            }
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_8))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    line = line.trim(); // Remove leading/trailing whitespace
                    if (!line.isEmpty()) { // Skip empty lines
                        lines.add(line);
                    }
                }
            }
        } catch (IOException e) {
            plugin.getLogger().log(Level.SEVERE, "Failed to read resource file: " + resourcePath, e);
            // A read error discards lines already read, so the caller sees an empty list and falls
            // back to the default name.
            lines.clear(); // Clear potentially partial list on error
        }
        return lines;
    }

    // Loads all villager data from the database into the registry
    private void loadVillagerData() {
        this.villagerRegistry = databaseManager.getAllVillagers(); // Returns a Set
        if (this.villagerRegistry == null) {
            this.villagerRegistry = new HashSet<>(); // Ensure it's not null
            plugin.getLogger().warning("DatabaseManager returned null for villagers, created a new empty set.");
        } else {
            plugin.getLogger().info("Loaded " + this.villagerRegistry.size() + " villager records from database.");
        }
    }

    // Loads all village data from the database into the registry
    private void loadVillageData() {
        plugin.getLogger().info("[VillagerManager] Querying database for all villages...");
        List<VillageData> villageList = databaseManager.getAllVillages();
        if (villageList == null) {
            this.villageRegistry = new HashSet<>();
            plugin.getLogger().warning("DatabaseManager returned null for villages, created a new empty set.");
        } else {
            plugin.getLogger().info("[VillagerManager] Received " + villageList.size() + " village records from DB.");
            // Records that are equal under VillageData equality collapse into one entry here, so
            // the logged set size can be smaller than the row count.
            this.villageRegistry = new HashSet<>(villageList); // Convert list to set
            plugin.getLogger().info("Loaded " + this.villageRegistry.size() + " village records from database.");
        }
    }

    // Builds the entityId -> VillagerData map
    private void buildEntityIdMap() {
        // Clearing first keeps entries from records no longer in the database out of the map. If
        // two records share an entityId, whichever is iterated last wins, and HashSet order is
        // unspecified.
        this.entityIdToDataMap.clear();
        if (this.villagerRegistry != null) {
            for (VillagerData data : this.villagerRegistry) {
                if (data.getEntityId() != null) {
                    this.entityIdToDataMap.put(data.getEntityId(), data);
                } else {
                    plugin.getLogger().warning("Found VillagerData record with null entityId during map build: " + data.getUniqueId());
                }
            }
            plugin.getLogger().fine("Built entityId map with " + this.entityIdToDataMap.size() + " entries.");
        } else {
            plugin.getLogger().warning("Villager registry is null, cannot build entityId map.");
        }
    }

    // Generates a name not yet used in the database or the in-memory registry
    private String generateUniqueName() {
        if (firstNames.isEmpty() || lastNames.isEmpty()) {
             plugin.getLogger().log(Level.SEVERE, "Name lists are empty! Cannot generate unique name. Check resource files.");
            return "Nameless Villager";
        }

        // With 50 first and 40 last names there are 2000 pairs, and random draws may repeat. With
        // the single-entry fallback lists, only one pair exists, so after it is used every later
        // call returns "Nameless Villager".
        int maxAttempts = 100; // Prevent infinite loop if names run out
        for (int attempts = 0; attempts < maxAttempts; attempts++) {
            String firstName = firstNames.get(random.nextInt(firstNames.size()));
            String lastName = lastNames.get(random.nextInt(lastNames.size()));

            // Check against database
            if (!databaseManager.villagerExistsByName(firstName, lastName)) {
                 // Check against in-memory registry (extra safety)
                 String fullName = firstName + " " + lastName;
                 // The database check comes first, then this case-insensitive scan of memory. A
                 // name is accepted only if both checks pass. Each attempt costs one database
                 // query, so a crowded name space can mean up to 100 queries per call.
                 boolean nameExistsInMemory = villagerRegistry.stream()
                                             .anyMatch(data -> data.getFirstName().equalsIgnoreCase(firstName) && data.getLastName().equalsIgnoreCase(lastName));
                 if (!nameExistsInMemory) {
                    return fullName;
                 }
            }
        }
        plugin.getLogger().warning("Failed to generate a unique villager name after " + maxAttempts + " attempts.");
        return "Nameless Villager"; // Fallback
    }

    // Map profession string to Bukkit Profession enum
    public Villager.Profession mapProfession(String professionString) {
        if (professionString == null || professionString.trim().isEmpty()) {
            return Villager.Profession.NONE;
        }
        try {
            // Input is trimmed and upper-cased before the lookup, so " farmer " maps to FARMER.
            // Any unknown name maps to NONE.
            return Villager.Profession.valueOf(professionString.trim().toUpperCase());
        } catch (IllegalArgumentException e) {
            plugin.getLogger().warning("Could not map string '" + professionString + "' to a Villager.Profession. Defaulting to NONE.");
            return Villager.Profession.NONE;
        }
    }

    // Spawns a villager, assigns a name, adds to registry, and saves to DB
    public VillagerData spawnAndRegisterVillager(Villager.Profession profession, Location location) {
        World world = location.getWorld();
        if (world == null) {
            plugin.getLogger().severe("Cannot spawn villager: World is null for location " + location);
            return null;
        }

        String fullName = generateUniqueName();
        // Limit 2 splits only at the first space and keeps the rest in lastName. For example, "Ada
        // Van Berg" becomes "Ada" and "Van Berg", and the fallback "Nameless Villager" becomes
        // "Nameless" and "Villager".
        String[] nameParts = fullName.split(" ", 2);
        String firstName = nameParts.length > 0 ? nameParts[0] : "Unknown";
        String lastName = nameParts.length > 1 ? nameParts[1] : "Villager";

        Villager villager = (Villager) world.spawnEntity(location, EntityType.VILLAGER);
        villager.setProfession(profession);
        villager.setVillagerLevel(1); // Start at level 1
        villager.setVillagerExperience(0); // Reset experience
        villager.setCustomNameVisible(true);
        villager.customName(Component.text(fullName, NamedTextColor.YELLOW)); // Assign the generated name
        villager.setAI(true); // Ensure AI is enabled
        villager.setInvulnerable(false); // Make sure it can die
        // Persistence plus setRemoveWhenFarAway(false) keep the entity, so its UUID stays valid
        // for the stored entityId.
        villager.setPersistent(true); // Ensure it persists through chunk unloads/reloads
        villager.setRemoveWhenFarAway(false); // Don't despawn over time

        // Create registry entry
        long currentTime = System.currentTimeMillis();
        // The record carries two ids: a fresh system UUID used by getVillagerDataById, and the
        // entity's UUID used by getVillagerDataByEntityId.
        VillagerData newVillagerData = new VillagerData(
            UUID.randomUUID(), 
            firstName, 
            lastName, 
            profession, 
            villager.getLocation(), // Use actual spawn location
            villager.getUniqueId(), // Set entityId immediately
            currentTime // Set spawn timestamp
        );

        // Add to database and registry
        if (databaseManager.addVillager(newVillagerData)) {
            villagerRegistry.add(newVillagerData);
            // Add to entityId map
            if (newVillagerData.getEntityId() != null) {
                entityIdToDataMap.put(newVillagerData.getEntityId(), newVillagerData);
            }
            return newVillagerData;
        } else {
            plugin.getLogger().severe("Failed to add villager data to database for " + fullName + ". Removing spawned entity.");
            // The entity was spawned before the insert. Removing it keeps an unrecorded named
            // villager from staying in the world.
            villager.remove(); // Clean up the entity if DB save failed
            return null;
        }
    }

    // Finds a safe spot near the ideal location
    private Location findSafeSpawnLocation(Location targetLocation) {
        World world = targetLocation.getWorld();
        if (world == null) return null;

        int x = targetLocation.getBlockX();
        int y = targetLocation.getBlockY(); // Start checking at target Y
        int z = targetLocation.getBlockZ();

        // Check target block and block above for air
        // Check floor under villager
        // Check if location is not suffocating villager (head block is air)
        for (int checkY = y; checkY <= y + 2; checkY++) { // Check a few blocks vertically
            // The 0.5 offsets centre the spot in the block. Only y, y+1 and y+2 are tried, and x
            // and z never change.
            Location loc = new Location(world, x + 0.5, checkY, z + 0.5, targetLocation.getYaw(), targetLocation.getPitch());
            if (isSafe(loc)) {
                return loc;
            }
        }
        return null; // No safe spot found nearby
    }

    // Basic safety check (air for spawn, solid block underneath)
    private boolean isSafe(Location loc) {
        if (loc.getWorld() == null) return false;
        // Both positions are built on clones because Location.add and subtract change the object
        // they are called on.
        Location ground = loc.clone().subtract(0, 1, 0);
        Location head = loc.clone().add(0, 1, 0);

        // Ensure ground is solid, spawn block is air, and head block is air
        return ground.getBlock().getType().isSolid() &&
               loc.getBlock().getType().isAir() &&
               head.getBlock().getType().isAir();
    }

    // Clears the trades of a spawned villager
    private void clearTrades(Villager villager) {
        villager.setRecipes(new ArrayList<>()); 
    }
    
    // Helper to format location for messages
    private String formatLocation(Location loc) {
        return String.format("(%.1f, %.1f, %.1f in %s)", 
                loc.getX(), loc.getY(), loc.getZ(), loc.getWorld().getName());
    }

    // Getter for the in-memory villager registry
    public Set<VillagerData> getAllVillagerData() {
        // The view wraps the set held at call time. loadVillagerData replaces the field with a new
        // set, so a view obtained before a reload keeps showing the old records.
        return Collections.unmodifiableSet(this.villagerRegistry);
    }

    // Method to find VillagerData by its unique system ID
    public Optional<VillagerData> getVillagerDataById(UUID id) {
        // This is a linear scan of the registry, unlike the map lookup by entity UUID.
        return villagerRegistry.stream()
                .filter(data -> data.getUniqueId().equals(id))
                .findFirst();
    }

    // Method to find VillagerData by the entity's UUID
    public Optional<VillagerData> getVillagerDataByEntityId(UUID entityId) {
        if (entityId == null) return Optional.empty();
        
        // An empty map next to a non-empty registry is taken to mean loadData() has not built the
        // map yet, so every lookup returns empty. This also happens when every loaded record has a
        // null entityId, because buildEntityIdMap skips those records.
        if (this.entityIdToDataMap.isEmpty() && !this.villagerRegistry.isEmpty()) {
            plugin.getLogger().warning("Attempting to access entityIdToDataMap before loadData() has completed or data is empty. Map size: " + this.entityIdToDataMap.size() + ", Registry size: " + this.villagerRegistry.size());
            return Optional.empty();
        }
        return Optional.ofNullable(this.entityIdToDataMap.get(entityId));
    }

    // Method to force a reload of villager data from the DB
    public void reloadVillagerData() {
        reloadData();
    }

    /**
     * Forces a reload of all data (villagers and villages)
     * from the database into memory.
     */
    public void reloadData() {
        plugin.getLogger().info("Reloading all villager and village data...");
        loadVillagerData();
        loadVillageData();
        buildEntityIdMap(); // Rebuild map after reloading villagers
        plugin.getLogger().info("Finished reloading all villager and village data.");
    }

    /**
     * Registers a new village in the database and memory.
     * @param name The unique display name for the village.
     * @param location The location of the village.
     * @return true if registration was successful, false otherwise.
     */
    public boolean registerNewVillage(String name, Location location) {
        if (location == null || location.getWorld() == null) {
            plugin.getLogger().severe("Cannot register village '" + name + "': Location or world is null.");
            return false;
        }
        
        // Check if name already exists (case-insensitive)
        if (villageRegistry.stream().anyMatch(v -> v.name().equalsIgnoreCase(name))) {
            plugin.getLogger().warning("Cannot register village: A village with the name '" + name + "' already exists.");
            return false;
        }

        // Only block coordinates are stored, and getBlockX floors. For example, x = 10.7 is stored
        // as 10 and x = -0.5 as -1.
        VillageData newVillageData = new VillageData(
            name,
            location.getWorld().getName(),
            location.getBlockX(),
            location.getBlockY(),
            location.getBlockZ(),
            null
        );

        // Add to database
        if (databaseManager.addVillage(newVillageData)) {
            // ONLY refresh in-memory list if DB insert succeeded
            loadVillageData(); // Reload all village data from DB
            plugin.getLogger().info(String.format("Registered new village: %s at (%d, %d, %d in %s)",
                    name, location.getBlockX(), location.getBlockY(), location.getBlockZ(), location.getWorld().getName()));
            return true;
        } else {
            plugin.getLogger().severe("Failed to add village data to database for " + name + ".");
            return false;
        }
    }

    /**
     * Gets all registered villages.
     * @return An unmodifiable set of VillageData objects.
     */
    public Set<VillageData> getAllVillages() {
        // As with villagers, loadVillageData swaps in a new set, so a view taken earlier does not
        // see villages registered or reloaded later.
        return Collections.unmodifiableSet(villageRegistry);
    }

    /**
     * Gets the VillageData for a specific village by its unique name.
     * @param name The name to search for (case-insensitive).
     * @return An Optional containing the VillageData if found, otherwise an empty Optional.
     */
    public Optional<VillageData> getVillageData(String name) {
        if (name == null) return Optional.empty();
        return villageRegistry.stream()
                                   .filter(data -> data.name().equalsIgnoreCase(name))
                                   .findFirst();
    }

    /**
     * Gets the Location of a village by its unique name.
     *
     * @param name The name of the village to search for.
     * @return An Optional containing the Location if the village and its world are found, otherwise empty.
     */
    public Optional<Location> getVillageLocation(String name) {
        Optional<VillageData> villageDataOpt = getVillageData(name);
        if (villageDataOpt.isPresent()) {
            VillageData data = villageDataOpt.get();
            // The village exists only as a world name. If that world is not loaded, the result is
            // empty even though the record is present.
            World world = Bukkit.getWorld(data.world());
            if (world != null) {
                return Optional.ofNullable(data.getLocation(world));
            } else {
                plugin.getLogger().warning("World '" + data.world() + "' for village '" + name + "' is not loaded.");
                return Optional.empty();
            }
        }
        return Optional.empty();
    }

    /**
     * Forces a reload of all village data from the database into memory.
     */
    public void reloadVillageData() {
        // This reloads villagers and the entityId map as well.
        reloadData(); // Simply call the main reload method
    }

    /**
     * Registers a villager that was just bred.
     * Creates the record in the database and adds it to the in-memory registry.
     *
     * @param childData The VillagerData object representing the newly bred child.
     * @return true if registration was successful, false otherwise.
     */
    public boolean registerBredVillager(VillagerData childData) {
        if (childData == null || childData.getEntityId() == null) {
            plugin.getLogger().warning("Attempted to register bred villager with null data or entityId.");
            return false;
        }

        // Ensure spawn timestamp is set; if not, set it now.
        if (childData.getSpawnTimestamp() <= 0) {
             plugin.getLogger().warning("Bred villager data missing spawn timestamp, setting it now. (Entity: " + childData.getEntityId() + ")");
             long currentTime = System.currentTimeMillis();
             // Recreate VillagerData with the timestamp
             childData = new VillagerData(
                childData.getUniqueId(), childData.getFirstName(), childData.getLastName(),
                childData.getProfessionEnum(), childData.getLocation(), childData.getEntityId(),
                currentTime
             );
        }

        // Check if entityId already exists (shouldn't happen for bred villagers, but safety check)
        if (entityIdToDataMap.containsKey(childData.getEntityId())) {
            plugin.getLogger().warning("Attempted to register bred villager, but entityId already exists in cache: " + childData.getEntityId());
            return false;
        }

        // Add to the database
        if (databaseManager.addVillager(childData)) {
            // If successful, add to the in-memory registry
            villagerRegistry.add(childData);
            entityIdToDataMap.put(childData.getEntityId(), childData); // Add to entityId map
            plugin.getLogger().fine("Successfully registered bred villager: " + childData.getFullName() + " (Entity: " + childData.getEntityId() + ")");
            return true;
        } else {
            plugin.getLogger().severe("Failed to add bred villager data to database for " + childData.getFullName() + " (Entity: " + childData.getEntityId() + ").");
            return false;
        }
    }

    /**
     * Returns a random first name from the loaded list.
     * 
     * @return A random first name, or a default if the list is empty.
     */
    public String getRandomFirstName() {
        if (firstNames == null || firstNames.isEmpty()) {
            plugin.getLogger().warning("First name list is empty, cannot get random name.");
            return "DefaultFirst"; // Fallback
        }
        return firstNames.get(random.nextInt(firstNames.size()));
    }
    
    /**
     * Registers an existing villager entity.
     * Assigns a profession, level, custom name, creates VillagerData, 
     * and saves it to the database.
     * 
     * @param villager The existing Villager entity.
     * @param profession The profession to assign.
     * @param associatedStructureType The type of structure this villager belongs to (e.g., \"BLACKSMITH\").
     * @return The created VillagerData object, or null if registration failed.
     */
    public VillagerData registerSpawnedVillager(Villager villager, Villager.Profession profession, String associatedStructureType) {
        if (villager == null || villager.isDead()) {
            plugin.getLogger().warning("Attempted to register a null or dead villager.");
            return null;
        }
        
        // Generate name here
        String fullName = generateUniqueName();
        String[] nameParts = fullName.split(" ", 2);
        String firstName = nameParts.length > 0 ? nameParts[0] : "Unknown";
        String lastName = nameParts.length > 1 ? nameParts[1] : "Villager";

        // Set properties
        villager.setProfession(profession); // Set the profession
        villager.setVillagerLevel(1); // Start at level 1
        villager.setVillagerExperience(0); // Reset experience
        villager.setCustomNameVisible(true);
        villager.customName(Component.text(fullName, NamedTextColor.YELLOW)); // Assign the generated name

        // Create registry entry using the extended constructor
        VillagerData villagerData = new VillagerData(
            firstName, 
            lastName, 
            profession, 
            villager.getLocation(), 
            villager.getUniqueId(), 
            associatedStructureType // Pass the structure type
        );
        
        // Add to database and registry
        if (databaseManager.addVillager(villagerData)) {
            villagerRegistry.add(villagerData);
            // Add entity to map immediately
            entityIdToDataMap.put(villager.getUniqueId(), villagerData);
            plugin.getLogger().info("Registered existing villager: " + fullName + " (" + profession + ") associated with " + associatedStructureType);
            return villagerData;
        } else {
            plugin.getLogger().warning("Failed to register existing villager " + fullName + " in database.");
            return null;
        }
    }
}
