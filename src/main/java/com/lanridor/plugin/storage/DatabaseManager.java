package com.lanridor.plugin.storage;

import com.lanridor.plugin.LanridorPlugin;
import com.lanridor.plugin.data.PlacedStructureData;
import com.lanridor.plugin.data.VillageData;
import com.lanridor.plugin.data.VillagerData;

import java.io.File;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Level;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Villager;
import org.jetbrains.annotations.Nullable;

public class DatabaseManager {
    private final LanridorPlugin plugin;
    /**
     * A null connection means the database is unavailable: the folder could not be created, lite
     * mode is on, or the connect failed. Every public method checks for null first and returns its
     * own fallback value.
     */
    private Connection connection; // Keep as non-final
    private final String dbPath;

    /**
     * Folder creation, the lite mode check and the connect run in this order. Each early exit
     * leaves connection null, so no later method touches the database.
     */
    public DatabaseManager(LanridorPlugin plugin) {
        this.plugin = plugin;
        // Construct the path to the SQLite database file in the plugin's data folder
        this.dbPath = "jdbc:sqlite:" + plugin.getDataFolder().getAbsolutePath() + "/lanridor_villages.db";

        // Ensure the data folder exists
        File dataFolder = plugin.getDataFolder();
        // The folder has to exist before connecting, or the driver cannot create the database
        // file.
        if (!dataFolder.exists()) {
            if (!dataFolder.mkdirs()) {
                plugin.getLogger().log(Level.SEVERE, "Failed to create plugin data folder: " + dataFolder.getAbsolutePath() + ". Database operations will be unavailable.");
                this.connection = null;
                return;
            }
        }

        // Skip database connection and initialization if in lite mode.
        // Note: Many database-related features will not function in lite mode.
        if (plugin.isLiteMode()) {
            this.connection = null;
            plugin.getLogger().fine("Lite mode enabled. Connection to lanridor_villages.db will not be established. Database features will be limited or unavailable.");
            return;
        }

        // Table setup errors are logged inside initializeTables, so the connection can stay open
        // even when some tables are missing.
        try {
            // Establish a single connection (SQLite JDBC handles file locking/concurrency reasonably well)
            this.connection = DriverManager.getConnection(dbPath);
            plugin.getLogger().info("Successfully connected to SQLite database: " + dbPath);
            // Create/update tables if they don't exist
            initializeTables();
        } catch (SQLException e) {
            plugin.getLogger().log(Level.SEVERE, "Could not connect to SQLite database: " + dbPath, e);
            this.connection = null; // Ensure connection is null if failed
        }
    }

    /**
     * Creates every table idempotently, then brings older files up to the current columns. This
     * runs on every start.
     */
    private void initializeTables() {
        // name is UNIQUE with the default binary collation, so "Foo" and "foo" can both be stored.
        // A second insert of the exact same name fails.
        String sqlVillages = "CREATE TABLE IF NOT EXISTS villages ("
                + " id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + " name TEXT NOT NULL UNIQUE,"
                + " world TEXT NOT NULL,"
                + " x INTEGER NOT NULL,"
                + " y INTEGER NOT NULL,"
                + " z INTEGER NOT NULL,"
                + " size TEXT DEFAULT 'small_village'" // Add size column with a default
                + ");";
        // The composite primary key is what makes INSERT OR IGNORE in addFailedChanceChunk skip
        // repeats.
        String sqlFailedChance = "CREATE TABLE IF NOT EXISTS failed_chance_chunks ("
                + " world TEXT NOT NULL,"
                + " chunkX INTEGER NOT NULL,"
                + " chunkZ INTEGER NOT NULL,"
                + " PRIMARY KEY (world, chunkX, chunkZ)"
                + ");";
        // Structures are unique per exact block, not per chunk. Two structures one block apart are
        // both allowed.
        String sqlRandomStructures = "CREATE TABLE IF NOT EXISTS random_structures ("
                + " id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + " type TEXT NOT NULL,"
                + " world TEXT NOT NULL,"
                + " x INTEGER NOT NULL,"
                + " y INTEGER NOT NULL,"
                + " z INTEGER NOT NULL,"
                + " category TEXT," // Category can be NULL for older records
                + " UNIQUE(world, x, y, z)" // Ensure no two structures are at the exact same spot
                + ");";
        // UNIQUE on entityId still allows any number of rows with a NULL entityId, because NULLs
        // never conflict in SQLite.
        String sqlVillagersTable = "CREATE TABLE IF NOT EXISTS villagers ("
                + " uuid TEXT PRIMARY KEY,"
                + " entityId TEXT UNIQUE," // Store the entity's UUID, must be unique if not null
                + " firstName TEXT NOT NULL,"
                + " lastName TEXT NOT NULL,"
                + " profession TEXT NOT NULL," // Store enum name as text
                + " spawnTimestamp BIGINT NOT NULL," // Store spawn time (milliseconds since epoch)
                + " worldName TEXT NOT NULL,"
                + " x REAL NOT NULL,"
                + " y REAL NOT NULL,"
                + " z REAL NOT NULL,"
                + " yaw REAL NOT NULL"
                + ");";

        // The same key layout as failed_chance_chunks. A chunk is recorded at most once.
        String sqlSkippedLargeVillage = "CREATE TABLE IF NOT EXISTS skipped_large_village_chunks ("
                + " world TEXT NOT NULL,"
                + " chunkX INTEGER NOT NULL,"
                + " chunkZ INTEGER NOT NULL,"
                + " PRIMARY KEY (world, chunkX, chunkZ)"
                + ");";

        // One row per chunk, keyed like the other chunk tables. addForcedPlacement relies on this
        // key for its replace behaviour.
        String sqlForcedPlacements = "CREATE TABLE IF NOT EXISTS forced_placements ("
                + " world TEXT NOT NULL,"
                + " chunkX INTEGER NOT NULL,"
                + " chunkZ INTEGER NOT NULL,"
                + " structure_type TEXT NOT NULL,"
                + " PRIMARY KEY (world, chunkX, chunkZ)"
                + ");";

        // All CREATE statements and column additions share one try block. If one statement fails,
        // every later table and column step is skipped, though the connection stays open. The
        // column additions must come after the CREATE statements because they need the tables to
        // exist. On a new file they find the columns already present and do nothing.
        try (Statement stmt = connection.createStatement()) {
            stmt.execute(sqlVillages);
            stmt.execute(sqlVillagersTable);
            plugin.getLogger().fine("Database tables 'villages' and 'villagers' initialized successfully.");
            stmt.execute(sqlFailedChance);
            stmt.execute(sqlRandomStructures);
            stmt.execute(sqlSkippedLargeVillage);
            stmt.execute(sqlForcedPlacements);
            plugin.getLogger().fine("Database tables 'failed_chance_chunks', 'random_structures', 'skipped_large_village_chunks', and 'forced_placements' initialized successfully.");

            // --- Add columns to existing tables if they don't exist (for persistence across updates) ---
            // SQLite cannot add a UNIQUE column, so the column is added plain and a unique index
            // keeps entityId unique.
            addColumnIfNotExists("villagers", "entityId", "TEXT");
            stmt.execute("CREATE UNIQUE INDEX IF NOT EXISTS idx_villagers_entityId ON villagers(entityId)");
            // SQLite only accepts ADD COLUMN with NOT NULL if a non-null default is given. Rows
            // that existed before the column was added read back a spawn timestamp of 0.
            addColumnIfNotExists("villagers", "spawnTimestamp", "BIGINT NOT NULL DEFAULT 0");
            addColumnIfNotExists("random_structures", "category", "TEXT");
            // --- End column updates ---

        } catch (SQLException e) {
            plugin.getLogger().log(Level.SEVERE, "Could not create/update database tables", e);
        } catch (NullPointerException e) {
             plugin.getLogger().log(Level.SEVERE, "Database connection is null during table initialization (unexpected). Cannot create/update tables.", e);
        }
    }

