// Stand-in for the Paper API: only the members Lanridor calls.
package org.bukkit.block.data;

import java.util.Set;
import org.bukkit.Axis;

public interface Orientable extends BlockData {
    Axis getAxis();
    void setAxis(Axis axis);
    Set<Axis> getAxes();
}
