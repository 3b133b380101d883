/*
 * Registers a chunk-load event handler that keeps the plugin reference passed to its constructor
 * and takes no action when a chunk loads.
 */
package com.lanridor.plugin.listeners;

import com.lanridor.plugin.LanridorPlugin;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.world.ChunkLoadEvent;

public class ChunkLoadListener implements Listener {

    private final LanridorPlugin plugin;

    public ChunkLoadListener(LanridorPlugin plugin) {
        this.plugin = plugin;
    }

    @EventHandler
    public void onChunkLoad(ChunkLoadEvent event) {
        // Intentionally does nothing on chunk load.
    }
}