    /**
     * Adds a column to a table created by an older schema. Failures are logged and swallowed, so
     * startup continues either way.
     */
    private void addColumnIfNotExists(String tableName, String columnName, String columnDefinition) {
        try {
            DatabaseMetaData meta = connection.getMetaData();
            // A next() with no row means the column is absent, and only then is ALTER TABLE run.
            boolean exists;
            try (ResultSet columns = meta.getColumns(null, null, tableName, columnName)) {
                exists = columns.next();
            }
            if (!exists) { // Column does not exist
                // Table and column names cannot be bound as parameters, so they are formatted into
                // the SQL text. Only pass fixed literals here.
                String sql = String.format("ALTER TABLE %s ADD COLUMN %s %s", tableName, columnName, columnDefinition);
                try (Statement stmt = connection.createStatement()) {
                    stmt.execute(sql);
                    plugin.getLogger().fine(String.format("Added column '%s' to table '%s'.", columnName, tableName));
                } catch (SQLException e) {
                    plugin.getLogger().log(Level.SEVERE, String.format("Could not add column '%s' to table '%s'", columnName, tableName), e);
                }
            } else {
                plugin.getLogger().fine(String.format("Column '%s' already exists in table '%s'.", columnName, tableName));
            }
        } catch (SQLException e) {
            plugin.getLogger().log(Level.SEVERE, String.format("Error checking/adding column '%s' to table '%s'", columnName, tableName), e);
        } catch (NullPointerException e) {
             plugin.getLogger().log(Level.SEVERE, "Database connection is null while trying to add column.");
        }
    }

    /**
     * Afterwards the field still holds the closed connection. Later calls get past the null check
     * and end in their SQLException handlers.
     */
    public void closeConnection() {
        try {
            if (connection != null && !connection.isClosed()) {
                connection.close();
                plugin.getLogger().fine("SQLite database connection closed.");
            }
        } catch (SQLException e) {
            plugin.getLogger().log(Level.SEVERE, "Error closing SQLite database connection", e);
        }
    }

    /**
     * Returns false on a duplicate name, because the UNIQUE constraint makes the insert throw. A
     * null size is stored as NULL, since the column default applies only when the column is left
     * out of the INSERT.
     */
    public boolean addVillage(VillageData villageData) {
        if (connection == null) {
            plugin.getLogger().severe("Database connection is not available. Cannot add village record.");
            return false;
        }
        // Log the data being saved
        plugin.getLogger().fine(String.format("[DBManager] Attempting to add village record: Name=%s, Size=%s, World=%s, Loc=(%d, %d, %d)",
            villageData.name(),
            villageData.size(), // Log size
            villageData.world(),
            villageData.x(),
            villageData.y(),
            villageData.z()));

        String sql = "INSERT INTO villages(name, size, world, x, y, z) VALUES(?,?,?,?,?,?)";

        try (PreparedStatement pstmt = connection.prepareStatement(sql)) {
            pstmt.setString(1, villageData.name());
            pstmt.setString(2, villageData.size()); // Set size parameter
            pstmt.setString(3, villageData.world());
            pstmt.setInt(4, villageData.x());
            pstmt.setInt(5, villageData.y());
            pstmt.setInt(6, villageData.z());
            int affectedRows = pstmt.executeUpdate();
            if (affectedRows > 0) {
                 plugin.getLogger().fine("[DBManager] Successfully added village record to DB (1 row affected). Name: " + villageData.name());
                 return true;
            } else {
                 plugin.getLogger().warning("[DBManager] Failed to add village record to DB (0 rows affected). Name: " + villageData.name());
                 return false;
            }
        } catch (SQLException e) {
            plugin.getLogger().log(Level.SEVERE, "SQL error adding village record: " + villageData.name(), e);
            return false;
        }
    }

    //method to remove a village from the database
    public boolean removeVillageByName(String villageName) {
        if (connection == null) {
            plugin.getLogger().severe("Database connection is not available. Cannot remove village.");
            return false;
        }
        String sql = "DELETE FROM villages WHERE name = ?";
        try (PreparedStatement pstmt = connection.prepareStatement(sql)) {
            pstmt.setString(1, villageName);
            int affectedRows = pstmt.executeUpdate();
            if (affectedRows > 0) {
                plugin.getLogger().fine("Successfully removed village '" + villageName + "' from database.");
                return true;
            } else {
                plugin.getLogger().warning("Could not find village with name '" + villageName + "' to remove.");
                return false;
            }
        } catch (SQLException e) {
            plugin.getLogger().log(Level.SEVERE, "Could not remove village '" + villageName + "' from database", e);
            return false;
        }
    }

    //method to remove a village from the database by coordinates.
    public boolean removeVillageByChunk(String worldName, int chunkX, int chunkZ) {
        if (connection == null) {
            plugin.getLogger().severe("Database connection is not available. Cannot remove village by chunk.");
            return false;
        }
        // Builds the village name from the chunk coordinates and removes by name.
        String villageName = "Village [" + chunkX + ", " + chunkZ + "]";
        return removeVillageByName(villageName);
    }

