// Stand-in for the Paper API: only the members Lanridor calls.
package org.bukkit.plugin;

import java.util.List;

public class PluginDescriptionFile {
    private final String name;
    private final String version;
    private final List<String> authors;
    private final String website;

    /**
     * Paper has no such constructor; its own take a main class.
     */
    public PluginDescriptionFile(String name, String version, List<String> authors, String website) {
        this.name = name;
        this.version = version;
        this.authors = List.copyOf(authors);
        this.website = website;
    }

    public String getName() { return name; }
    public String getVersion() { return version; }
    public List<String> getAuthors() { return authors; }
    public String getWebsite() { return website; }
}
