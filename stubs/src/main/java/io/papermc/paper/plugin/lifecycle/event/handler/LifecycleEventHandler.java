// Stand-in for Paper's io.papermc.paper.plugin.lifecycle.event.handler.LifecycleEventHandler (no registry serves Paper): code run for a lifecycle event.
package io.papermc.paper.plugin.lifecycle.event.handler;

/** Runs when the lifecycle event it was registered for fires. */
@FunctionalInterface
public interface LifecycleEventHandler<E> {

    void run(E event);
}
