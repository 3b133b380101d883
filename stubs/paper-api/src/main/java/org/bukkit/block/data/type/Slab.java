// Stand-in for the Paper API: only the members Lanridor calls.
package org.bukkit.block.data.type;

import org.bukkit.block.data.BlockData;

public interface Slab extends BlockData {
    Type getType();
    void setType(Type type);

    enum Type { TOP, BOTTOM, DOUBLE }
}
