// Stand-in for the Paper API: only the members Lanridor calls.
package org.bukkit.block.data.type;

import org.bukkit.block.data.BlockData;

public interface SculkShrieker extends BlockData {
    void setCanSummon(boolean canSummon);
    void setShrieking(boolean shrieking);
}
