// Stand-in for the Paper API: only the members Lanridor calls.
package org.bukkit;

import org.bukkit.block.Block;

public interface Chunk {
    int getX();
    int getZ();
    Block getBlock(int x, int y, int z);
    boolean isLoaded();

    /** Chunk x in the low 32 bits, chunk z in the high 32 bits. */
    static long getChunkKey(int x, int z) {
        return (x & 0xffffffffL) | ((z & 0xffffffffL) << 32);
    }
}
