/*
 * Serializable snapshot of a villager: a record UUID, first and last name, profession kept as its
 * name() string, spawn time in epoch milliseconds, spawn world name, position and yaw, the entity
 * UUID and an optional structure type string. The Location-based constructors flatten the location
 * into plain fields, so no Bukkit World is held. getSpawnLocation and getLocation rebuild a
 * Location from those fields, returning null when the world does not match or cannot be found.
 * Equality and hashing use only uniqueId.
 */
package com.lanridor.plugin.data;

import java.io.Serializable;
import java.time.Instant;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Villager;

public class VillagerData implements Serializable {
    private static final long serialVersionUID = 1L;
    private final UUID uniqueId;
    private final String firstName;
    private final String lastName;
    private final String profession;
    private final long spawnTimestamp;
    private final String worldName;
    private final double spawnX;
    private final double spawnY;
    private final double spawnZ;
    private final float spawnYaw;
    private final UUID entityId;
    private final String associatedStructureType;

    /**
     * Creates a fresh random uniqueId and the current time; the location must have a world here,
     * since its name is read without a null check.
     */
    public VillagerData(String firstName, String lastName, Villager.Profession profession, Location spawnLocation, UUID entityId) {
        this(UUID.randomUUID(), firstName, lastName, profession.name(), Instant.now().toEpochMilli(),
                spawnLocation.getWorld().getName(), spawnLocation.getX(), spawnLocation.getY(), spawnLocation.getZ(), spawnLocation.getYaw(),
                entityId, null);
    }

    public VillagerData(String firstName, String lastName, Villager.Profession profession, Location spawnLocation, UUID entityId, String associatedStructureType) {
        this(UUID.randomUUID(), firstName, lastName, profession.name(), Instant.now().toEpochMilli(),
                spawnLocation.getWorld().getName(), spawnLocation.getX(), spawnLocation.getY(), spawnLocation.getZ(), spawnLocation.getYaw(),
                entityId, associatedStructureType);
    }

    /**
     * Stores every value as given, with no checks; the profession string is only parsed later by
     * getProfessionEnum.
     */
    public VillagerData(UUID uniqueId, String firstName, String lastName, String professionString, long spawnTimestamp,
                        String worldName, double spawnX, double spawnY, double spawnZ, float spawnYaw, UUID entityId, String associatedStructureType) {
        this.uniqueId = uniqueId;
        this.firstName = firstName;
        this.lastName = lastName;
        this.profession = professionString;
        this.spawnTimestamp = spawnTimestamp;
        this.worldName = worldName;
        this.spawnX = spawnX;
        this.spawnY = spawnY;
        this.spawnZ = spawnZ;
        this.spawnYaw = spawnYaw;
        this.entityId = entityId;
        this.associatedStructureType = associatedStructureType;
    }

    /**
     * Same as the next constructor with no associated structure type.
     */
    public VillagerData(UUID uniqueId, String firstName, String lastName, Villager.Profession profession,
                        Location location, UUID entityId, long spawnTimestamp) {
        this(uniqueId, firstName, lastName, profession, location, entityId, spawnTimestamp, null);
    }

    /**
     * Keeps the caller's uniqueId and timestamp; a null profession is stored as "NONE" and a
     * location without a world leaves worldName null.
     */
    public VillagerData(UUID uniqueId, String firstName, String lastName, Villager.Profession profession,
                        Location location, UUID entityId, long spawnTimestamp, String associatedStructureType) {
        this.uniqueId = uniqueId;
        this.firstName = firstName;
        this.lastName = lastName;
        this.profession = (profession != null) ? profession.name() : "NONE";
        this.spawnTimestamp = spawnTimestamp;
        this.worldName = (location.getWorld() != null) ? location.getWorld().getName() : null;
        this.spawnX = location.getX();
        this.spawnY = location.getY();
        this.spawnZ = location.getZ();
        this.spawnYaw = location.getYaw();
        this.entityId = entityId;
        this.associatedStructureType = associatedStructureType;
    }

    public UUID getUniqueId() {
        return uniqueId;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }

    /**
     * Plain concatenation, so a null last name yields "Anna null" rather than an error.
     */
    public String getFullName() {
        return firstName + " " + lastName;
    }

    public String getProfession() {
        return profession;
    }

    public long getSpawnTimestamp() {
        return spawnTimestamp;
    }

    public String getWorldName() {
        return worldName;
    }

    public double getSpawnX() {
        return spawnX;
    }

    public double getSpawnY() {
        return spawnY;
    }

    public double getSpawnZ() {
        return spawnZ;
    }

    public float getSpawnYaw() {
        return spawnYaw;
    }

    public UUID getEntityId() {
        return entityId;
    }

    public String getAssociatedStructureType() {
        return associatedStructureType;
    }

    /**
     * The caller must pass the world the villager spawned in; pitch is not stored and is always
     * rebuilt as 0.
     */
    public Location getSpawnLocation(World world) {
        if (world != null && world.getName().equals(worldName)) {
            return new Location(world, spawnX, spawnY, spawnZ, spawnYaw, 0f);
        }

        return null;
    }

    /**
     * Any stored string the server does not recognise falls back to NONE instead of throwing.
     */
    public Villager.Profession getProfessionEnum() {
        try {
            return Villager.Profession.valueOf(profession);
        } catch (IllegalArgumentException e) {
            return Villager.Profession.NONE;
        }
    }

    /**
     * Looks the world up by its stored name, so it returns null while that world is not loaded.
     */
    public Location getLocation() {
        World world = Bukkit.getWorld(worldName);
        if (world != null) {
            return new Location(world, spawnX, spawnY, spawnZ, spawnYaw, 0f);
        }

        return null;
    }

    @Override
    public String toString() {
        // A null associated structure type is printed as N/A.
        return "VillagerData{" +
                "uniqueId=" + uniqueId +
                ", firstName='" + firstName + '\'' +
                ", lastName='" + lastName + '\'' +
                ", profession='" + profession + '\'' +
                ", spawnTimestamp=" + spawnTimestamp +
                ", worldName='" + worldName + '\'' +
                ", spawnX=" + spawnX +
                ", spawnY=" + spawnY +
                ", spawnZ=" + spawnZ +
                ", entityId=" + entityId +
                ", associatedStructureType='" + (associatedStructureType != null ? associatedStructureType : "N/A") + '\'' +
                '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        VillagerData that = (VillagerData) o;
        // uniqueId must be non-null, or equals and hashCode throw; two snapshots with the same id
        // but different positions count as equal.
        return uniqueId.equals(that.uniqueId);
    }

    @Override
    public int hashCode() {
        return uniqueId.hashCode();
    }
}
