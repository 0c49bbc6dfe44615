// Stand-in for Paper's org.bukkit.inventory.meta.BlockStateMeta (no registry serves Paper): the block state carried by a block item such as a shulker box.
package org.bukkit.inventory.meta;

import org.bukkit.block.BlockState;

/** Meta of an item that carries block-state data (here: shulker boxes and their contents). */
public interface BlockStateMeta extends ItemMeta {

    /** Whether block-state data has been stored on the item. */
    boolean hasBlockState();

    /** A copy of the stored block state, or a fresh default one when none is stored. */
    BlockState getBlockState();

    /** Stores a copy of {@code blockState}; it must be of a kind this item accepts. */
    void setBlockState(BlockState blockState);

    @Override
    BlockStateMeta clone();
}
