// Stand-in for the host server: registers @EventHandler methods and calls them by event type.
package standin.server;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;

public final class StandinPluginManager implements PluginManager {
    private record Handler(Plugin plugin, Listener listener, Method method, Class<?> type) { }

    private final List<Handler> handlers = new CopyOnWriteArrayList<>();
    private final Logger log;

    StandinPluginManager(Logger log) {
        this.log = log;
    }

    @Override
    public void registerEvents(Listener listener, Plugin plugin) {
        for (Method m : listener.getClass().getMethods()) {
            if (!m.isAnnotationPresent(EventHandler.class) || m.getParameterCount() != 1) continue;
            Class<?> type = m.getParameterTypes()[0];
            if (!Event.class.isAssignableFrom(type)) continue;
            try {
                m.setAccessible(true);
            } catch (RuntimeException ignored) {
                // public methods of a non-public class; invoke may still work
            }
            handlers.add(new Handler(plugin, listener, m, type));
        }
    }

    /** Calls every handler whose parameter type accepts the event; a handler's exception is logged. */
    public void callEvent(Event event) {
        for (Handler h : handlers) {
            if (!h.type.isInstance(event)) continue;
            try {
                h.method.invoke(h.listener, event);
            } catch (InvocationTargetException e) {
                log.log(Level.SEVERE, "Could not pass event " + event.getClass().getSimpleName() + " to " + h.plugin.getName(), e.getCause());
            } catch (ReflectiveOperationException | RuntimeException e) {
                log.log(Level.SEVERE, "Could not pass event " + event.getClass().getSimpleName() + " to " + h.plugin.getName(), e);
            }
        }
    }

    void unregister(Plugin plugin) {
        handlers.removeIf(h -> h.plugin == plugin);
    }
}
