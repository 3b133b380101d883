package com.lanridor.plugin.config.islands;

/**
 * One x, y, z offset, as FenceOffsetConfig holds per side: the same bean as a rule's spawn point.
 * A missing coordinate reads as 0.
 */
public class CoordinateConfig extends IslandRule.SpawnPoint {
}
