// Stand-in for Paper's org.bukkit.inventory.InventoryView (no registry serves Paper): an open inventory above the player's own.
package org.bukkit.inventory;

import java.util.Objects;

import net.kyori.adventure.text.Component;

import org.bukkit.entity.HumanEntity;
import org.jspecify.annotations.Nullable;

/**
 * What a player sees: the top inventory, then the player's inventory below it. Raw slots count
 * the top inventory first (0 to top size - 1), then the player's 36 storage slots as the client
 * shows them: main storage 9-35 first, the hotbar 0-8 last.
 */
public final class InventoryView {

    /** Raw slots of the player's part: 27 main storage slots and 9 hotbar slots. */
    private static final int BOTTOM_SLOTS = 36;

    private final Inventory top;
    private final PlayerInventory bottom;
    private final HumanEntity player;
    private final Component title;

    public InventoryView(Inventory top, HumanEntity player, Component title) {
        this.top = Objects.requireNonNull(top, "top");
        this.player = Objects.requireNonNull(player, "player");
        this.bottom = player.getInventory();
        this.title = Objects.requireNonNull(title, "title");
    }

    public Inventory getTopInventory() {
        return top;
    }

    public PlayerInventory getBottomInventory() {
        return bottom;
    }

    public HumanEntity getPlayer() {
        return player;
    }

    public Component title() {
        return title;
    }

    /** Number of raw slots: the top inventory's plus the player's 36. */
    public int countSlots() {
        return top.getSize() + BOTTOM_SLOTS;
    }

    /** The inventory a raw slot belongs to, or null for a slot outside the view. */
    public @Nullable Inventory getInventory(int rawSlot) {
        if (rawSlot < 0 || rawSlot >= countSlots()) {
            return null;
        }
        return rawSlot < top.getSize() ? top : bottom;
    }

    /** The slot index inside {@link #getInventory(int)} for a raw slot. */
    public int convertSlot(int rawSlot) {
        if (rawSlot < top.getSize()) {
            return rawSlot;
        }
        int i = rawSlot - top.getSize();
        return i < 27 ? i + 9 : i - 27;
    }

    public @Nullable ItemStack getItem(int rawSlot) {
        Inventory inv = getInventory(rawSlot);
        return inv == null ? null : inv.getItem(convertSlot(rawSlot));
    }

    public void setItem(int rawSlot, @Nullable ItemStack item) {
        Inventory inv = getInventory(rawSlot);
        if (inv == null) {
            // Bukkit drops a non-null item at the player here instead of throwing.
            throw new IndexOutOfBoundsException("Raw slot " + rawSlot + " is outside the view");
        }
        inv.setItem(convertSlot(rawSlot), item);
    }

    /** Closes this view if it is still the player's open one. */
    public void close() {
        // Bukkit closes whatever view the player has open, whether it is this one or not.
        if (player.getOpenInventory() == this) {
            player.closeInventory();
        }
    }
}
