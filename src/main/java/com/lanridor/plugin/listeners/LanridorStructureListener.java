package com.lanridor.plugin.listeners;

import com.lanridor.plugin.LanridorPlugin;
import com.lanridor.plugin.generation.populators.EndPortalIslandPopulator;

import io.papermc.paper.event.world.StructuresLocateEvent;

import java.util.List;

import org.bukkit.Keyed;
import org.bukkit.Location;
import org.bukkit.NamespacedKey;
import org.bukkit.World;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.generator.structure.Structure;
import org.bukkit.generator.structure.StructureType;

/**
 * Answers stronghold lookups with the nearest stronghold location tracked by
 * EndPortalIslandPopulator for the same world, when the config enables it.
 */
public class LanridorStructureListener implements Listener {

    private final LanridorPlugin plugin;
    private static final NamespacedKey STRONGHOLD_KEY = NamespacedKey.minecraft("stronghold");

    public LanridorStructureListener(LanridorPlugin plugin) {
        this.plugin = plugin;
    }

    @EventHandler
    public void onStructureLocate(StructuresLocateEvent event) {
        // Only proceed if the integration is enabled in the config
        if (!plugin.getConfigManager().shouldIntegrateWithVanillaStrongholdSystem()) {
            return;
        }

        World world = event.getWorld();

        // Check if the located structure is a stronghold
        boolean isStrongholdSearch = false;
        // One stronghold among the searched structures is enough, so a lookup for several
        // structure kinds at once is still answered with a tracked stronghold.
        for (Structure structure : event.getStructures()) {
            if (structure instanceof Keyed) {
                // A keyed structure counts by its key or by its stronghold type.
                if (((Keyed) structure).getKey().equals(STRONGHOLD_KEY) || StructureType.STRONGHOLD.equals(structure.getStructureType())) {
                    isStrongholdSearch = true;
                    break;
                }
            } else {
                // Fallback for structures that don't expose a key
                if (structure.getStructureType() != null && structure.getStructureType().equals(StructureType.STRONGHOLD)) {
                     isStrongholdSearch = true;
                     break;
                }
            }
        }

        if (!isStrongholdSearch) {
            return; // Not looking for a stronghold
        }

        // Tracked locations are looked up by world name. With none tracked, the lookup is left to
        // the server unchanged.
        List<Location> strongholdLocations = EndPortalIslandPopulator.getStrongholdLocationsForWorld(world.getName());
        if (strongholdLocations == null || strongholdLocations.isEmpty()) {
            return;
        }

        Location origin = event.getOrigin(); // Player's location or command location
        Location closestTrackedStronghold = null;
        // Squared distances skip the square root, since only the ordering decides the closest.
        double minDistanceSquared = Double.MAX_VALUE;

        for (Location tracked : strongholdLocations) {
            // Entries with no world or another world are skipped, because distanceSquared throws
            // for locations in different worlds.
            if (tracked.getWorld() == null || !tracked.getWorld().equals(world)) continue;
            double distSq = origin.distanceSquared(tracked);
            if (distSq < minDistanceSquared) {
                minDistanceSquared = distSq;
                closestTrackedStronghold = tracked;
            }
        }

        // If every tracked entry was skipped, the event keeps its own result.
        if (closestTrackedStronghold != null) {
            // Use the stronghold structure from the event itself for the result.
            Structure structureToFind = null;
            // Unlike the first loop, this also checks the structure type for keyed structures. A
            // keyed structure whose type is STRONGHOLD matches here too.
            for (Structure s : event.getStructures()) {
                 if (s instanceof Keyed && ((Keyed)s).getKey().equals(STRONGHOLD_KEY)) {
                    structureToFind = s;
                    break;
                }
                if (s.getStructureType() != null && s.getStructureType().equals(StructureType.STRONGHOLD)) {
                    structureToFind = s;
                    break;
                }
            }

            if (structureToFind == null) {
                // Without a structure instance the result can't be formed; let the original event proceed.
                return;
            }

            // The tracked location is reported as it is stored, in place of the server's own
            // search result.
            StructuresLocateEvent.Result customResult = new StructuresLocateEvent.Result(closestTrackedStronghold, structureToFind);
            event.setResult(customResult);
        }
    }
}