    /**
     * Returns a new list each call. It is empty when the connection is missing or the query fails.
     */
    public List<VillageData> getAllVillages() {
        if (connection == null) {
            plugin.getLogger().severe("Database connection is not available. Cannot get villages.");
            return new ArrayList<>();
        }
        String sql = "SELECT id, name, world, x, y, z, size FROM villages ORDER BY name";
        // The list is ordered by name, and it is empty both when no villages exist and when the
        // query fails.
        List<VillageData> villages = new ArrayList<>();

        try (Statement stmt = connection.createStatement();
             ResultSet rs = stmt.executeQuery(sql)) {

            while (rs.next()) {
                // Read size when creating VillageData
                villages.add(new VillageData(
                        rs.getInt("id"),
                        rs.getString("name"),
                        rs.getString("world"),
                        rs.getInt("x"),
                        rs.getInt("y"),
                        rs.getInt("z"),
                        rs.getString("size") // Read size
                ));
            }
        } catch (SQLException e) {
            plugin.getLogger().log(Level.SEVERE, "Could not retrieve villages from database", e);
        }
        return villages;
    }

    // Method to get village data by its name
    public Optional<VillageData> getVillageByName(String name) {
        // A null name is refused up front rather than passed as a NULL bind, which would match
        // nothing.
        if (connection == null || name == null) {
             plugin.getLogger().severe("Database connection is null or name is null. Cannot get village by name.");
            return Optional.empty();
        }
        // Query to find a village with a matching name (case-insensitive)
        // Use COLLATE NOCASE for case-insensitive matching
        String sql = "SELECT id, name, world, x, y, z, size FROM villages WHERE name = ? COLLATE NOCASE";

        try (PreparedStatement pstmt = connection.prepareStatement(sql)) {
            pstmt.setString(1, name);
            ResultSet rs = pstmt.executeQuery();

            if (rs.next()) {
                return Optional.of(new VillageData(
                        rs.getInt("id"),
                        rs.getString("name"),
                        rs.getString("world"),
                        rs.getInt("x"),
                        rs.getInt("y"),
                        rs.getInt("z"),
                        rs.getString("size") // Read size
                ));
            }
            return Optional.empty(); // No village found with that name
        } catch (SQLException e) {
            plugin.getLogger().log(Level.SEVERE, "Error retrieving village by name: " + name, e);
            return Optional.empty();
        }
    }

    // Checks if ANY village exists within the specified chunk
    public boolean villageExistsAtChunk(String worldName, int chunkX, int chunkZ) {
        if (connection == null) {
            plugin.getLogger().severe("Database connection is not available. Cannot check if village exists.");
            return false; // Default to false if DB is unavailable
        }
        // Calculate the range of blocks within the chunk
        int minX = chunkX << 4;
        int maxX = minX + 15;
        int minZ = chunkZ << 4;
        int maxZ = minZ + 15;

        // Query to check for any village within this block range in the specified world
        String sql = "SELECT 1 FROM villages WHERE world = ? AND x >= ? AND x <= ? AND z >= ? AND z <= ? LIMIT 1";

        try (PreparedStatement pstmt = connection.prepareStatement(sql)) {
            pstmt.setString(1, worldName);
            pstmt.setInt(2, minX);
            pstmt.setInt(3, maxX);
            pstmt.setInt(4, minZ);
            pstmt.setInt(5, maxZ);

            try (ResultSet rs = pstmt.executeQuery()) {
                // If rs.next() is true, at least one row was found (meaning a village exists in the chunk)
                return rs.next();
            }

        } catch (SQLException e) {
            plugin.getLogger().log(Level.SEVERE, "Could not check if village exists at chunk " + chunkX + ", " + chunkZ, e);
            return false; // Assume false on error
        }
    }

    // Returns the reason for a proximity failure, or null if no village is too close
    public String getVillageProximityFailureReason(String worldName, int potentialX, int potentialZ, int minChunkDistanceSquared) {
        // The unavailable-connection case returns a non-null message, so isVillageTooClose treats
        // a missing database as too close.
        if (connection == null) {
            String errorMsg = "Database connection is not available. Cannot check village proximity.";
            plugin.getLogger().severe(errorMsg);
            return errorMsg; // Return error message if DB unavailable
        }

        // Converts the squared chunk distance to squared blocks, since one chunk is 16 blocks. For
        // example, 4 (two chunks) becomes 4 * 256 = 1024, which is 32 blocks. Only X and Z count;
        // Y appears only in the reason text.
        double minBlockDistSq = minChunkDistanceSquared * 16.0 * 16.0;

        String sql = "SELECT id, x, y, z FROM villages WHERE world = ?"; // Select more info

        try (PreparedStatement pstmt = connection.prepareStatement(sql)) {
            pstmt.setString(1, worldName);

            try (ResultSet rs = pstmt.executeQuery()) {
                while (rs.next()) {
                    int villageId = rs.getInt("id");
                    int existingX = rs.getInt("x");
                    int existingY = rs.getInt("y"); // Get Y
                    int existingZ = rs.getInt("z");

                    // Widening to long before subtracting and squaring keeps the sum from
                    // overflowing int. For example, a delta of 50,000 blocks squares to
                    // 2,500,000,000, which is above Integer.MAX_VALUE.
                    long deltaX = (long)potentialX - existingX;
                    long deltaZ = (long)potentialZ - existingZ;
                    long distSqBlocks = (deltaX * deltaX) + (deltaZ * deltaZ);

                    // The comparison is strict, so a village exactly at the minimum distance
                    // passes. The first row that is too close ends the scan; which village is
                    // reported depends on row order.
                    if (distSqBlocks < minBlockDistSq) {
                        // Proximity condition met (too close) - return the reason!
                        String reason = String.format("Too close to placed village ID %d at (%d,%d,%d). DistSqBlocks: %d < %.1f",
                                villageId, existingX, existingY, existingZ, distSqBlocks, minBlockDistSq);
                        plugin.getLogger().fine(String.format("Potential village at %d,%d failed proximity: %s", potentialX, potentialZ, reason));
                        return reason; // Return the failure reason
                    }
                }
                // No villages were too close - proximity check passed
                 plugin.getLogger().finest(String.format("Potential village at %d,%d is not too close to any existing villages in DB.", potentialX, potentialZ));
                return null; // Return null for success
            }

        } catch (SQLException e) {
            // An SQL error also returns a non-null string, so to callers it counts as a proximity
            // failure, not a pass.
            String errorMsg = "Could not check village proximity in database";
            plugin.getLogger().log(Level.SEVERE, errorMsg, e);
            return errorMsg + ": " + e.getMessage(); // Return SQL error message
        }
    }

