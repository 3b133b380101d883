// Stand-in for the Paper API: only the members Lanridor calls.
package org.bukkit.entity;

public interface ArmorStand extends LivingEntity {
    void setVisible(boolean visible);
}
