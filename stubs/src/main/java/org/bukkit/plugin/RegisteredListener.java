// Stand-in for Paper's org.bukkit.plugin.RegisteredListener (no registry serves Paper): one event handler method of a plugin's listener.
package org.bukkit.plugin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;

/** An {@code @EventHandler} method bound to its listener object, as stored in a HandlerList. */
public final class RegisteredListener {

    private final Listener listener;
    private final Plugin plugin;
    private final Class<? extends Event> eventClass;
    private final Method method;
    private final EventPriority priority;
    private final boolean ignoreCancelled;

    public RegisteredListener(Listener listener, Plugin plugin, Class<? extends Event> eventClass,
            Method method, EventPriority priority, boolean ignoreCancelled) {
        this.listener = listener;
        this.plugin = plugin;
        this.eventClass = eventClass;
        this.method = method;
        this.priority = priority;
        this.ignoreCancelled = ignoreCancelled;
    }

    public Listener getListener() {
        return listener;
    }

    public Plugin getPlugin() {
        return plugin;
    }

    public EventPriority getPriority() {
        return priority;
    }

    public boolean isIgnoringCancelled() {
        return ignoreCancelled;
    }

    /**
     * Calls the handler when the event is of its parameter type (handler lists can be shared by
     * sibling event classes) and, with ignoreCancelled, not cancelled. A handler's own exception is
     * thrown as is (wrapped when checked).
     */
    public void callEvent(Event event) {
        if (!eventClass.isInstance(event)) {
            return;
        }
        if (ignoreCancelled && event instanceof Cancellable c && c.isCancelled()) {
            return;
        }
        try {
            method.invoke(listener, event);
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            // Paper wraps every handler exception in EventException. Here unchecked ones pass
            // through unwrapped and checked ones become IllegalStateException.
            if (cause instanceof RuntimeException r) {
                throw r;
            }
            if (cause instanceof Error err) {
                throw err;
            }
            throw new IllegalStateException(cause);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException("Cannot call " + method, e);
        }
    }
}
