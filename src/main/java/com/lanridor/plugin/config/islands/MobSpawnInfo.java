package com.lanridor.plugin.config.islands;

/**
 * One entry of SpawnerSettings.mobs. Spawner settings are parsed but read by nothing, so an entry
 * maps no fields.
 */
public class MobSpawnInfo {
}
