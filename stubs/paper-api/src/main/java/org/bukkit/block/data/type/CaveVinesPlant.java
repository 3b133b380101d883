// Stand-in for the Paper API: only the members Lanridor calls.
package org.bukkit.block.data.type;

import org.bukkit.block.data.BlockData;

public interface CaveVinesPlant extends BlockData {
    void setBerries(boolean berries);
}
