// Stand-in for Paper's org.bukkit.scheduler.BukkitScheduler (no registry serves Paper): the older scheduler of the server thread.
package org.bukkit.scheduler;

import org.bukkit.plugin.Plugin;

/** Runs tasks on the server thread. The plugin must be enabled; its tasks are cancelled when it is disabled. */
public interface BukkitScheduler {

    /** Runs the task on the next tick. */
    BukkitTask runTask(Plugin plugin, Runnable task);
}
