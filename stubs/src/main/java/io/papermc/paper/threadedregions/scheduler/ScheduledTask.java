// Stand-in for Paper's io.papermc.paper.threadedregions.scheduler.ScheduledTask (no registry serves Paper): a task handed to a scheduler.
package io.papermc.paper.threadedregions.scheduler;

import org.bukkit.plugin.Plugin;

/** A scheduled task; cancelling stops its future runs (a running one finishes). */
public interface ScheduledTask {

    Plugin getOwningPlugin();

    /**
     * Returns nothing, unlike Paper's CancelledState.
     */
    void cancel();

    boolean isCancelled();

    /** Whether it runs again after each run (a fixed-rate timer). */
    boolean isRepeatingTask();
}