     // True if the proximity check reports any failure reason
     public boolean isVillageTooClose(String worldName, int potentialX, int potentialZ, int minChunkDistanceSquared) {
             // Any non-null reason means true. That covers a real neighbour, an unavailable
             // connection and an SQL error alike.
             return getVillageProximityFailureReason(worldName, potentialX, potentialZ, minChunkDistanceSquared) != null;
     }

    // Method to add a chunk to the failed chance cache in the DB
    public boolean addFailedChanceChunk(String worldName, int chunkX, int chunkZ) {
        if (connection == null) {
            plugin.getLogger().severe("Database connection is not available. Cannot add failed chance chunk.");
            return false;
        }
        // Use INSERT OR IGNORE to avoid errors if the chunk is already recorded
        String sql = "INSERT OR IGNORE INTO failed_chance_chunks(world, chunkX, chunkZ) VALUES(?,?,?)";
        try (PreparedStatement pstmt = connection.prepareStatement(sql)) {
            pstmt.setString(1, worldName);
            pstmt.setInt(2, chunkX);
            pstmt.setInt(3, chunkZ);
            int affectedRows = pstmt.executeUpdate();
            // Returns true whether the row was newly added or was already there.
            if (affectedRows >= 0) { // 0 means it already existed, 1 means it was added
                 plugin.getLogger().finest("Recorded or confirmed failed chance for chunk (" + chunkX + ", " + chunkZ + ") in world '" + worldName + "'.");
                 return true;
            } else {
                // This case shouldn't happen with INSERT OR IGNORE unless there's a different DB error
                 plugin.getLogger().warning("Failed to record failed chance chunk (" + chunkX + ", " + chunkZ + ") in world '" + worldName + "' (unexpected result).");
                 return false;
            }
        } catch (SQLException e) {
            plugin.getLogger().log(Level.SEVERE, "Could not record failed chance chunk (" + chunkX + ", " + chunkZ + ") in world '" + worldName + "'", e);
            return false;
        }
    }

    // Method to check if a chunk is marked as having failed the spawn chance
    public boolean hasChunkFailedChance(String worldName, int chunkX, int chunkZ) {
        if (connection == null) {
            plugin.getLogger().severe("Database connection is not available. Cannot check failed chance chunk.");
            return false; // Default to false if DB is unavailable
        }
        String sql = "SELECT 1 FROM failed_chance_chunks WHERE world = ? AND chunkX = ? AND chunkZ = ? LIMIT 1";
        try (PreparedStatement pstmt = connection.prepareStatement(sql)) {
            pstmt.setString(1, worldName);
            pstmt.setInt(2, chunkX);
            pstmt.setInt(3, chunkZ);
            try (ResultSet rs = pstmt.executeQuery()) {
                 return rs.next(); // If a row exists, the chunk has failed chance
            }
        } catch (SQLException e) {
            plugin.getLogger().log(Level.SEVERE, "Could not check failed chance chunk (" + chunkX + ", " + chunkZ + ") in world '" + worldName + "'", e);
            return false; // Assume false on error
        }
    }

    // --- Villager Methods ---

    public boolean addVillager(VillagerData data) {
        if (connection == null) {
            plugin.getLogger().severe("Database connection is not available. Cannot add villager.");
            return false;
        }
        String sql = "INSERT INTO villagers(uuid, entityId, firstName, lastName, profession, spawnTimestamp, worldName, x, y, z, yaw) VALUES(?,?,?,?,?,?,?,?,?,?,?)";
        try (PreparedStatement pstmt = connection.prepareStatement(sql)) {
            pstmt.setString(1, data.getUniqueId().toString());
            // Store entity ID, can be null
            if (data.getEntityId() != null) {
                pstmt.setString(2, data.getEntityId().toString());
            } else {
                // A missing entity id is stored as SQL NULL, so many villagers without an entity
                // can coexist.
                pstmt.setNull(2, java.sql.Types.VARCHAR);
            }
            pstmt.setString(3, data.getFirstName());
            pstmt.setString(4, data.getLastName());
            pstmt.setString(5, data.getProfession());
            pstmt.setLong(6, data.getSpawnTimestamp()); // Store recorded spawn time
            pstmt.setString(7, data.getWorldName());
            pstmt.setDouble(8, data.getSpawnX());
            pstmt.setDouble(9, data.getSpawnY());
            pstmt.setDouble(10, data.getSpawnZ());
            pstmt.setFloat(11, data.getSpawnYaw());
            int affectedRows = pstmt.executeUpdate();
             if (affectedRows > 0) {
                 plugin.getLogger().fine("Successfully added villager '" + data.getFullName() + "' to database.");
                 return true;
             } else {
                 plugin.getLogger().warning("Failed to add villager '" + data.getFullName() + "' (0 rows affected).");
                 return false;
             }
        } catch (SQLException e) {
            // Check for constraint violation (e.g., duplicate UUID or entityId)
            if (e.getErrorCode() == 19) { // SQLite constraint violation code
                String msg = e.getMessage().toLowerCase();
                if (msg.contains("unique constraint failed: villagers.uuid")) {
                    plugin.getLogger().warning("Attempted to add villager with duplicate internal UUID: '" + data.getUniqueId() + "'. Skipping.");
                } else if (msg.contains("unique constraint failed: villagers.entityid") && data.getEntityId() != null) {
                    plugin.getLogger().warning("Attempted to add villager with duplicate entity UUID: '" + data.getEntityId() + "'. Skipping.");
                } else {
                    plugin.getLogger().log(Level.SEVERE, "SQL constraint violation adding villager '" + data.getFullName() + "'", e);
                }
            } else {
                plugin.getLogger().log(Level.SEVERE, "Could not add villager '" + data.getFullName() + "' to database", e);
            }
            return false;
        } catch (NullPointerException e) {
             plugin.getLogger().log(Level.SEVERE, "NullPointerException while adding villager '" + data.getFullName() + "'. Location or world might be null.", e);
             return false;
        }
    }

