// Stand-in for the host server: a command declared in plugin.yml, with its aliases, usage and permission.
package standin.server;

import java.util.List;

import org.bukkit.command.PluginCommand;
import org.bukkit.plugin.java.JavaPlugin;

public final class StandinCommand extends PluginCommand {
    private final JavaPlugin plugin;
    private final List<String> aliases;
    private final String usage;
    private final String permission;

    StandinCommand(String name, JavaPlugin plugin, List<String> aliases, String usage, String permission) {
        super(name);
        this.plugin = plugin;
        this.aliases = List.copyOf(aliases);
        this.usage = usage;
        this.permission = permission;
    }

    public JavaPlugin getPlugin() { return plugin; }
    public List<String> getAliases() { return aliases; }
    /** The usage from plugin.yml ("" when none), with <command> not yet replaced. */
    public String getUsage() { return usage; }
    /** The permission from plugin.yml, or null. */
    public String getPermission() { return permission; }
}
