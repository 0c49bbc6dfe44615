// Stand-in for Paper's scheduled task implementation (no registry serves Paper): one task on the stand-in's schedulers.
package standin;

import io.papermc.paper.threadedregions.scheduler.ScheduledTask;

import java.util.Set;
import java.util.concurrent.Future;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitTask;
import org.jspecify.annotations.Nullable;

/**
 * A task: its body, period (0 = once) and, for the server thread, the tick it runs next; for an
 * entity task, the player it follows and the callback for when that player is gone.
 */
final class Task implements ScheduledTask, BukkitTask {

    private final Plugin plugin;
    private final Consumer<ScheduledTask> body;
    final long period;
    final @Nullable StandInPlayer entity;
    private final @Nullable Runnable retired;
    /** Server-thread tasks: the tick of the next run. */
    long nextTick;
    /** Async tasks: the executor's handle, to cancel. */
    volatile @Nullable Future<?> future;
    private volatile boolean cancelled;

    Task(Plugin plugin, Consumer<ScheduledTask> body, long period, @Nullable StandInPlayer entity,
            @Nullable Runnable retired) {
        this.plugin = plugin;
        this.body = body;
        this.period = period;
        this.entity = entity;
        this.retired = retired;
    }

    /** Runs the body; an exception is logged, as Paper does, and does not stop a timer. */
    void runBody(Logger log) {
        try {
            body.accept(this);
        } catch (Throwable t) {
            log.log(Level.WARNING, "Task of " + plugin.getName() + " generated an exception", t);
        }
    }

    /** The entity is gone before the task ran: runs the retired callback (unless cancelled). */
    void retire(Logger log) {
        if (cancelled || retired == null) {
            return;
        }
        try {
            retired.run();
        } catch (Throwable t) {
            log.log(Level.WARNING, "Retired callback of " + plugin.getName() + " generated an exception", t);
        }
    }

    @Override
    public Plugin getOwningPlugin() {
        return plugin;
    }

    @Override
    public void cancel() {
        cancelled = true;
        Future<?> f = future;
        if (f != null) {
            f.cancel(false);
        }
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public boolean isRepeatingTask() {
        return period > 0;
    }

    /** Cancels and forgets the tasks of {@code plugin} among {@code live}. */
    static void cancelAll(Set<Task> live, Plugin plugin) {
        for (Task task : live) {
            if (task.getOwningPlugin() == plugin) {
                task.cancel();
                live.remove(task);
            }
        }
    }
}
