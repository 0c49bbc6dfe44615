// Stand-in for Paper's io.papermc.paper.threadedregions.scheduler.EntityScheduler (no registry serves Paper): tasks that follow one entity.
package io.papermc.paper.threadedregions.scheduler;

import java.util.function.Consumer;

import org.jspecify.annotations.Nullable;
import org.bukkit.plugin.Plugin;

/**
 * Runs tasks for one entity on the thread that owns it (the server thread). Once the entity is
 * removed (a player quit), tasks not yet run do not run; their {@code retired} callback runs
 * instead.
 */
public interface EntityScheduler {

    /**
     * Runs the task on the next tick.
     *
     * @return the task, or null when the entity is already removed (then nothing runs, not even
     *     {@code retired})
     */
    @Nullable ScheduledTask run(Plugin plugin, Consumer<ScheduledTask> task, @Nullable Runnable retired);

    /**
     * Runs the task after {@code delayTicks} (at least 1) ticks.
     *
     * @return false when the entity is already removed (nothing is scheduled)
     */
    boolean execute(Plugin plugin, Runnable run, @Nullable Runnable retired, long delayTicks);

    /** Runs the task after {@code delayTicks} (at least 1); null when the entity is already removed. */
    @Nullable ScheduledTask runDelayed(Plugin plugin, Consumer<ScheduledTask> task, @Nullable Runnable retired,
            long delayTicks);
}
