// Stand-in for the Paper API: only the members Lanridor calls.
package org.bukkit.configuration;

/** The root section; a missing path is looked up in the defaults, if any. */
public class MemoryConfiguration extends MemorySection {
    private MemoryConfiguration defaults;

    public MemoryConfiguration() {
        super();
    }

    public void setDefaults(MemoryConfiguration defaults) { this.defaults = defaults; }
    public MemoryConfiguration getDefaults() { return defaults; }
}
