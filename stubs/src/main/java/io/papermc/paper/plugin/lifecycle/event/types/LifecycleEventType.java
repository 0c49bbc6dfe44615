// Stand-in for Paper's io.papermc.paper.plugin.lifecycle.event.types.LifecycleEventType (no registry serves Paper): a kind of lifecycle event.
package io.papermc.paper.plugin.lifecycle.event.types;

/**
 * A kind of lifecycle event, for owners of type {@code O}, whose handlers receive {@code E}.
 * The constants are in {@link LifecycleEvents}.
 */
public interface LifecycleEventType<O, E> {

    String name();
}
