package me.fennoto.justauction.api.event;

import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

/**
 * Base of JustAuction's events. They are fired synchronously, on the global thread, and share one
 * handler list.
 */
public abstract class AuctionEvent extends Event {
    /**
     * Every subclass shares this one list and inherits getHandlerList instead of declaring its
     * own.
     */
    private static final HandlerList HANDLERS = new HandlerList();

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
