// Stand-in for the Paper API: only the members Lanridor calls.
package org.bukkit.entity;

import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import net.kyori.adventure.text.Component;
import org.bukkit.Location;
import org.bukkit.World;

public interface Entity {
    UUID getUniqueId();
    EntityType getType();
    Location getLocation();
    World getWorld();
    CompletableFuture<Boolean> teleportAsync(Location location);
    void remove();
    boolean isDead();
    boolean isValid();
    void customName(Component name);
    String getCustomName();
    void setCustomNameVisible(boolean visible);
    void setInvulnerable(boolean invulnerable);
    void setPersistent(boolean persistent);
    void setGravity(boolean gravity);
}
