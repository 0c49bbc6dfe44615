package me.fennoto.justauction;

import io.papermc.paper.threadedregions.scheduler.ScheduledTask;

import java.util.concurrent.TimeUnit;

import org.bukkit.entity.Entity;
import org.bukkit.plugin.Plugin;
import org.jspecify.annotations.Nullable;

/** {@link Scheduler} on Paper's region-aware schedulers, so the same code also runs on Folia. */
final class PaperScheduler implements Scheduler {

	/** async timers take wall-clock units; a tick is 50 ms */
	private static final long MS_PER_TICK = 50L;

	private final Plugin plugin;

	PaperScheduler(Plugin plugin) {
		this.plugin = plugin;
	}

	@Override
	public void runGlobal(Runnable task) {
		plugin.getServer().getGlobalRegionScheduler().execute(plugin, task);
	}

	@Override
	public void runForEntity(Entity entity, Runnable task, @Nullable Runnable retired) {
		// Paper schedules nothing when the entity is already gone, and then never calls retired.
		ScheduledTask scheduled = entity.getScheduler().run(plugin, t -> task.run(), retired);
		if (scheduled == null && retired != null) {
			retired.run();
		}
	}

	@Override
	public void runAsync(Runnable task) {
		plugin.getServer().getAsyncScheduler().runNow(plugin, t -> task.run());
	}

	@Override
	public void runLater(Runnable task, long delayTicks) {
		// A delay of zero or less is raised to one tick, so the task runs on the next tick at the
		// earliest.
		plugin.getServer().getGlobalRegionScheduler().runDelayed(plugin, t -> task.run(), Math.max(1, delayTicks));
	}

	@Override
	public Runnable runGlobalTimer(Runnable task, long delayTicks, long periodTicks) {
		// Both the first delay and the period are raised to at least one tick. A period of 0 would
		// otherwise have no meaning.
		ScheduledTask timer = plugin.getServer().getGlobalRegionScheduler().runAtFixedRate(plugin,
				t -> task.run(), Math.max(1, delayTicks), Math.max(1, periodTicks));
		return timer::cancel;
	}

	@Override
	public Runnable runAsyncTimer(Runnable task, long delayTicks, long periodTicks) {
		// Ticks become milliseconds, so delay 20 gives 1000 ms and period 0 gives 50 ms. The delay
		// is not raised, so a delay of 0 starts at once.
		ScheduledTask timer = plugin.getServer().getAsyncScheduler().runAtFixedRate(plugin, t -> task.run(),
				delayTicks * MS_PER_TICK, Math.max(1, periodTicks) * MS_PER_TICK, TimeUnit.MILLISECONDS);
		return timer::cancel;
	}
}