    /**
     * Builds one VillagerData per readable row. Rows whose world is not loaded, or whose UUID text
     * is malformed, are left out of the result but stay in the table.
     */
    public Set<VillagerData> getAllVillagers() {
        Set<VillagerData> villagers = new HashSet<>();
        if (connection == null) {
            plugin.getLogger().severe("Database connection is not available. Cannot get villagers.");
            return villagers; // Return empty set
        }
        String sql = "SELECT uuid, entityId, firstName, lastName, profession, spawnTimestamp, worldName, x, y, z, yaw FROM villagers";

        try (Statement stmt = connection.createStatement();
             ResultSet rs = stmt.executeQuery(sql)) {

            while (rs.next()) {
                 // The per-row try makes one bad row skip only itself instead of ending the whole
                 // read.
                 try {
                    // A malformed UUID string throws IllegalArgumentException. The catch below
                    // handles it and the row is skipped.
                    UUID uuid = UUID.fromString(rs.getString("uuid"));
                    String entityIdString = rs.getString("entityId");
                    UUID entityId = (entityIdString != null) ? UUID.fromString(entityIdString) : null;
                    String firstName = rs.getString("firstName");
                    String lastName = rs.getString("lastName");
                    String professionStr = rs.getString("profession");
                    long spawnTimestamp = rs.getLong("spawnTimestamp");
                    String worldName = rs.getString("worldName");
                    double x = rs.getDouble("x");
                    double y = rs.getDouble("y");
                    double z = rs.getDouble("z");
                    float yaw = rs.getFloat("yaw");

                    Villager.Profession profession = Villager.Profession.NONE; // Default
                    try {
                        // The value is upper-cased before lookup, so any stored case works. A NULL
                        // column throws NullPointerException, which is caught and also falls back
                        // to NONE.
                        profession = Villager.Profession.valueOf(professionStr.toUpperCase());
                    } catch (IllegalArgumentException | NullPointerException e) {
                        plugin.getLogger().warning("Invalid profession string '" + professionStr + "' found in database for villager UUID " + uuid + ". Defaulting to NONE.");
                    }

                    // The world must be loaded now. A world that loads later still skips these
                    // rows on this call.
                    World world = plugin.getServer().getWorld(worldName);
                    if (world == null) {
                         plugin.getLogger().warning("World '" + worldName + "' not found for villager UUID " + uuid + ". Skipping record.");
                         continue; // Skip this record if world is missing
                    }

                    // Pitch is not stored, so every loaded spawn location has pitch 0.
                    Location spawnLocation = new Location(world, x, y, z, yaw, 0);

                    villagers.add(new VillagerData(uuid, firstName, lastName, profession, spawnLocation, entityId, spawnTimestamp));

                } catch (Exception e) { // Catch broader exceptions during data processing/creation
                    plugin.getLogger().log(Level.SEVERE, "Error processing villager record from database.", e);
                    // Continue to the next record
                }
            }
        } catch (SQLException e) {
            plugin.getLogger().log(Level.SEVERE, "Could not retrieve villagers from database", e);
        }
        return villagers;
    }

    public boolean villagerExistsByName(String firstName, String lastName) {
         if (connection == null) {
            plugin.getLogger().severe("Database connection is not available. Cannot check villager name.");
            return false; // Assume not exists if DB unavailable
        }
        // Use LOWER() on both sides for a case-insensitive check
        String sql = "SELECT COUNT(*) FROM villagers WHERE LOWER(firstName) = LOWER(?) AND LOWER(lastName) = LOWER(?)";
         try (PreparedStatement pstmt = connection.prepareStatement(sql)) {
            pstmt.setString(1, firstName);
            pstmt.setString(2, lastName);
            ResultSet rs = pstmt.executeQuery();
            // COUNT(*) always yields exactly one row, so this branch runs whenever the query
            // succeeds.
            if (rs.next()) {
                return rs.getInt(1) > 0; // Returns true if count is greater than 0
            }
        } catch (SQLException e) {
            plugin.getLogger().log(Level.SEVERE, "Could not check for villager name '" + firstName + " " + lastName + "' in database", e);
        }
        return false; // Default to false on error or if no record found
    }

    // Method to get villager data by entity UUID
    public Optional<VillagerData> getVillagerByEntityId(UUID entityId) {
        // entityId is UNIQUE, so at most one row can match.
        if (connection == null || entityId == null) {
            plugin.getLogger().severe("Database connection is not available or entityId is null. Cannot get villager by entityId.");
            return Optional.empty();
        }
        String sql = "SELECT uuid, entityId, firstName, lastName, profession, spawnTimestamp, worldName, x, y, z, yaw FROM villagers WHERE entityId = ?";

        try (PreparedStatement pstmt = connection.prepareStatement(sql)) {
            pstmt.setString(1, entityId.toString());

            try (ResultSet rs = pstmt.executeQuery()) {
                if (rs.next()) {
                    try {
                        UUID uuid = UUID.fromString(rs.getString("uuid"));
                        String entityIdString = rs.getString("entityId");
                        UUID fetchedEntityId = (entityIdString != null) ? UUID.fromString(entityIdString) : null;
                        String firstName = rs.getString("firstName");
                        String lastName = rs.getString("lastName");
                        String professionStr = rs.getString("profession");
                        long spawnTimestamp = rs.getLong("spawnTimestamp");
                        String worldName = rs.getString("worldName");
                        double x = rs.getDouble("x");
                        double y = rs.getDouble("y");
                        double z = rs.getDouble("z");
                        float yaw = rs.getFloat("yaw");

                        Villager.Profession profession = Villager.Profession.NONE;
                        try {
                            profession = Villager.Profession.valueOf(professionStr.toUpperCase());
                        } catch (IllegalArgumentException | NullPointerException e) {
                            plugin.getLogger().warning("Invalid profession string '" + professionStr + "' found in database for villager entityId " + entityId + ". Defaulting to NONE.");
                        }

                        World world = plugin.getServer().getWorld(worldName);
                        if (world == null) {
                            plugin.getLogger().warning("World '" + worldName + "' not found for villager entityId " + entityId + ". Cannot load data.");
                            // A missing world returns the same empty result as "not found", so
                            // callers cannot tell the two apart.
                            return Optional.empty(); // Cannot function without world
                        }

                        Location spawnLocation = new Location(world, x, y, z, yaw, 0);
                        return Optional.of(new VillagerData(uuid, firstName, lastName, profession, spawnLocation, fetchedEntityId, spawnTimestamp));

                    } catch (Exception e) {
                        plugin.getLogger().log(Level.SEVERE, "Error processing villager record from database for entityId " + entityId, e);
                        return Optional.empty(); // Return empty on processing error
                    }
                } else {
                    // No villager found with that entityId
                    return Optional.empty();
                }
            }
        } catch (SQLException e) {
            plugin.getLogger().log(Level.SEVERE, "Could not retrieve villager by entityId from database", e);
            return Optional.empty(); // Return empty on SQL error
        }
    }

