// Stand-in for Paper's org.bukkit.event.HandlerList (no registry serves Paper): the listeners registered for one event class.
package org.bukkit.event;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.RegisteredListener;

/** The listeners of one event class (kept in a static field of that class), by priority. */
public class HandlerList {

    private static final List<HandlerList> ALL = new CopyOnWriteArrayList<>();

    private final List<RegisteredListener> listeners = new ArrayList<>();
    private volatile RegisteredListener[] baked = new RegisteredListener[0];

    public HandlerList() {
        ALL.add(this);
    }

    /**
     * Registering the same listener twice adds it twice in this stub. Bukkit throws
     * IllegalStateException instead.
     */
    public synchronized void register(RegisteredListener listener) {
        listeners.add(listener);
        bake();
    }

    public synchronized void unregister(Plugin plugin) {
        if (listeners.removeIf(l -> l.getPlugin() == plugin)) {
            bake();
        }
    }

    public synchronized void unregister(Listener listener) {
        if (listeners.removeIf(l -> l.getListener() == listener)) {
            bake();
        }
    }

    /** Sorted by priority, LOWEST first; equal priorities in registration order. */
    public RegisteredListener[] getRegisteredListeners() {
        return baked;
    }

    private void bake() {
        // a stable sort keeps registration order within a priority
        baked = listeners.stream()
                .sorted(Comparator.comparing(RegisteredListener::getPriority))
                .toArray(RegisteredListener[]::new);
    }

    /** Removes a plugin's listeners from every handler list. */
    public static void unregisterAll(Plugin plugin) {
        for (HandlerList list : ALL) {
            list.unregister(plugin);
        }
    }

    /** Removes every listener from every handler list (a server stopping). */
    public static void unregisterAll() {
        for (HandlerList list : ALL) {
            synchronized (list) {
                list.listeners.clear();
                list.bake();
            }
        }
    }

    public static List<HandlerList> getHandlerLists() {
        return List.copyOf(ALL);
    }
}
