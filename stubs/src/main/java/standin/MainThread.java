// Stand-in for Paper's server thread, global region scheduler and BukkitScheduler (no registry serves Paper): a 50 ms tick loop running global and entity tasks.
package standin;

import io.papermc.paper.threadedregions.scheduler.GlobalRegionScheduler;
import io.papermc.paper.threadedregions.scheduler.ScheduledTask;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;
import org.jspecify.annotations.Nullable;

/**
 * The "Server thread": every 50 ms a tick runs the global and entity tasks that are due; between
 * ticks it runs what is handed to it with {@link #submit} (actions, test code).
 */
final class MainThread implements GlobalRegionScheduler, BukkitScheduler {

    static final long TICK_MS = 50;

    private final Logger log;
    private final ScheduledExecutorService executor;
    private volatile @Nullable Thread thread;
    /** Tasks scheduled since the last tick (from any thread). */
    private final Queue<Task> incoming = new ConcurrentLinkedQueue<>();
    /** Tasks waiting for their tick; touched only on this thread. */
    private final List<Task> waiting = new ArrayList<>();
    /** Every task not yet finished, for cancelling by plugin. */
    private final Set<Task> live = ConcurrentHashMap.newKeySet();
    private volatile long currentTick;
    private boolean ticking;

    MainThread(Logger log) {
        this.log = log;
        this.executor = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "Server thread");
            t.setDaemon(true);
            thread = t;
            return t;
        });
        executor.scheduleAtFixedRate(this::tick, TICK_MS, TICK_MS, TimeUnit.MILLISECONDS);
    }

    boolean isMainThread() {
        return Thread.currentThread() == thread;
    }

    <T> Future<T> submit(Callable<T> task) {
        return executor.submit(task);
    }

    /** Queues a task for tick now + delay; the plugin must be enabled. */
    Task schedule(Plugin plugin, Consumer<ScheduledTask> body, long delayTicks, long periodTicks,
            @Nullable StandInPlayer entity, @Nullable Runnable retired) {
        if (!plugin.isEnabled()) {
            // Paper rejects a task from a disabled plugin with IllegalPluginAccessException; this
            // stub throws IllegalStateException instead.
            throw new IllegalStateException("Plugin " + plugin.getName() + " attempted to register a task while disabled");
        }
        Task task = new Task(plugin, body, periodTicks, entity, retired);
        task.nextTick = currentTick + delayTicks;
        live.add(task);
        incoming.add(task);
        return task;
    }

    private void tick() {
        ticking = true;
        try {
            long now = ++currentTick;
            for (Task t; (t = incoming.poll()) != null; ) {
                waiting.add(t);
            }
            for (Iterator<Task> it = waiting.iterator(); it.hasNext(); ) {
                Task task = it.next();
                if (task.isCancelled()) {
                    it.remove();
                    live.remove(task);
                } else if (task.entity != null && !task.entity.isValid()) {
                    it.remove();
                    live.remove(task);
                    task.retire(log);
                } else if (task.nextTick <= now) {
                    task.runBody(log);
                    if (task.isRepeatingTask() && !task.isCancelled()) {
                        task.nextTick = now + task.period;
                    } else {
                        it.remove();
                        live.remove(task);
                    }
                }
            }
        } catch (Throwable t) {
            log.log(Level.SEVERE, "Exception in the server tick", t);
        } finally {
            ticking = false;
        }
    }

    /** Runs the retired callbacks of a removed player's pending tasks now (on this thread, between ticks). */
    void retire(StandInPlayer player) {
        if (!isMainThread() || ticking) {
            return; // the next tick retires them
        }
        for (Task t; (t = incoming.poll()) != null; ) {
            waiting.add(t);
        }
        for (Iterator<Task> it = waiting.iterator(); it.hasNext(); ) {
            Task task = it.next();
            if (task.entity == player) {
                it.remove();
                live.remove(task);
                task.retire(log);
            }
        }
    }

    @Override
    public void execute(Plugin plugin, Runnable run) {
        schedule(plugin, t -> run.run(), 1, 0, null, null);
    }

    @Override
    public BukkitTask runTask(Plugin plugin, Runnable task) {
        return schedule(plugin, t -> task.run(), 1, 0, null, null);
    }

    @Override
    public ScheduledTask run(Plugin plugin, Consumer<ScheduledTask> task) {
        return schedule(plugin, task, 1, 0, null, null);
    }

    @Override
    public ScheduledTask runDelayed(Plugin plugin, Consumer<ScheduledTask> task, long delayTicks) {
        if (delayTicks < 1) {
            throw new IllegalArgumentException("Delay ticks may not be < 1: " + delayTicks);
        }
        return schedule(plugin, task, delayTicks, 0, null, null);
    }

    @Override
    public ScheduledTask runAtFixedRate(Plugin plugin, Consumer<ScheduledTask> task, long initialDelayTicks,
            long periodTicks) {
        if (initialDelayTicks < 1 || periodTicks < 1) {
            throw new IllegalArgumentException("Initial delay and period ticks may not be < 1: "
                    + initialDelayTicks + ", " + periodTicks);
        }
        return schedule(plugin, task, initialDelayTicks, periodTicks, null, null);
    }

    @Override
    public void cancelTasks(Plugin plugin) {
        Task.cancelAll(live, plugin);
    }

    /** Cancels everything and stops the thread, waiting up to five seconds unless called on it. */
    void shutdown() {
        live.forEach(Task::cancel);
        live.clear();
        executor.shutdown();
        if (!isMainThread()) {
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
}
