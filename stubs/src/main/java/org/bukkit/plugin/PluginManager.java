/* Stand-in for the Paper server API: the loaded plugins and the registered event listeners. */
package org.bukkit.plugin;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.plugin.java.JavaPlugin;

public class PluginManager {
    private final List<JavaPlugin> plugins;
    private final List<Listener> listeners = new ArrayList<>();

    public PluginManager(List<JavaPlugin> plugins) {
        this.plugins = plugins;
    }

    public JavaPlugin[] getPlugins() {
        return plugins.toArray(new JavaPlugin[0]);
    }

    public void registerEvents(Listener listener, JavaPlugin plugin) {
        listeners.add(listener);
    }

    /** Hands the event to every listener method marked @EventHandler that takes it. */
    public void callEvent(Object event) {
        for (Listener listener : listeners) {
            for (Method method : listener.getClass().getMethods()) {
                if (method.isAnnotationPresent(EventHandler.class) && method.getParameterTypes()[0].isInstance(event)) {
                    try {
                        method.invoke(listener, event);
                    } catch (ReflectiveOperationException e) {
                        // A failing handler aborts the whole call here, unlike Bukkit, which logs
                        // the exception and continues with the other listeners.
                        throw new IllegalStateException("Could not pass " + event + " to " + listener, e);
                    }
                }
            }
        }
    }
}
