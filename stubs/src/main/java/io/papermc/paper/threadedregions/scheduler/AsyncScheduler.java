// Stand-in for Paper's io.papermc.paper.threadedregions.scheduler.AsyncScheduler (no registry serves Paper): tasks on worker threads.
package io.papermc.paper.threadedregions.scheduler;

import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.bukkit.plugin.Plugin;

/** Runs tasks off the server thread, timed in real time. */
public interface AsyncScheduler {

    ScheduledTask runNow(Plugin plugin, Consumer<ScheduledTask> task);

    ScheduledTask runDelayed(Plugin plugin, Consumer<ScheduledTask> task, long delay, TimeUnit unit);

    /** Runs after {@code initialDelay} (0 or more), then every {@code period} (more than 0). */
    ScheduledTask runAtFixedRate(Plugin plugin, Consumer<ScheduledTask> task, long initialDelay, long period,
            TimeUnit unit);

    void cancelTasks(Plugin plugin);
}