    // --- Village Size Update Method ---
    public boolean updateVillageSize(int villageId, String newSize) {
        if (connection == null) {
            plugin.getLogger().severe("Database connection is not available. Cannot update village size.");
            return false;
        }
        // Blank or null sizes are refused. A non-blank value is stored as given, untrimmed.
        if (newSize == null || newSize.trim().isEmpty()) {
             plugin.getLogger().warning("Attempted to update village size with null or empty string for ID: " + villageId);
             return false; // Don't allow empty sizes
        }

        String sql = "UPDATE villages SET size = ? WHERE id = ?";
        try (PreparedStatement pstmt = connection.prepareStatement(sql)) {
            pstmt.setString(1, newSize);
            pstmt.setInt(2, villageId);
            int affectedRows = pstmt.executeUpdate();
            if (affectedRows > 0) {
                plugin.getLogger().fine(String.format("Successfully updated village ID %d size to '%s'.", villageId, newSize));
                return true;
            } else {
                plugin.getLogger().warning(String.format("Could not find village with ID %d to update size.", villageId));
                return false;
            }
        } catch (SQLException e) {
            plugin.getLogger().log(Level.SEVERE, String.format("Could not update size for village ID %d to '%s'", villageId, newSize), e);
            return false;
        }
    }

    // --- Skipped Large Village Method ---

    public boolean addSkippedLargeVillageChunk(String worldName, int chunkX, int chunkZ) {
        if (connection == null) {
            plugin.getLogger().severe("Database connection is not available. Cannot add skipped large village chunk.");
            return false;
        }
        String sql = "INSERT OR IGNORE INTO skipped_large_village_chunks(world, chunkX, chunkZ) VALUES(?,?,?)";
        try (PreparedStatement pstmt = connection.prepareStatement(sql)) {
            pstmt.setString(1, worldName);
            pstmt.setInt(2, chunkX);
            pstmt.setInt(3, chunkZ);
            int affectedRows = pstmt.executeUpdate();
            if (affectedRows > 0) {
                plugin.getLogger().fine(String.format("Recorded chunk (%d, %d) in world '%s' as skipped due to large village proximity.", chunkX, chunkZ, worldName));
            }
            // True means the chunk is now recorded, whether or not this call inserted it.
            return true; // Return true even if already existed (INSERT OR IGNORE)
        } catch (SQLException e) {
            plugin.getLogger().log(Level.SEVERE, String.format("Could not record skipped large village chunk (%d, %d) in world '%s'", chunkX, chunkZ, worldName), e);
            return false;
        }
    }

    public boolean hasChunkBeenSkippedForLargeVillage(String worldName, int chunkX, int chunkZ) {
        if (connection == null) {
            plugin.getLogger().severe("Database connection is not available. Cannot check skipped large village chunk.");
            return false; // Safer to assume not skipped if DB is down
        }
        String sql = "SELECT 1 FROM skipped_large_village_chunks WHERE world = ? AND chunkX = ? AND chunkZ = ? LIMIT 1";
        try (PreparedStatement pstmt = connection.prepareStatement(sql)) {
            pstmt.setString(1, worldName);
            pstmt.setInt(2, chunkX);
            pstmt.setInt(3, chunkZ);
            try (ResultSet rs = pstmt.executeQuery()) {
                return rs.next(); // Returns true if a row is found (i.e., chunk was skipped)
            }
        } catch (SQLException e) {
            plugin.getLogger().log(Level.SEVERE, String.format("Could not check skipped large village chunk (%d, %d) in world '%s'", chunkX, chunkZ, worldName), e);
            return false; // Assume not skipped on error
        }
    }

    public boolean addPlacedStructureRecord(PlacedStructureData data) {
        if (connection == null) {
            plugin.getLogger().severe("Database connection is not available. Cannot add placed structure record.");
            return false;
        }
        plugin.getLogger().fine(String.format("[DBManager] Attempting to add placed structure record: Type=%s, Cat=%s, World=%s, Loc=(%d, %d, %d)",
            data.getSchematicPath(),
            data.getCategory(),
            data.getWorldName(),
            data.getX(),
            data.getY(),
            data.getZ()));

        // Use "ON CONFLICT ... DO NOTHING". The UNIQUE constraint on (world, x, y, z) handles duplicates.
        String sql = "INSERT INTO random_structures(type, world, x, y, z, category) VALUES(?,?,?,?,?,?) ON CONFLICT(world, x, y, z) DO NOTHING";

        try (PreparedStatement pstmt = connection.prepareStatement(sql)) {
            pstmt.setString(1, data.getSchematicPath()); // Use schematicPath for the type column
            pstmt.setString(2, data.getWorldName());
            pstmt.setInt(3, data.getX());
            pstmt.setInt(4, data.getY());
            pstmt.setInt(5, data.getZ());
            pstmt.setString(6, data.getCategory()); // Store the category
            int affectedRows = pstmt.executeUpdate();
            if (affectedRows > 0) {
                 plugin.getLogger().fine("[DBManager] Successfully added placed structure record to DB. Type: " + data.getSchematicPath());
                 return true;
            } else {
                 // This implies the ON CONFLICT clause was triggered, meaning it already existed.
                 plugin.getLogger().warning("[DBManager] Failed to add placed structure record (or already exists at location). Type: " + data.getSchematicPath());
                 // The 0-row case is still reported as success. Callers cannot tell a new record
                 // from an existing one, and the existing row keeps its original type and
                 // category.
                 return true; // Return true because the record *is* in the DB
            }
        } catch (SQLException e) {
            plugin.getLogger().log(Level.SEVERE, "SQL error adding placed structure record: " + data.getSchematicPath(), e);
            return false;
        }
    }

    /**
     * Rows whose world is not loaded are skipped. Since the query filters by worldName, that
     * happens only when worldName itself is not loaded.
     */
    public List<PlacedStructureData> getAllPlacedStructureRecords(String worldName) {
        List<PlacedStructureData> structures = new ArrayList<>();
         if (connection == null) {
            plugin.getLogger().severe("Database connection is not available. Cannot get placed structure records.");
            return structures;
        }
        // Select the category column and the 'type' column (schematicPath)
        String sql = "SELECT type, category, world, x, y, z FROM random_structures WHERE world = ?";
        try (PreparedStatement pstmt = connection.prepareStatement(sql)) {
            pstmt.setString(1, worldName);
            try (ResultSet rs = pstmt.executeQuery()) {
                while (rs.next()) {
                    String type = rs.getString("type"); // This is our schematicPath
                    String category = rs.getString("category");
                    String worldDbName = rs.getString("world");
                    int x = rs.getInt("x");
                    int y = rs.getInt("y");
                    int z = rs.getInt("z");
                    World bukkitWorld = plugin.getServer().getWorld(worldDbName);
                    if (bukkitWorld == null) {
                        plugin.getLogger().warning("World '" + worldDbName + "' not loaded, cannot create Location for placed structure '" + type + "'. Skipping record.");
                        continue;
                    }
                     // Constructor: (schematicPath, category, location)
                    structures.add(new PlacedStructureData(type, category, new Location(bukkitWorld, x, y, z)));
                }
            }
        } catch (SQLException e) {
            plugin.getLogger().log(Level.SEVERE, "SQL error retrieving placed structure records for world: " + worldName, e);
        }
        return structures;
    }

