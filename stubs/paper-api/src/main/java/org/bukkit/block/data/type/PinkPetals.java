// Stand-in for the Paper API: only the members Lanridor calls.
package org.bukkit.block.data.type;

import org.bukkit.block.data.Directional;

public interface PinkPetals extends Directional {
    void setFlowerAmount(int amount);
    int getMaximumFlowerAmount();
}
