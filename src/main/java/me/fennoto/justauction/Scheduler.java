/*
 * Abstracts where tasks run: globally, per entity, async or delayed. The timer methods return a
 * Runnable that stops the timer, and onDisable runs these Runnables.
 */
package me.fennoto.justauction;

import org.bukkit.entity.Entity;
import org.jspecify.annotations.Nullable;

public interface Scheduler {
	void runGlobal(Runnable task);

	void runForEntity(Entity entity, Runnable task, @Nullable Runnable retired);

	void runAsync(Runnable task);

	void runLater(Runnable task, long delayTicks);

	Runnable runGlobalTimer(Runnable task, long delayTicks, long periodTicks);

	Runnable runAsyncTimer(Runnable task, long delayTicks, long periodTicks);
}
