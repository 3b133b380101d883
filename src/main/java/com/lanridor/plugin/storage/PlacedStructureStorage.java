package com.lanridor.plugin.storage;

import com.lanridor.plugin.LanridorPlugin;
import com.lanridor.plugin.data.PlacedStructureData;

import java.util.List;

/**
 * Manages storage and retrieval of information about placed structures.
 * Primarily delegates to DatabaseManager. Includes placement constraint checks.
 */
public class PlacedStructureStorage {

    /**
     * Holds no state besides the plugin and looks up the database manager on every call instead of
     * keeping its own reference.
     */
    private final LanridorPlugin plugin;

    public PlacedStructureStorage(LanridorPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * Adds a placed structure's data record to the underlying storage (Database).
     * @param data The PlacedStructureData to add.
     * @return True if the DatabaseManager reported success, false otherwise.
     */
    public boolean addStructure(PlacedStructureData data) {
        // Bad input returns false and never reaches the database. A non-null record must carry
        // both a schematic path and a world name.
        if (data == null || data.getSchematicPath() == null || data.getWorldName() == null) {
            plugin.getLogger().warning("Attempted to add invalid placed structure data (null fields) via Storage. Skipping.");
            return false;
        }
        // Structures at Y -64 are rejected as invalid
        if (data.getY() == -64) {
            plugin.getLogger().warning("Attempted to add structure at invalid Y level -64 via Storage. Skipping.");
            return false;
        }
        // The database manager's result is returned unchanged. This method only adds the null and
        // Y checks in front of it and picks the log level.
        boolean success = plugin.getDatabaseManager().addPlacedStructureRecord(data);
        if (success) {
             plugin.getLogger().fine("Storage: Delegated adding structure '" + data.getSchematicPath() + "' at (" + data.getX() + "," + data.getY() + "," + data.getZ() + ") to DBManager.");
        } else {
             plugin.getLogger().warning("Storage: DBManager failed to add structure '" + data.getSchematicPath() + "'. Check DBManager logs for details.");
        }
        return success;
    }

    /**
     * Fetches all structure records for a specific world from the underlying storage.
     *
     * @param worldName The name of the world.
     * @return A List of PlacedStructureData objects for the world.
     */
    public List<PlacedStructureData> getAllStructuresInWorld(String worldName) {
        return plugin.getDatabaseManager().getAllPlacedStructureRecords(worldName);
    }

    /**
     * Counts the number of structures belonging to a specific category within a radius,
     * delegating directly to the DatabaseManager's query method.
     *
     * @param worldName    The name of the world.
     * @param centerX      The center X block coordinate.
     * @param centerZ      The center Z block coordinate.
     * @param radius       The radius in blocks.
     * @param categoryName The category to count.
     * @return The number of structures of the specified category within the radius.
     */
    public int countStructuresInCategoryNear(String worldName, double centerX, double centerZ, double radius, String categoryName) {
        // Pure delegation: the radius and category matching, and what comes back for an unknown
        // world or category, are decided by the database manager.
        return plugin.getDatabaseManager().countStructuresInCategoryNearRecord(worldName, centerX, centerZ, radius, categoryName);
    }

    /**
     * Checks if any previously placed structure is too close to a potential new location.
     * Delegates directly to the DatabaseManager's query method.
     *
     * @param worldName    The name of the world.
     * @param potentialX   The potential new structure's X coordinate.
     * @param potentialZ   The potential new structure's Z coordinate.
     * @param minDistance  The minimum required distance in blocks.
     * @return True if another structure is too close, false otherwise.
     */
    public boolean isAnyStructureTooClose(String worldName, int potentialX, int potentialZ, double minDistance) {
        return plugin.getDatabaseManager().isAnyStructureTooCloseRecord(worldName, potentialX, potentialZ, minDistance);
    }

    /**
     * Checks if any structure of the *same category* is too close to a potential new location.
     * Delegates directly to the DatabaseManager's query method.
     *
     * @param worldName    The name of the world.
     * @param potentialX   The potential new structure's X coordinate.
     * @param potentialZ   The potential new structure's Z coordinate.
     * @param minDistance  The minimum required distance in blocks.
     * @param categoryName The category of the structure being placed.
     * @return True if another structure of the same category is too close, false otherwise.
     */
    public boolean isSameCategoryStructureTooClose(String worldName, int potentialX, int potentialZ, double minDistance, String categoryName) {
        // Same as isAnyStructureTooClose, but only structures of categoryName count against the
        // minimum distance.
        return plugin.getDatabaseManager().isSameCategoryStructureTooCloseRecord(worldName, potentialX, potentialZ, minDistance, categoryName);
    }

    /**
     * Checks if a potential location is too close to any existing placed structures in the database.
     *
     * @param worldName                The name of the world.
     * @param potentialChunkX          The chunk X to check.
     * @param potentialChunkZ          The chunk Z to check.
     * @param minChunkDistanceSquared  The minimum squared chunk distance to enforce.
     * @return A reason string if placement is invalid, or null if it's valid.
     */
    public String getProximityFailureReason(String worldName, int potentialChunkX, int potentialChunkZ, int minChunkDistanceSquared) {
        // Converts the squared chunk distance to blocks at 16 blocks per chunk. For example, 4
        // gives sqrt 2 = 2 chunks, which is 32 blocks.
        double minBlockDistance = Math.sqrt(minChunkDistanceSquared) * 16.0;
        // Chunk X and Z times 16 is the chunk's lowest-coordinate corner block, not its centre.
        // Chunk (3, -2) is checked from block (48, -32).
        boolean tooClose = plugin.getDatabaseManager().isAnyStructureTooCloseRecord(worldName, potentialChunkX * 16, potentialChunkZ * 16, minBlockDistance);
        // A null return means the location passed. Any non-null string is the reason for refusing
        // it.
        if(tooClose) return String.format("Too close to a PLACED STRUCTURE in database near chunk (%d, %d)", potentialChunkX, potentialChunkZ);
        return null;
    }

    /**
     * Counts how many placed structures exist within a given radius, excluding a specific structure.
     * Delegates to the DatabaseManager.
     *
     * @param worldName The name of the world.
     * @param centerX The center X block coordinate.
     * @param centerZ The center Z block coordinate.
     * @param radiusBlocks The radius in blocks.
     * @param excludeStructureName The name of the structure file to exclude from the count.
     * @return The number of matching structures.
     */
    public int countStructuresInRadius(String worldName, int centerX, int centerZ, int radiusBlocks, String excludeStructureName) {
        // Structures whose file name equals excludeStructureName are left out of the count.
        return plugin.getDatabaseManager().countStructuresInRadiusRecord(worldName, centerX, centerZ, radiusBlocks, excludeStructureName);
    }
}
