// Stand-in for Paper's org.bukkit.event.Event (no registry serves Paper): base of every event.
package org.bukkit.event;

/**
 * An event. Each concrete event class (or a shared base, as Bukkit does) declares
 * {@code private static final HandlerList HANDLERS}, returns it from {@link #getHandlers()} and
 * from a {@code public static HandlerList getHandlerList()}.
 */
public abstract class Event {

    private final boolean async;

    protected Event() {
        this(false);
    }

    protected Event(boolean isAsync) {
        this.async = isAsync;
    }

    public abstract HandlerList getHandlers();

    /** Whether the event is fired off the server thread. */
    public final boolean isAsynchronous() {
        return async;
    }

    public String getEventName() {
        return getClass().getSimpleName();
    }
}
