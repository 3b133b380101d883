// Stand-in for the Paper API: only the members Lanridor calls.
package org.bukkit.plugin;

public interface Plugin {
    String getName();
}
