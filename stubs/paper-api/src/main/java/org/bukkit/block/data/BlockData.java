// Stand-in for the Paper API: only the members Lanridor calls.
package org.bukkit.block.data;

public interface BlockData {
    String getAsString();
}
