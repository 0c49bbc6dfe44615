// Stand-in for Paper's org.bukkit.inventory.Inventory (no registry serves Paper): a fixed number of item slots.
package org.bukkit.inventory;

import java.util.HashMap;

import org.bukkit.Material;
import org.jspecify.annotations.Nullable;

/** A fixed-size array of item slots. Empty slots read as null. */
public interface Inventory {

    int getSize();

    /** The stack in a slot (the stored stack itself, as Bukkit's mirror), or null when empty. */
    @Nullable ItemStack getItem(int index);

    /** Stores a copy of {@code item}; null or an empty stack clears the slot. */
    void setItem(int index, @Nullable ItemStack item);

    /**
     * Adds the stacks, topping up similar stacks to their max stack size before using empty
     * slots. The given stacks are not modified.
     *
     * @return what did not fit, keyed by the index of the argument it came from
     */
    HashMap<Integer, ItemStack> addItem(ItemStack... items) throws IllegalArgumentException;

    /** Copies of all slots; null for empty ones. */
    @Nullable ItemStack[] getContents();

    /** Replaces all slots with copies of {@code items}; slots beyond the array are cleared. */
    void setContents(@Nullable ItemStack[] items) throws IllegalArgumentException;

    /** Copies of the slots that hold ordinary storage (all slots unless the inventory says otherwise). */
    @Nullable ItemStack[] getStorageContents();

    void clear();

    @Nullable InventoryHolder getHolder();

    boolean isEmpty();

    /** The first empty storage slot, or -1. */
    int firstEmpty();

    boolean contains(Material material) throws IllegalArgumentException;
}
