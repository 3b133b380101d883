package com.lanridor.plugin;

import com.lanridor.plugin.config.islands.AttachmentConfig;
import com.lanridor.plugin.config.islands.IslandRule;
import com.lanridor.plugin.data.PlacedStructureData;

import java.io.File;

import org.bukkit.Location;
import org.bukkit.NamespacedKey;
import org.bukkit.block.structure.Mirror;
import org.bukkit.block.structure.StructureRotation;
import org.jetbrains.annotations.Nullable;

/**
 * Stores information about an island structure that is waiting to be placed.
 */
public record PendingIslandStructureData(
    Location location,
    String schematicPath,
    @Nullable File schematicFile,
    StructureRotation rotation,
    Mirror mirror,
    NamespacedKey structureKey,
    String schematicName,
    @Nullable IslandRule appliedRule,
    @Nullable PlacedStructureData mainIslandData,
    @Nullable AttachmentConfig attachmentConfig,
    boolean isMainIsland
) {}
