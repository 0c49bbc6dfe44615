// Stand-in for Paper's org.bukkit.scheduler.BukkitTask (no registry serves Paper): a task handed to the BukkitScheduler.
package org.bukkit.scheduler;

/** A task scheduled with {@link BukkitScheduler}. */
public interface BukkitTask {
}