    // Counts structures of a category (and its subcategories) near a center point
    public int countStructuresInCategoryNearRecord(String worldName, double centerX, double centerZ, double radius, String categoryName) {
        // -1 marks an unavailable database or a query error. Callers must check for a negative
        // value before comparing it to a limit.
        if (connection == null) {
            return -1; // Indicate error
        }
        // Use LIKE for categories with subcategories (e.g., ruins/stone)
        String sql = "SELECT COUNT(*) FROM random_structures WHERE world = ? AND category LIKE ? AND ((x - ?) * (x - ?) + (z - ?) * (z - ?)) <= ?";
        int count = 0;
        // The radius is squared so the SQL can compare without a square root. For example, a
        // radius of 10 gives 100, and the test is inclusive. Only x and z are used.
        double radiusSquared = radius * radius;

        try (PreparedStatement pstmt = connection.prepareStatement(sql)) {
            pstmt.setString(1, worldName);
            pstmt.setString(2, categoryName + "%"); // Match category and its subcategories
            pstmt.setDouble(3, centerX);
            pstmt.setDouble(4, centerX);
            pstmt.setDouble(5, centerZ);
            pstmt.setDouble(6, centerZ);
            pstmt.setDouble(7, radiusSquared);
            try (ResultSet rs = pstmt.executeQuery()) {
                if (rs.next()) {
                    count = rs.getInt(1);
                }
            }
        } catch (SQLException e) {
            plugin.getLogger().log(Level.SEVERE, "Error counting structures by category near record", e);
            return -1; // Return -1 on DB error
        }
        return count;
    }

    // Checks if any structure is closer than minDistance
    public boolean isAnyStructureTooCloseRecord(String worldName, int potentialX, int potentialZ, double minDistance) {
        // An unavailable connection answers "too close", which blocks placement.
        // hasPlacedStructureInChunk answers false in the same situation.
        if (connection == null) {
            return true; // Safer to assume too close if DB is down
        }
        // The test is strict, so a structure exactly minDistance away does not count as too close.
        String sql = "SELECT 1 FROM random_structures WHERE world = ? AND ((x - ?) * (x - ?) + (z - ?) * (z - ?)) < ? LIMIT 1";
        double minDistanceSquared = minDistance * minDistance;

        try (PreparedStatement pstmt = connection.prepareStatement(sql)) {
            pstmt.setString(1, worldName);
            pstmt.setDouble(2, potentialX);
            pstmt.setDouble(3, potentialX);
            pstmt.setDouble(4, potentialZ);
            pstmt.setDouble(5, potentialZ);
            pstmt.setDouble(6, minDistanceSquared);
            try (ResultSet rs = pstmt.executeQuery()) {
                return rs.next(); // If a row is found, it means a structure is within minDistance
            }
        } catch (SQLException e) {
            plugin.getLogger().log(Level.SEVERE, "Error checking if any structure is too close (record)", e);
            return true; // Assume too close on error to prevent potential issues
        }
    }

    // Checks if a structure of the same category is closer than minDistance
    public boolean isSameCategoryStructureTooCloseRecord(String worldName, int potentialX, int potentialZ, double minDistance, String categoryName) {
        if (connection == null) {
            return true; // Safer to assume too close if DB is down
        }
         // Use LIKE for categories with subcategories
        String sql = "SELECT 1 FROM random_structures WHERE world = ? AND category LIKE ? AND ((x - ?) * (x - ?) + (z - ?) * (z - ?)) < ? LIMIT 1";
        double minDistanceSquared = minDistance * minDistance;

        try (PreparedStatement pstmt = connection.prepareStatement(sql)) {
            pstmt.setString(1, worldName);
            pstmt.setString(2, categoryName + "%"); // Match category and its subcategories
            pstmt.setDouble(3, potentialX);
            pstmt.setDouble(4, potentialX);
            pstmt.setDouble(5, potentialZ);
            pstmt.setDouble(6, potentialZ);
            pstmt.setDouble(7, minDistanceSquared);
            try (ResultSet rs = pstmt.executeQuery()) {
                return rs.next(); // If a row is found, it means a structure of the same category is within minDistance
            }
        } catch (SQLException e) {
            plugin.getLogger().log(Level.SEVERE, "Error checking if same category structure is too close (record)", e);
            return true; // Assume too close on error to prevent potential issues
        }
    }

    // Counts structures within a radius, optionally excluding one structure type
    public int countStructuresInRadiusRecord(String worldName, int centerX, int centerZ, int radiusBlocks, String excludeStructureName) {
        // -1 marks an unavailable database or a query error, never a real count.
        if (connection == null) {
            return -1; // Indicate error
        }
        // The statement is declared outside the try because its SQL depends on the branch below.
        // It is closed by hand in finally.
        PreparedStatement pstmt = null;
        String sql;

        // Calculate radius in blocks (square distance for easier SQL)
        double radiusSquared = (double) radiusBlocks * radiusBlocks;
        int count = 0;

        try {
            // Adapt query based on whether a name to exclude is provided
            if (excludeStructureName != null && !excludeStructureName.isEmpty()) {
                 sql = "SELECT COUNT(*) FROM random_structures WHERE world = ? AND type != ? AND ((x - ?) * (x - ?) + (z - ?) * (z - ?)) <= ?";
                 pstmt = connection.prepareStatement(sql);
                 pstmt.setString(1, worldName);
                 pstmt.setString(2, excludeStructureName);
                 pstmt.setDouble(3, centerX);
                 pstmt.setDouble(4, centerX);
                 pstmt.setDouble(5, centerZ);
                 pstmt.setDouble(6, centerZ);
                 pstmt.setDouble(7, radiusSquared);
            } else {
                 sql = "SELECT COUNT(*) FROM random_structures WHERE world = ? AND ((x - ?) * (x - ?) + (z - ?) * (z - ?)) <= ?";
                 pstmt = connection.prepareStatement(sql);
                 pstmt.setString(1, worldName);
                 pstmt.setDouble(2, centerX);
                 pstmt.setDouble(3, centerX);
                 pstmt.setDouble(4, centerZ);
                 pstmt.setDouble(5, centerZ);
                 pstmt.setDouble(6, radiusSquared);
            }

            ResultSet rs = pstmt.executeQuery();

            if (rs.next()) {
                count = rs.getInt(1);
            }
        } catch (SQLException e) {
            plugin.getLogger().log(Level.SEVERE, "Error counting structures in radius (record)", e);
            return -1; // Return -1 on error to signal failure
        } finally {
             try {
                if (pstmt != null) pstmt.close();
            } catch (SQLException e) {
                // ignore
            }
        }
        return count; // Return the actual count
    }

