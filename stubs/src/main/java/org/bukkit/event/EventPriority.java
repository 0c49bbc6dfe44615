// Stand-in for Paper's org.bukkit.event.EventPriority (no registry serves Paper): the order listeners are called in.
package org.bukkit.event;

/** Listeners run from LOWEST to MONITOR; MONITOR handlers should only observe. */
public enum EventPriority {
    LOWEST,
    LOW,
    NORMAL,
    HIGH,
    HIGHEST,
    MONITOR
}
