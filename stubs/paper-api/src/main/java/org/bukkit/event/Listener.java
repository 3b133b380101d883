// Stand-in for the Paper API: only the members Lanridor calls.
package org.bukkit.event;

public interface Listener {
}
