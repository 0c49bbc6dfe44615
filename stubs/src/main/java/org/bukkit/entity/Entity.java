// Stand-in for Paper's org.bukkit.entity.Entity (no registry serves Paper): something in the world with its own task scheduler.
package org.bukkit.entity;

import io.papermc.paper.threadedregions.scheduler.EntityScheduler;

import java.util.UUID;

/** An entity; tasks that touch it go through its scheduler. */
public interface Entity {

    UUID getUniqueId();

    /** Runs tasks for this entity; they retire instead of running once it is removed. */
    EntityScheduler getScheduler();

    /** Whether the entity is still in the world (a player: still online). */
    boolean isValid();
}
