package com.lanridor.plugin.config;

import java.util.Set;

import org.bukkit.block.Biome;

/**
 * Resolved configuration for one generic structure category.
 */
public record GenericStructureCategoryConfig(
        String categoryName,
        boolean enabled,
        Set<Biome> biomeTypes,
        int maxPer10kSpawnRadius,
        int spawnRadiusIncrement,
        int spawnCountScaleFactor,
        int minDistanceToSameCategory,
        int minDistanceToAnyPlaced,
        int minDistanceToPendingSame,
        int minDistanceToPendingAny,
        int minY,
        int maxY,
        double spawnChance,
        int maxHeightVariation,
        int loadRadiusChunks,
        int fillBelowDepth) {
}
