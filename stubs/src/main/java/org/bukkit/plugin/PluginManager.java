// Stand-in for the Paper API's PluginManager: which plug-ins are enabled, and event dispatch to the
// @EventHandler methods of registered listeners.
package org.bukkit.plugin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;

import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;

public class PluginManager {
    private record Handler(Plugin plugin, Listener listener, Method method) {}

    private final Set<String> enabled = ConcurrentHashMap.newKeySet();
    private final List<Handler> handlers = new CopyOnWriteArrayList<>();

    public boolean isPluginEnabled(String name) {
        return enabled.contains(name);
    }

    public void setEnabled(String name, boolean on) {
        if (on) {
            enabled.add(name);
        } else {
            enabled.remove(name);
            handlers.removeIf(h -> h.plugin().getName().equals(name));
        }
    }

    public void registerEvents(Listener listener, Plugin plugin) {
        // Only public methods are scanned here; Paper also registers non-public declared handler
        // methods.
        for (Method method : listener.getClass().getMethods()) {
            if (method.isAnnotationPresent(EventHandler.class) && method.getParameterCount() == 1
                    && Event.class.isAssignableFrom(method.getParameterTypes()[0])) {
                handlers.add(new Handler(plugin, listener, method));
            }
        }
    }

    /**
     * Runs matching handlers in the order they were registered, with none of the event priorities
     * Paper has.
     */
    public void callEvent(Event event) {
        for (Handler h : handlers) {
            if (!h.method().getParameterTypes()[0].isInstance(event)) continue;
            try {
                h.method().invoke(h.listener(), event);
            } catch (IllegalAccessException | InvocationTargetException e) {
                Throwable cause = e instanceof InvocationTargetException ? e.getCause() : e;
                java.util.logging.Logger.getLogger(h.plugin().getName())
                        .log(Level.SEVERE, "Could not pass " + event.getClass().getSimpleName(), cause);
            }
        }
    }
}
