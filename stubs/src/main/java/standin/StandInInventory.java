// Stand-in for Paper's inventory implementation (no registry serves Paper): implements Inventory over an array of slots.
package standin;

import java.util.HashMap;
import java.util.Objects;

import net.kyori.adventure.text.Component;

import org.bukkit.Material;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.jspecify.annotations.Nullable;

/**
 * A chest-like inventory: {@code size} slots, a holder and a title. Slots hold private copies of
 * the stacks given to them; {@link #getItem} hands out the stored stack itself (like Bukkit's
 * mirror), {@link #getContents} copies. Methods are synchronized so tasks on other threads see a
 * consistent inventory.
 */
public class StandInInventory implements Inventory {
    /** The most a slot holds, whatever the item's own max stack size. */
    public static final int MAX_STACK = 64;

    private final @Nullable InventoryHolder holder;
    private final Component title;
    protected final @Nullable ItemStack[] slots;

    public StandInInventory(@Nullable InventoryHolder holder, int size, Component title) {
        // Unlike Bukkit.createInventory, which needs a chest size that is a multiple of 9 from 9
        // to 54, this stub takes any size of zero or more.
        if (size < 0) {
            throw new IllegalArgumentException("Negative inventory size: " + size);
        }
        this.holder = holder;
        this.title = Objects.requireNonNull(title, "title");
        this.slots = new ItemStack[size];
    }

    /** The title shown when the inventory is open. */
    public Component title() {
        return title;
    }

    /** How many leading slots are ordinary storage (used by addItem, firstEmpty, storage contents). */
    protected int storageSize() {
        return slots.length;
    }

    @Override
    public int getSize() {
        return slots.length;
    }

    @Override
    public synchronized @Nullable ItemStack getItem(int index) {
        checkIndex(index);
        ItemStack item = slots[index];
        return item == null || item.isEmpty() ? null : item;
    }

    @Override
    public synchronized void setItem(int index, @Nullable ItemStack item) {
        checkIndex(index);
        slots[index] = item == null || item.isEmpty() ? null : item.clone();
    }

    private void checkIndex(int index) {
        if (index < 0 || index >= slots.length) {
            throw new IndexOutOfBoundsException("Slot " + index + " of an inventory of size " + slots.length);
        }
    }

    private boolean emptyAt(int index) {
        return slots[index] == null || slots[index].isEmpty();
    }

    @Override
    public synchronized HashMap<Integer, ItemStack> addItem(ItemStack... items) {
        Objects.requireNonNull(items, "items");
        HashMap<Integer, ItemStack> leftover = new HashMap<>();
        int storage = storageSize();
        for (int i = 0; i < items.length; i++) {
            ItemStack item = items[i];
            if (item == null) {
                throw new IllegalArgumentException("Item cannot be null (argument " + i + ")");
            }
            if (item.isEmpty()) {
                continue;
            }
            int remaining = item.getAmount();
            // The slot cap here is the fixed MAX_STACK. Bukkit uses the inventory's own max stack
            // size instead, which setMaxStackSize can change.
            int max = Math.min(item.getMaxStackSize(), MAX_STACK);
            // top up similar stacks first
            for (int s = 0; s < storage && remaining > 0; s++) {
                ItemStack slot = slots[s];
                if (slot != null && !slot.isEmpty() && slot.getAmount() < max && slot.isSimilar(item)) {
                    int moved = Math.min(remaining, max - slot.getAmount());
                    slot.setAmount(slot.getAmount() + moved);
                    remaining -= moved;
                }
            }
            // then empty slots
            for (int s = 0; s < storage && remaining > 0; s++) {
                if (emptyAt(s)) {
                    ItemStack placed = item.clone();
                    placed.setAmount(Math.min(remaining, max));
                    slots[s] = placed;
                    remaining -= placed.getAmount();
                }
            }
            if (remaining > 0) {
                ItemStack rest = item.clone();
                rest.setAmount(remaining);
                leftover.put(i, rest);
            }
        }
        return leftover;
    }

    @Override
    public synchronized @Nullable ItemStack[] getContents() {
        return copy(0, slots.length);
    }

    protected @Nullable ItemStack[] copy(int from, int to) {
        ItemStack[] out = new ItemStack[to - from];
        for (int s = from; s < to; s++) {
            out[s - from] = emptyAt(s) ? null : slots[s].clone();
        }
        return out;
    }

    @Override
    public synchronized void setContents(@Nullable ItemStack[] items) {
        Objects.requireNonNull(items, "items");
        if (items.length > slots.length) {
            throw new IllegalArgumentException("Invalid inventory size (" + items.length + "); expected "
                    + slots.length + " or less");
        }
        for (int s = 0; s < slots.length; s++) {
            ItemStack item = s < items.length ? items[s] : null;
            slots[s] = item == null || item.isEmpty() ? null : item.clone();
        }
    }

    @Override
    public synchronized @Nullable ItemStack[] getStorageContents() {
        return copy(0, storageSize());
    }

    @Override
    public synchronized void clear() {
        java.util.Arrays.fill(slots, null);
    }

    @Override
    public @Nullable InventoryHolder getHolder() {
        return holder;
    }

    @Override
    public synchronized boolean isEmpty() {
        for (int s = 0; s < slots.length; s++) {
            if (!emptyAt(s)) {
                return false;
            }
        }
        return true;
    }

    @Override
    public synchronized int firstEmpty() {
        for (int s = 0; s < storageSize(); s++) {
            if (emptyAt(s)) {
                return s;
            }
        }
        return -1;
    }

    @Override
    public synchronized boolean contains(Material material) {
        if (material == null) {
            throw new IllegalArgumentException("Material cannot be null");
        }
        for (int s = 0; s < slots.length; s++) {
            if (!emptyAt(s) && slots[s].getType() == material) {
                return true;
            }
        }
        return false;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{size=" + slots.length + ", holder=" + holder + '}';
    }
}
