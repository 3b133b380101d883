// Stand-in for the Paper API: only the members Lanridor calls.
package org.bukkit.entity;

public interface LivingEntity extends Entity {
    void setAI(boolean ai);
    void setRemoveWhenFarAway(boolean remove);
}
