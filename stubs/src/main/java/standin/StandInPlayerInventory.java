// Stand-in for Paper's player inventory implementation (no registry serves Paper): implements PlayerInventory with Bukkit's 41-slot layout.
package standin;

import net.kyori.adventure.text.Component;

import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.jspecify.annotations.Nullable;

/**
 * A player's inventory: 0-8 hotbar, 9-35 main storage, 36-39 armour, 40 off hand. Adding items
 * and the storage contents cover slots 0-35 only.
 */
public class StandInPlayerInventory extends StandInInventory implements PlayerInventory {
    public static final int SIZE = 41;
    public static final int STORAGE_SIZE = 36;

    private int heldSlot;

    public StandInPlayerInventory(InventoryHolder holder) {
        super(holder, SIZE, Component.text("Inventory"));
    }

    @Override
    protected int storageSize() {
        return STORAGE_SIZE;
    }

    /** The stored stack in the held slot (changes to it show in the inventory), or an empty stack. */
    @Override
    public synchronized ItemStack getItemInMainHand() {
        ItemStack item = getItem(heldSlot);
        return item == null ? ItemStack.empty() : item;
    }

    @Override
    public synchronized void setItemInMainHand(@Nullable ItemStack item) {
        setItem(heldSlot, item);
    }

    @Override
    public synchronized int getHeldItemSlot() {
        return heldSlot;
    }

    @Override
    public synchronized void setHeldItemSlot(int slot) {
        if (slot < 0 || slot > 8) {
            throw new IllegalArgumentException("Slot is not between 0 and 8 inclusive: " + slot);
        }
        // Paper also sends the new held slot to the client; this stub only stores it.
        heldSlot = slot;
    }
}
