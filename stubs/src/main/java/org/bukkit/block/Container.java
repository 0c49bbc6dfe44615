// Stand-in for Paper's org.bukkit.block.Container (no registry serves Paper): a block state that holds an inventory.
package org.bukkit.block;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;

/** A block state holding items, such as a shulker box. */
public interface Container extends BlockState, InventoryHolder {

    /** The container's inventory; for a snapshot not placed in a world this is the snapshot inventory. */
    @Override
    Inventory getInventory();

    /** The inventory of this snapshot; changes apply when the state is stored back. */
    Inventory getSnapshotInventory();
}
