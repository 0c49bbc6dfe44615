// Stand-in for Paper's org.bukkit.plugin.PluginManager (no registry serves Paper): plugins, their state and the event bus.
package org.bukkit.plugin;

import org.bukkit.event.Event;
import org.bukkit.event.Listener;
import org.jspecify.annotations.Nullable;

/** Looks up plugins, enables/disables them and dispatches events to their listeners. */
public interface PluginManager {

    /**
     * Registers every {@code @EventHandler} method of {@code listener} (one parameter, an Event
     * subclass). The plugin must be enabled.
     */
    void registerEvents(Listener listener, Plugin plugin);

    /**
     * Calls the listeners of the event's handler list, synchronously on this thread, by priority.
     * A listener that throws is logged and the rest still run.
     */
    void callEvent(Event event);

    /** Disables the plugin: onDisable, then its tasks, services and listeners go. */
    void disablePlugin(Plugin plugin);

    @Nullable Plugin getPlugin(String name);

    Plugin[] getPlugins();

    boolean isPluginEnabled(String name);

    boolean isPluginEnabled(@Nullable Plugin plugin);
}
