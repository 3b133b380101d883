// Stand-in for the Paper API: only the members Lanridor calls.
package org.bukkit.block.data.type;

import org.bukkit.block.BlockFace;
import org.bukkit.block.data.BlockData;

public interface PointedDripstone extends BlockData {
    void setVerticalDirection(BlockFace direction);
    void setThickness(Thickness thickness);

    enum Thickness { TIP_MERGE, TIP, FRUSTUM, MIDDLE, BASE }
}
