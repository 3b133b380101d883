// Stand-in for the host server: a living entity, with health (20) and the flags the plugin sets; it never moves by itself.
package standin.server.world;

import org.bukkit.Location;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;

public class StandinLivingEntity extends StandinEntity implements LivingEntity {
    public static final double MAX_HEALTH = 20.0;

    private boolean ai = true;
    private boolean removeWhenFarAway = true;
    private double health = MAX_HEALTH;

    StandinLivingEntity(StandinWorld world, EntityType type, Location location) {
        super(world, type, location);
    }

    @Override public void setAI(boolean ai) { this.ai = ai; }
    @Override public void setRemoveWhenFarAway(boolean remove) { this.removeWhenFarAway = remove; }
    public double getHealth() { return health; }

    /** Takes damage; at 0 health the entity dies and leaves the world. */
    public void damage(double amount) {
        if (!isValid()) return;
        health = Math.max(0.0, health - amount);
        if (health <= 0.0) {
            dead = true;
            remove();
        }
    }
}
