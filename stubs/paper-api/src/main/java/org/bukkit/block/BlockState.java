// Stand-in for the Paper API: only the members Lanridor calls.
package org.bukkit.block;

public interface BlockState {
    boolean update(boolean force);
    boolean update(boolean force, boolean applyPhysics);
}
