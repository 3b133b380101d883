// Stand-in for the Paper API: only the members Lanridor calls.
package org.bukkit.scheduler;

public interface BukkitTask {
    void cancel();
    boolean isCancelled();
}
