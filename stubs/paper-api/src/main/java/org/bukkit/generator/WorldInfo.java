// Stand-in for the Paper API: only the members Lanridor calls.
package org.bukkit.generator;

import java.util.UUID;

public interface WorldInfo {
    String getName();
    UUID getUID();
    long getSeed();
    int getMinHeight();
    int getMaxHeight();
}
