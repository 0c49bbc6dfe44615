// Stand-in for Paper's org.bukkit.event.Listener (no registry serves Paper): marks a class holding event handlers.
package org.bukkit.event;

/** A class whose {@link EventHandler} methods receive events once registered. */
public interface Listener {
}
