package me.fennoto.justauction.util;

import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

/** Inventory space checks. */
public final class Inventories {

    private Inventories() {
    }

    /**
     * Returns whether the player inventory can hold {@code item}, counting empty slots as a
     * full stack of room and, in slots holding the same item, the room left in that stack.
     */
    public static boolean canFit(final PlayerInventory inv, final ItemStack item) {
        int remaining = item.getAmount();
        final int max = item.getMaxStackSize();
        // Only storage slots are scanned, so armour and off-hand slots never count as room.
        for (final ItemStack slot : inv.getStorageContents()) {
            if (slot == null || slot.isEmpty()) {
                // An empty slot is counted as a full stack of the item's own max size. Example: 70
                // of a 64-stack item needs two empty slots.
                remaining -= max;
            } else if (slot.isSimilar(item)) {
                // The clamp keeps an overfilled similar stack from adding negative room.
                remaining -= Math.max(0, slot.getMaxStackSize() - slot.getAmount());
            }
            // Returns as soon as enough room is found; a zero or negative amount returns true at
            // the first slot.
            if (remaining <= 0) {
                return true;
            }
        }
        return false;
    }
}
