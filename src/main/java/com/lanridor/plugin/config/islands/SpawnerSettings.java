/*
 * Groups spawner settings into two delay ints, a spawn count and a list of mob entries, in a
 * mutable bean that starts with an empty mob list and zero for each int.
 */
package com.lanridor.plugin.config.islands;

import java.util.ArrayList;
import java.util.List;

public class SpawnerSettings {
    /**
     * No check keeps min_spawn_delay at or below max_spawn_delay; each is stored exactly as set.
     */
    private int max_spawn_delay;
    private int min_spawn_delay;
    private int spawn_count;
    /**
     * Starts as an empty list so callers can iterate without a null check, though setMobs can
     * still store null.
     */
    private List<MobSpawnInfo> mobs = new ArrayList<>();

    // Getters and Setters
    public int getMax_spawn_delay() { return max_spawn_delay; }
    public void setMax_spawn_delay(int max_spawn_delay) { this.max_spawn_delay = max_spawn_delay; }
    public int getMin_spawn_delay() { return min_spawn_delay; }
    public void setMin_spawn_delay(int min_spawn_delay) { this.min_spawn_delay = min_spawn_delay; }
    public int getSpawn_count() { return spawn_count; }
    public void setSpawn_count(int spawn_count) { this.spawn_count = spawn_count; }
    public List<MobSpawnInfo> getMobs() { return mobs; }
    public void setMobs(List<MobSpawnInfo> mobs) { this.mobs = mobs; }

    /**
     * The mob list prints through its own toString, so each entry shows however MobSpawnInfo
     * renders itself.
     */
    @Override
    public String toString() {
        return "SpawnerSettings{" +
                "max_spawn_delay=" + max_spawn_delay +
                ", min_spawn_delay=" + min_spawn_delay +
                ", spawn_count=" + spawn_count +
                ", mobs=" + mobs +
                '}';
    }
}
