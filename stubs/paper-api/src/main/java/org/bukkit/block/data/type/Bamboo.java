// Stand-in for the Paper API: only the members Lanridor calls.
package org.bukkit.block.data.type;

import org.bukkit.block.data.Ageable;

public interface Bamboo extends Ageable {
    void setLeaves(Leaves leaves);

    enum Leaves { NONE, SMALL, LARGE }
}
