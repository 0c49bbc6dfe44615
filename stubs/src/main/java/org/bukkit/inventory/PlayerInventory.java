// Stand-in for Paper's org.bukkit.inventory.PlayerInventory (no registry serves Paper): a player's 41 slots.
package org.bukkit.inventory;

import org.jspecify.annotations.Nullable;

/**
 * A player's inventory: slots 0-8 hotbar, 9-35 main storage, 36-39 armour (boots to helmet),
 * 40 off hand. Storage contents and {@link #addItem} cover slots 0-35 only.
 */
public interface PlayerInventory extends Inventory {

    /** The stack in the held hotbar slot; never null ({@link ItemStack#empty()} when empty). */
    ItemStack getItemInMainHand();

    /** Replaces the stack in the held hotbar slot (a copy is stored; null or empty clears it). */
    void setItemInMainHand(@Nullable ItemStack item);

    /** The held hotbar slot, 0-8. */
    int getHeldItemSlot();

    void setHeldItemSlot(int slot);
}
