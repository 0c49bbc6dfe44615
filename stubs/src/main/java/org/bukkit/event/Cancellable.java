// Stand-in for Paper's org.bukkit.event.Cancellable (no registry serves Paper): an event a listener can cancel.
package org.bukkit.event;

/** An event whose effect a listener can cancel. */
public interface Cancellable {

    boolean isCancelled();

    void setCancelled(boolean cancel);
}
