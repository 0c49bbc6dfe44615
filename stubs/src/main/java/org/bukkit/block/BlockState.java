// Stand-in for Paper's org.bukkit.block.BlockState (no registry serves Paper): a snapshot of a block, here only as item block-state data.
package org.bukkit.block;

import org.bukkit.Material;

/** A snapshot of a block's state. */
public interface BlockState {

    Material getType();
}
