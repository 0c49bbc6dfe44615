// Stand-in for Paper's org.bukkit.entity.HumanEntity (no registry serves Paper): an entity with a player inventory that can open menus.
package org.bukkit.entity;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.PlayerInventory;
import org.jspecify.annotations.Nullable;

/** A human: has a player inventory and can look into one other inventory at a time. */
public interface HumanEntity extends Entity, InventoryHolder {

    String getName();

    @Override
    PlayerInventory getInventory();

    /**
     * Opens {@code inventory}, closing the open one first. Returns the new view, or null when an
     * InventoryOpenEvent listener cancelled it.
     */
    @Nullable InventoryView openInventory(Inventory inventory);

    /** Closes the open inventory, if any (fires InventoryCloseEvent). */
    void closeInventory();

    /** The open view; the player's own crafting view when no other inventory is open. */
    InventoryView getOpenInventory();
}
