// Stand-in for Paper's io.papermc.paper.plugin.lifecycle.event.LifecycleEventManager (no registry serves Paper): where a plugin registers lifecycle handlers.
package io.papermc.paper.plugin.lifecycle.event;

import io.papermc.paper.plugin.lifecycle.event.handler.LifecycleEventHandler;
import io.papermc.paper.plugin.lifecycle.event.types.LifecycleEventType;

/** Registers handlers for lifecycle events of an owner (a plugin). */
public interface LifecycleEventManager<O> {

    /** The handler runs each time the server fires the event for this owner. */
    <E> void registerEventHandler(LifecycleEventType<? super O, E> eventType,
            LifecycleEventHandler<? super E> eventHandler);
}
