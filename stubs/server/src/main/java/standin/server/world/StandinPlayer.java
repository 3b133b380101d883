// Stand-in for the host server: the console's player.
package standin.server.world;

import java.io.PrintStream;
import java.util.concurrent.CompletableFuture;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.TextComponent;
import net.kyori.adventure.text.event.ClickEvent;

import org.bukkit.Location;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;

/**
 * One player, the console's user: op by default (an op has every permission, others none);
 * messages are printed to the console as plain text, a part with a run or suggest command click
 * event followed by " [/command]".
 */
public class StandinPlayer extends StandinLivingEntity implements Player {
    private final String name;
    private final PrintStream out;
    private volatile boolean op = true;

    StandinPlayer(StandinWorld world, String name, PrintStream out, Location location) {
        super(world, EntityType.PLAYER, location);
        this.name = name;
        this.out = out;
    }

    @Override public String getName() { return name; }

    /** Chunks within this many chunks of the player are loaded, as a client's view would load them. */
    static final int VIEW_RADIUS = 2;

    /** Moves the player at once (the console's tp and the plugin's click links); the chunks around it are loaded. */
    public void teleport(Location location) {
        if (moveTo(location)) loadChunksAround();
    }

    @Override
    public CompletableFuture<Boolean> teleportAsync(Location location) {
        boolean moved = moveTo(location);
        if (moved) loadChunksAround();
        return CompletableFuture.completedFuture(moved);
    }

    void loadChunksAround() {
        int cx = getLocation().getBlockX() >> 4, cz = getLocation().getBlockZ() >> 4;
        for (int dx = -VIEW_RADIUS; dx <= VIEW_RADIUS; dx++) {
            for (int dz = -VIEW_RADIUS; dz <= VIEW_RADIUS; dz++) world.getChunkAt(cx + dx, cz + dz);
        }
    }
    public void setOp(boolean op) { this.op = op; }
    public boolean isOp() { return op; }

    @Override public boolean hasPermission(String permission) { return op; }

    @Override
    public void sendMessage(String message) {
        synchronized (out) {
            out.println(message == null ? "" : message);
        }
        out.flush();
    }

    @Override
    public void sendMessage(Component message) {
        sendMessage(plainText(message));
    }

    /** The component's text (text contents and children, in order) with click commands shown as " [/command]". */
    public static String plainText(Component component) {
        StringBuilder sb = new StringBuilder();
        flatten(component, sb);
        return sb.toString();
    }

    private static void flatten(Component component, StringBuilder sb) {
        if (component == null) return;
        if (component instanceof TextComponent text) sb.append(text.content());
        for (Component child : component.children()) flatten(child, sb);
        ClickEvent click = component.clickEvent();
        if (click != null && (click.action() == ClickEvent.Action.RUN_COMMAND || click.action() == ClickEvent.Action.SUGGEST_COMMAND)) {
            sb.append(" [").append(click.value()).append(']');
        }
    }
}
