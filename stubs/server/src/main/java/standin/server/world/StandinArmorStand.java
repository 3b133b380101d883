// Stand-in for the host server: an armor stand (a marker the plugin places); no physics.
package standin.server.world;

import org.bukkit.Location;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.EntityType;

public final class StandinArmorStand extends StandinLivingEntity implements ArmorStand {
    private boolean visible = true;

    StandinArmorStand(StandinWorld world, Location location) {
        super(world, EntityType.ARMOR_STAND, location);
    }

    @Override public void setVisible(boolean visible) { this.visible = visible; }
}
