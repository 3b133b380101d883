// Stand-in for the Paper API: only the members Lanridor calls.
package org.bukkit.structure;

import java.util.Random;
import org.bukkit.Location;
import org.bukkit.block.structure.Mirror;
import org.bukkit.block.structure.StructureRotation;
import org.bukkit.util.BlockVector;

public interface Structure {
    BlockVector getSize();
    void place(Location location, boolean includeEntities, StructureRotation rotation, Mirror mirror,
               int palette, float integrity, Random random);
}
