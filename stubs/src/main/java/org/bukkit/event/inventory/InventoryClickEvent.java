// Stand-in for Paper's org.bukkit.event.inventory.InventoryClickEvent (no registry serves Paper): a click on a slot of an open view.
package org.bukkit.event.inventory;

import org.bukkit.event.HandlerList;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.jspecify.annotations.Nullable;

/**
 * A click on a raw slot of a view. When no listener cancels it, the server carries the click out
 * (a left click on a top-inventory stack moves it into the player's inventory).
 */
public class InventoryClickEvent extends InventoryInteractEvent {

    private static final HandlerList HANDLERS = new HandlerList();

    private final int rawSlot;
    private final ClickType click;

    public InventoryClickEvent(InventoryView view, int rawSlot, ClickType click) {
        super(view);
        this.rawSlot = rawSlot;
        this.click = click;
    }

    /** The slot in the whole view: top inventory first, then the player's storage. */
    public int getRawSlot() {
        return rawSlot;
    }

    /** The slot inside {@link #getClickedInventory()}. */
    public int getSlot() {
        return transaction.convertSlot(rawSlot);
    }

    public ClickType getClick() {
        return click;
    }

    public boolean isLeftClick() {
        return click.isLeftClick();
    }

    public boolean isRightClick() {
        return click.isRightClick();
    }

    public boolean isShiftClick() {
        return click.isShiftClick();
    }

    /** The inventory that was clicked, or null for a click outside the view. */
    public @Nullable Inventory getClickedInventory() {
        return transaction.getInventory(rawSlot);
    }

    /** The stack in the clicked slot, or null. */
    public @Nullable ItemStack getCurrentItem() {
        return transaction.getItem(rawSlot);
    }

    public void setCurrentItem(@Nullable ItemStack item) {
        // A raw slot outside the view throws here, while Paper keeps the stack on the event
        // instead.
        transaction.setItem(rawSlot, item);
    }

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
