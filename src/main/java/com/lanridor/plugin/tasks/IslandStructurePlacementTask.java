/*
 * Drains a plugin-wide queue of pending island structures, placing at most one per run so a large
 * schematic does not stall a tick. run() polls entries, puts those whose chunk is not loaded back
 * at the tail, drops entries with no world and passes the first usable one to
 * placeAndProcessIslandStructure. That method loads the structure file through the server's
 * StructureManager, pastes it with the entry's own rotation and mirror, and records it in the
 * plugin's database under a category built from the schematic name. It then hands a
 * PlacedStructureData to the modification service for rule-based block changes.
 */
package com.lanridor.plugin.tasks;

import com.lanridor.plugin.PendingIslandStructureData;
import com.lanridor.plugin.LanridorPlugin;
import com.lanridor.plugin.data.PlacedStructureData;
import com.lanridor.plugin.services.StructureModificationService;

import java.io.File;
import java.io.IOException;
import java.util.Queue;
import java.util.Random;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.block.structure.Mirror;
import org.bukkit.block.structure.StructureRotation;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.structure.Structure;
import org.bukkit.structure.StructureManager;

public class IslandStructurePlacementTask extends BukkitRunnable {

    private final LanridorPlugin plugin;
    private final StructureManager structureManager;
    private final StructureModificationService structureModificationService;
    /**
     * One Random reused across runs and passed to every Structure.place call.
     */
    private final Random random = new Random();

    public IslandStructurePlacementTask(LanridorPlugin plugin) {
        this.plugin = plugin;
        // Both references are captured once here, so a service later replaced on the plugin is not
        // seen by this task.
        this.structureManager = Bukkit.getStructureManager();
        this.structureModificationService = plugin.getStructureModificationService();
    }

    @Override
    public void run() {
        // This is the plugin's shared queue, so the polls and offers below change it for every
        // other user.
        Queue<PendingIslandStructureData> pendingPlacements = plugin.getPendingDeterministicIslandStructures();
        if (pendingPlacements.isEmpty()) {
            return; // Nothing to do
        }

        PendingIslandStructureData data;
        int maxToProcess = 1; // Process one structure per run to avoid large tick spikes
        int processedCount = 0;
        // Bounding by the starting size keeps the loop finite when no chunk is loaded: with three
        // unloaded entries, each is polled and offered back once, entriesToCheck reaches 0 and the
        // queue keeps its original order.
        int entriesToCheck = pendingPlacements.size(); // Each entry is looked at once per run at most

        // The post-decrement counts every poll, null and re-queued ones included, while
        // processedCount rises only for entries that are consumed.
        while (processedCount < maxToProcess && entriesToCheck-- > 0 && !pendingPlacements.isEmpty()) {
            data = pendingPlacements.poll(); // Get and remove from queue
            if (data == null) continue;

            Location targetLocation = data.location();
            World world = targetLocation.getWorld();

            // An entry with no world is dropped rather than re-queued, and it uses up this run's
            // single placement slot.
            if (world == null) {
                plugin.getLogger().warning("IslandStructurePlacementTask: World for pending island structure at " + targetLocation + " is null. Skipping.");
                processedCount++;
                continue;
            }

            // Check if the chunk containing the targetLocation is loaded
            Chunk targetChunk = world.getChunkAt(targetLocation);
            // Offering to the tail lets later entries be tried in this same run before this one
            // comes round again.
            if (!targetChunk.isLoaded()) {
                // Re-queue if chunk is not loaded; it does not count towards maxToProcess.
                pendingPlacements.offer(data);
                plugin.getLogger().finer("IslandStructurePlacementTask: Chunk for " + data.schematicPath() + " not loaded. Re-queued.");
                continue; 
            }
            
            plugin.getLogger().fine("IslandStructurePlacementTask: Processing pending island structure: " + data.schematicPath() + " in chunk " + targetChunk.getX() + "," + targetChunk.getZ() + " at " + targetLocation);

            // The entry is not re-queued whatever the result, so a failed placement is dropped;
            // counting failures as processed means one attempt ends the run.
            boolean success = placeAndProcessIslandStructure(data, data.rotation(), data.mirror()); 

            if (success) {
                plugin.getLogger().fine("IslandStructurePlacementTask: Successfully processed island structure: " + data.schematicPath());
            } else {
                plugin.getLogger().warning("IslandStructurePlacementTask: Failed to process island structure: " + data.schematicPath() + " (See errors above).");
            }
            processedCount++; // Increment after attempting to process an available item
        }
    }


