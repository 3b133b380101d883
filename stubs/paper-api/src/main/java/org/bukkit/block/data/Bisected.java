// Stand-in for the Paper API: only the members Lanridor calls.
package org.bukkit.block.data;

public interface Bisected extends BlockData {
    Half getHalf();
    void setHalf(Half half);

    enum Half { TOP, BOTTOM }
}