    public boolean addForcedPlacement(String worldName, int chunkX, int chunkZ, String structureType) {
        if (connection == null) {
            return false;
        }
        // Use INSERT OR REPLACE to treat this as an "upsert" operation.
        // If a record for the same chunk exists, it will be updated with the new structure type.
        String sql = "INSERT OR REPLACE INTO forced_placements(world, chunkX, chunkZ, structure_type) VALUES(?,?,?,?)";
        try (PreparedStatement pstmt = connection.prepareStatement(sql)) {
            pstmt.setString(1, worldName);
            pstmt.setInt(2, chunkX);
            pstmt.setInt(3, chunkZ);
            pstmt.setString(4, structureType);
            pstmt.executeUpdate();
            return true;
        } catch (SQLException e) {
            plugin.getLogger().log(Level.SEVERE, "Error adding forced placement", e);
            return false;
        }
    }

    /**
     * Null means no placement is pending, the database is unavailable, or the query failed.
     */
    @Nullable
    public String getForcedPlacement(String worldName, int chunkX, int chunkZ) {
        if (connection == null) {
            return null;
        }
        // Fetches the pending forced placement for the given chunk.
        String sql = "SELECT structure_type FROM forced_placements WHERE world = ? AND chunkX = ? AND chunkZ = ?";
        try (PreparedStatement pstmt = connection.prepareStatement(sql)) {
            pstmt.setString(1, worldName);
            pstmt.setInt(2, chunkX);
            pstmt.setInt(3, chunkZ);
            ResultSet rs = pstmt.executeQuery();
            if (rs.next()) {
                return rs.getString("structure_type");
            }
            return null; // No pending placement for this chunk
        } catch (SQLException e) {
            plugin.getLogger().log(Level.SEVERE, "Error getting forced placement", e);
            return null;
        }
    }

    /**
     * Returns false both when nothing was stored for the chunk and when the delete failed.
     */
    public boolean removeForcedPlacement(String worldName, int chunkX, int chunkZ) {
        if (connection == null) {
            return false;
        }
        // Removes a forced placement record from the database, exclusively using chunk coordinates.
        String sql = "DELETE FROM forced_placements WHERE world = ? AND chunkX = ? AND chunkZ = ?";
        try (PreparedStatement pstmt = connection.prepareStatement(sql)) {
            pstmt.setString(1, worldName);
            pstmt.setInt(2, chunkX);
            pstmt.setInt(3, chunkZ);
            int affectedRows = pstmt.executeUpdate();
            return affectedRows > 0;
        } catch (SQLException e) {
            plugin.getLogger().log(Level.SEVERE, "Error removing forced placement", e);
            return false;
        }
    }
 
    /**
     * Returns false when the database is unavailable, the same answer as "nothing pending".
     */
    public boolean hasForcedPlacement(String worldName, int chunkX, int chunkZ) {
        if (connection == null) {
            return false;
        }
        String sql = "SELECT 1 FROM forced_placements WHERE world = ? AND chunkX = ? AND chunkZ = ? LIMIT 1";
        try (PreparedStatement pstmt = connection.prepareStatement(sql)) {
            pstmt.setString(1, worldName);
            pstmt.setInt(2, chunkX);
            pstmt.setInt(3, chunkZ);
            ResultSet rs = pstmt.executeQuery();
            return rs.next();
        } catch (SQLException e) {
            plugin.getLogger().log(Level.SEVERE, "Error checking for forced placement", e);
            return false;
        }
    }

    /**
     * Checks if any random structure has been recorded in a specific chunk.
     * This can be used to prevent multiple structures from spawning in the same chunk.
     *
     * @param worldName The name of the world.
     * @param chunkX The X coordinate of the chunk.
     * @param chunkZ The Z coordinate of the chunk.
     * @return true if at least one random structure exists in the chunk, false otherwise.
     */
    public boolean hasPlacedStructureInChunk(String worldName, int chunkX, int chunkZ) {
        // An unavailable connection or an error answers "no structure here", so chunk-level
        // de-duplication stops working without the database.
        if (connection == null) {
            return false;
        }
        // Block range of the chunk; also correct for negative coordinates
        int minX = chunkX << 4;
        int minZ = chunkZ << 4;
        // This query checks if any structure record exists where its coordinates fall within the bounds of the given chunk.
        String sql = "SELECT 1 FROM random_structures WHERE world = ? AND x >= ? AND x <= ? AND z >= ? AND z <= ? LIMIT 1";
        try (PreparedStatement pstmt = connection.prepareStatement(sql)) {
            pstmt.setString(1, worldName);
            pstmt.setInt(2, minX);
            pstmt.setInt(3, minX + 15);
            pstmt.setInt(4, minZ);
            pstmt.setInt(5, minZ + 15);
            ResultSet rs = pstmt.executeQuery();
            return rs.next(); // If a row is found, a structure exists in this chunk.
        } catch (SQLException e) {
            plugin.getLogger().log(Level.SEVERE, "Error checking for placed structure in chunk", e);
            return false; // On error, assume no structure is there.
        }
    }

    /**
     * Requires an exact match on all three block coordinates. This is the same key the UNIQUE
     * constraint uses.
     */
    public boolean hasPlacedStructureAtLocation(String worldName, int x, int y, int z) {
        if (connection == null) {
            return false;
        }
        String sql = "SELECT 1 FROM random_structures WHERE world = ? AND x = ? AND y = ? AND z = ? LIMIT 1";
        try (PreparedStatement pstmt = connection.prepareStatement(sql)) {
            pstmt.setString(1, worldName);
            pstmt.setInt(2, x);
            pstmt.setInt(3, y);
            pstmt.setInt(4, z);
            ResultSet rs = pstmt.executeQuery();
            return rs.next(); // true if a record exists at this location
        } catch (SQLException e) {
            plugin.getLogger().log(Level.SEVERE, "Error checking for placed structure at location", e);
            return false;
        }
    }

}
