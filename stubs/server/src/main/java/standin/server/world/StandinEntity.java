// Stand-in for the host server: an entity of the in-memory world (no AI, no physics, no gravity).
package standin.server.world;

import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;

public class StandinEntity implements Entity {
    private final UUID id = UUID.randomUUID();
    private final EntityType type;
    final StandinWorld world;
    private volatile Location location;
    private Component customName;
    private boolean customNameVisible;
    private boolean invulnerable;
    private boolean persistent = true;
    private boolean gravity = true;
    volatile boolean removed;
    volatile boolean dead;

    StandinEntity(StandinWorld world, EntityType type, Location location) {
        this.world = world;
        this.type = type;
        this.location = new Location(world, location.getX(), location.getY(), location.getZ(), location.getYaw(), location.getPitch());
    }

    @Override public UUID getUniqueId() { return id; }
    @Override public EntityType getType() { return type; }
    /** A copy: changing it does not move the entity. */
    @Override public Location getLocation() { return location.clone(); }
    @Override public World getWorld() { return world; }

    /** Moves the entity at once (within this world); the future is already complete. */
    @Override
    public CompletableFuture<Boolean> teleportAsync(Location target) {
        return CompletableFuture.completedFuture(moveTo(target));
    }

    boolean moveTo(Location target) {
        if (target == null || removed) return false;
        location = new Location(world, target.getX(), target.getY(), target.getZ(), target.getYaw(), target.getPitch());
        return true;
    }

    /** Takes the entity out of the world. */
    @Override
    public void remove() {
        removed = true;
        world.untrack(this);
    }

    @Override public boolean isDead() { return dead || removed; }
    @Override public boolean isValid() { return !dead && !removed; }

    @Override public void customName(Component name) { this.customName = name; }
    public Component customName() { return customName; }
    /** The custom name in section-sign legacy form, as the host gives it, or null. */
    @Override
    public String getCustomName() {
        return customName == null ? null : LegacyComponentSerializer.legacySection().serialize(customName);
    }

    /** The custom name as plain text, or null. */
    public String plainCustomName() {
        return customName == null ? null : PlainTextComponentSerializer.plainText().serialize(customName);
    }
    @Override public void setCustomNameVisible(boolean visible) { this.customNameVisible = visible; }
    @Override public void setInvulnerable(boolean invulnerable) { this.invulnerable = invulnerable; }
    public boolean isInvulnerable() { return invulnerable; }
    @Override public void setPersistent(boolean persistent) { this.persistent = persistent; }
    @Override public void setGravity(boolean gravity) { this.gravity = gravity; }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{" + type + "," + id + "," + location.getX() + "," + location.getY() + "," + location.getZ() + "}";
    }
}
