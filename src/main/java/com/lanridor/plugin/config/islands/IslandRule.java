/*
 * Describes one island rule as a mutable bean: a name, a schematic pattern string, a chance value,
 * flags for villager spawning, rotation and mirroring, an optional spawn point, and lists of
 * main-island modifications and attachments. Primitive fields default to 0 or false and object
 * fields to null until their setters run, and no setter checks its argument. toString renders
 * every field, and the nested SpawnPoint keeps its coordinates as public ints alongside accessors.
 */
package com.lanridor.plugin.config.islands;

import java.util.List;

public class IslandRule {
    private String name;
    private String main_island_schematic_pattern;
    /**
     * No range is enforced; any double, including a negative one or one above 1.0, is kept exactly
     * as set.
     */
    private double application_chance;
    private boolean spawn_villager;
    private SpawnPoint spawn_point;
    /**
     * Both lists are held by reference and may be null if never set or set to null.
     */
    private List<MainIslandModification> main_island_modifications;
    private List<AttachmentConfig> attachments;
    private boolean allow_rotation;
    private boolean allow_mirroring;

    /**
     * The public fields and the accessors reach the same three ints, so a write through either is
     * seen by the other; all three start at 0.
     */
    public static class SpawnPoint {
        public int x, y, z;
        public int getX() { return x; }
        public void setX(int x) { this.x = x; }
        public int getY() { return y; }
        public void setY(int y) { this.y = y; }
        public int getZ() { return z; }
        public void setZ(int z) { this.z = z; }

        @Override
        public String toString() {
            return "SpawnPoint{" + "x=" + x + ", y=" + y + ", z=" + z + '}';
        }
    }

    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getMain_island_schematic_pattern() { return main_island_schematic_pattern; }
    public void setMain_island_schematic_pattern(String main_island_schematic_pattern) { this.main_island_schematic_pattern = main_island_schematic_pattern; }
    public double getApplication_chance() { return application_chance; }
    public void setApplication_chance(double application_chance) { this.application_chance = application_chance; }
    public boolean isSpawn_villager() { return spawn_villager; }
    public void setSpawn_villager(boolean spawn_villager) { this.spawn_villager = spawn_villager; }
    public SpawnPoint getSpawn_point() { return spawn_point; }
    public void setSpawn_point(SpawnPoint spawn_point) { this.spawn_point = spawn_point; }
    public List<MainIslandModification> getMain_island_modifications() { return main_island_modifications; }
    public void setMain_island_modifications(List<MainIslandModification> main_island_modifications) { this.main_island_modifications = main_island_modifications; }
    public List<AttachmentConfig> getAttachments() { return attachments; }
    public void setAttachments(List<AttachmentConfig> attachments) { this.attachments = attachments; }
    public boolean isAllow_rotation() { return allow_rotation; }
    public void setAllow_rotation(boolean allow_rotation) { this.allow_rotation = allow_rotation; }
    public boolean isAllow_mirroring() { return allow_mirroring; }
    public void setAllow_mirroring(boolean allow_mirroring) { this.allow_mirroring = allow_mirroring; }

    /**
     * spawn_point is null-checked explicitly, while the lists rely on string concatenation, which
     * prints "null" for a null reference, so unset fields never make this throw.
     */
    @Override
    public String toString() {
        return "IslandRule{" +
               "name='" + name + '\'' +
               ", main_island_schematic_pattern='" + main_island_schematic_pattern + '\'' +
               ", application_chance=" + application_chance +
               ", spawn_villager=" + spawn_villager +
               ", spawn_point=" + (spawn_point != null ? spawn_point.toString() : "null") +
               ", allow_rotation=" + allow_rotation +
               ", allow_mirroring=" + allow_mirroring +
               ", main_island_modifications=" + main_island_modifications +
               ", attachments=" + attachments +
               '}';
    }
}