    /**
     * Returns true only when the structure was loaded, pasted, recorded and passed to the
     * modification service without an exception; each early check logs and returns false.
     */
    private boolean placeAndProcessIslandStructure(PendingIslandStructureData data, StructureRotation rotation, Mirror mirror) {
        File schematicFileToLoad = data.schematicFile();
        Location targetLocation = data.location();
        World world = targetLocation.getWorld();

        if (world == null) {
            plugin.getLogger().severe("IslandStructurePlacementTask: World is null for location " + targetLocation + " in schematic " + data.schematicPath());
            return false;
        }

        if (schematicFileToLoad == null || !schematicFileToLoad.exists()) {
            plugin.getLogger().severe("IslandStructurePlacementTask: Placement failed: Schematic file not found or null: " + (schematicFileToLoad != null ? schematicFileToLoad.getPath() : "null"));
            return false;
        }

        try {
            Structure structure = structureManager.loadStructure(schematicFileToLoad);
            if (structure == null) {
                plugin.getLogger().warning("IslandStructurePlacementTask: Placement failed: Could not load structure from " + schematicFileToLoad.getName());
                return false;
            }

            plugin.getLogger().fine("[IslandStructurePlacementTask] PLACING: Schematic='" + data.schematicPath() + "', At=" + targetLocation.toVector() + ", Rotation=" + rotation + ", Mirror=" + mirror);
            
            // Place including entities, no palette index (0), full integrity
            structure.place(targetLocation, true, rotation, mirror, 0, 1.0f, random);

            plugin.getLogger().fine("[IslandStructurePlacementTask] Placed main island structure: " + data.schematicPath() + " at " + targetLocation);

            // Create PlacedStructureData for the main island part
            PlacedStructureData mainIslandData = new PlacedStructureData(
                data.schematicPath(), 
                "island_main", 
                targetLocation, 
                rotation, 
                mirror, 
                System.currentTimeMillis(), 
                data.appliedRule()
            );
            
            // The resource type is the part of the schematic name before the first "_island":
            // "iron_island_small" gives "iron" and the category "island_structure/iron", while a
            // null name or one without "_island" gives "island_structure/unknown".
            String resourceType = "unknown"; 
            if (data.schematicName() != null && data.schematicName().contains("_island")) {
                 resourceType = data.schematicName().substring(0, data.schematicName().indexOf("_island"));
            }
            String category = "island_structure/" + resourceType;

            // The record is written after the paste and before rule processing, so an exception
            // from the modification service leaves both the blocks and the record in place while
            // the method returns false.
            plugin.addPlacedStructureToDatabase(category, targetLocation, data.schematicPath());

            // Apply block modifications based on the main schematic's rule
            structureModificationService.processIslandRulesForPlacedStructure(mainIslandData, world);
            
            return true; // Main structure placed and processed

        } catch (IOException e) {
            // schematicFileToLoad cannot be null here because that case returned before the try.
            plugin.getLogger().log(Level.SEVERE, "IslandStructurePlacementTask: IOException during placement of " + schematicFileToLoad.getName(), e);
            return false;
        } catch (Exception e) { // Catch other unexpected errors during placement/processing
            plugin.getLogger().log(Level.SEVERE, "IslandStructurePlacementTask: Unexpected error during placement of " + schematicFileToLoad.getName() + " at " + targetLocation, e);
            e.printStackTrace();
            return false;
        }
    }
}
