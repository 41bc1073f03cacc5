// Stand-in for Paper's API: loaded plug-ins, event handler registration and event calls.
package org.bukkit.plugin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.*;

import org.bukkit.event.*;

public class PluginManager {
    private record Handler(Listener listener, Method method, EventHandler info, Plugin plugin) {
    }

    private final List<? extends Plugin> plugins;
    private final List<Handler> handlers = new ArrayList<>();

    public PluginManager(List<? extends Plugin> plugins) {
        this.plugins = plugins;
    }

    public Plugin getPlugin(String name) {
        for (Plugin plugin : plugins) {
            if (plugin.getName().equals(name)) {
                return plugin;
            }
        }
        return null;
    }

    /**
     * Paper refuses registration for a disabled plug-in; this accepts it.
     */
    public synchronized void registerEvents(Listener listener, Plugin plugin) {
        // Only public methods are scanned; Paper also finds private and protected @EventHandler
        // methods.
        for (Method method : listener.getClass().getMethods()) {
            EventHandler info = method.getAnnotation(EventHandler.class);
            if (info != null && method.getParameterCount() == 1 && Event.class.isAssignableFrom(method.getParameterTypes()[0])) {
                method.setAccessible(true);
                handlers.add(new Handler(listener, method, info, plugin));
            }
        }
        handlers.sort(Comparator.comparing(handler -> handler.info().priority()));
    }

    // Like Paper's per-event handler lists: a handler gets events of exactly its parameter's class.
    public void callEvent(Event event) {
        List<Handler> snapshot;
        synchronized (this) {
            snapshot = List.copyOf(handlers);
        }
        for (Handler handler : snapshot) {
            if (!handler.plugin().isEnabled() || handler.method().getParameterTypes()[0] != event.getClass()) {
                continue;
            }
            if (handler.info().ignoreCancelled() && event instanceof Cancellable cancellable && cancellable.isCancelled()) {
                continue;
            }
            try {
                handler.method().invoke(handler.listener(), event);
            } catch (InvocationTargetException | IllegalAccessException e) {
                System.err.println("Could not pass event " + event.getClass().getSimpleName() + " to " + handler.plugin().getName());
                (e instanceof InvocationTargetException target ? target.getCause() : e).printStackTrace();
            }
        }
    }
}
