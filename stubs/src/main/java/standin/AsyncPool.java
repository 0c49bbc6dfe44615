// Stand-in for Paper's async scheduler (no registry serves Paper): runs plugin tasks on a small pool of worker threads.
package standin;

import io.papermc.paper.threadedregions.scheduler.AsyncScheduler;
import io.papermc.paper.threadedregions.scheduler.ScheduledTask;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;
import java.util.logging.Logger;

import org.bukkit.plugin.Plugin;

/** Async tasks and timers (real-time units) on four worker threads. */
final class AsyncPool implements AsyncScheduler {

    private final Logger log;
    private final ScheduledThreadPoolExecutor executor;
    private final Set<Task> live = ConcurrentHashMap.newKeySet();

    AsyncPool(Logger log) {
        this.log = log;
        AtomicInteger count = new AtomicInteger();
        this.executor = new ScheduledThreadPoolExecutor(4, r -> {
            Thread t = new Thread(r, "Async Worker #" + count.incrementAndGet());
            t.setDaemon(true);
            return t;
        });
        executor.setExecuteExistingDelayedTasksAfterShutdownPolicy(false);
        executor.setContinueExistingPeriodicTasksAfterShutdownPolicy(false);
        executor.setRemoveOnCancelPolicy(true);
    }

    private Task schedule(Plugin plugin, Consumer<ScheduledTask> body, long delay, long period, TimeUnit unit) {
        if (!plugin.isEnabled()) {
            // This stub throws IllegalStateException. Paper throws IllegalPluginAccessException.
            throw new IllegalStateException("Plugin " + plugin.getName() + " attempted to register a task while disabled");
        }
        if (delay < 0) {
            throw new IllegalArgumentException("Delay may not be < 0: " + delay);
        }
        Task task = new Task(plugin, body, period, null, null);
        live.add(task);
        Runnable run = () -> {
            if (task.isCancelled()) {
                return;
            }
            task.runBody(log);
            if (!task.isRepeatingTask()) {
                live.remove(task);
            }
        };
        task.future = period > 0
                ? executor.scheduleAtFixedRate(run, delay, period, unit)
                : executor.schedule(run, delay, unit);
        if (task.isCancelled()) {
            task.cancel(); // cancelled before the future was set
        }
        return task;
    }

    @Override
    public ScheduledTask runNow(Plugin plugin, Consumer<ScheduledTask> task) {
        return schedule(plugin, task, 0, 0, TimeUnit.MILLISECONDS);
    }

    @Override
    public ScheduledTask runDelayed(Plugin plugin, Consumer<ScheduledTask> task, long delay, TimeUnit unit) {
        return schedule(plugin, task, delay, 0, unit);
    }

    @Override
    public ScheduledTask runAtFixedRate(Plugin plugin, Consumer<ScheduledTask> task, long initialDelay, long period,
            TimeUnit unit) {
        if (period <= 0) {
            throw new IllegalArgumentException("Period may not be <= 0: " + period);
        }
        return schedule(plugin, task, initialDelay, period, unit);
    }

    @Override
    public void cancelTasks(Plugin plugin) {
        Task.cancelAll(live, plugin);
    }

    /** Cancels everything; running tasks get five seconds to finish, then are interrupted. */
    void shutdown() {
        live.forEach(Task::cancel);
        live.clear();
        executor.shutdown();
        try {
            if (!executor.awaitTermination(5, TimeUnit.SECONDS)) {
                executor.shutdownNow();
            }
        } catch (InterruptedException e) {
            executor.shutdownNow();
            Thread.currentThread().interrupt();
        }
    }
}
