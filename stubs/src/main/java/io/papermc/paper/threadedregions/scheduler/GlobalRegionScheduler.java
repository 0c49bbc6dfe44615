// Stand-in for Paper's io.papermc.paper.threadedregions.scheduler.GlobalRegionScheduler (no registry serves Paper): tasks on the server thread.
package io.papermc.paper.threadedregions.scheduler;

import java.util.function.Consumer;

import org.bukkit.plugin.Plugin;

/**
 * Runs tasks on the server thread, counted in ticks (50 ms). The plugin must be enabled; its
 * tasks are cancelled when it is disabled.
 */
public interface GlobalRegionScheduler {

    /** Runs the task on the next tick. */
    void execute(Plugin plugin, Runnable run);

    /** Runs the task on the next tick. */
    ScheduledTask run(Plugin plugin, Consumer<ScheduledTask> task);

    /** Runs the task after {@code delayTicks} (at least 1) ticks. */
    ScheduledTask runDelayed(Plugin plugin, Consumer<ScheduledTask> task, long delayTicks);

    /** Runs the task after {@code initialDelayTicks}, then every {@code periodTicks} (both at least 1). */
    ScheduledTask runAtFixedRate(Plugin plugin, Consumer<ScheduledTask> task, long initialDelayTicks, long periodTicks);

    void cancelTasks(Plugin plugin);
}
