// Stand-in for Paper's org.bukkit.block.ShulkerBox (no registry serves Paper): the 27-slot shulker box block state.
package org.bukkit.block;

/** A shulker box block state (27 slots). */
public interface ShulkerBox extends Container {
}
