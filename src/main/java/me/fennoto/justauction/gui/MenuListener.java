/*
 * Forwards inventory events of plugin menus to the context's menu manager and the menus. Opening
 * and closing tell the manager which menu a player has up. A click is always cancelled, and it
 * reaches the menu only when it lands in the menu's own slots and gets past the per-player
 * throttle. Drags are cancelled, and quitting makes the manager forget the player. Each handler
 * does nothing while the context is null.
 */
package me.fennoto.justauction.gui;

import me.fennoto.justauction.Context;
import me.fennoto.justauction.JustAuctionPlugin;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.inventory.InventoryOpenEvent;
import org.bukkit.event.player.PlayerQuitEvent;

/**
 * Routes inventory events of plugin menus to {@link MenuManager} and the menus. Registered before
 * startup finishes, so it does nothing while the context is not ready.
 */
public final class MenuListener implements Listener {

    private final JustAuctionPlugin plugin;

    public MenuListener(JustAuctionPlugin plugin) {
        this.plugin = plugin;
    }

    @EventHandler
    public void onOpen(InventoryOpenEvent event) {
        // The context is read once, so the null check and the later use refer to the same object.
        Context ctx = plugin.context();
        // Only inventories held by a Menu and opened by a player count; any other inventory is
        // left alone.
        if (ctx != null && event.getInventory().getHolder() instanceof Menu menu
                && event.getPlayer() instanceof Player player) {
            ctx.menus.opened(player, menu);
        }
    }

    @EventHandler
    public void onClose(InventoryCloseEvent event) {
        Context ctx = plugin.context();
        if (ctx != null && event.getInventory().getHolder() instanceof Menu menu
                && event.getPlayer() instanceof Player player) {
            ctx.menus.closed(player, menu);
        }
    }

    @EventHandler
    public void onClick(InventoryClickEvent event) {
        Context ctx = plugin.context();
        if (ctx == null || !(event.getInventory().getHolder() instanceof Menu menu)) {
            return;
        }
        // Nothing may be taken out of or put into a menu, whichever inventory was clicked.
        event.setCancelled(true);
        // Raw slots number the menu's slots first, 0 to size−1, and then the player's own
        // inventory, so with a 54-slot menu a click on raw slot 60 or on a negative slot stops
        // here.
        int slot = event.getRawSlot();
        // Because of short-circuit order, throttled is only asked about in-range clicks by
        // players, so stray clicks never start a cooldown.
        if (slot < 0 || slot >= event.getInventory().getSize()
                || !(event.getWhoClicked() instanceof Player player)
                || ctx.menus.throttled(player.getUniqueId(), ctx.settings().clickCooldownMs())) {
            return;
        }
        menu.click(slot, event.getClick());
    }

    @EventHandler
    public void onDrag(InventoryDragEvent event) {
        if (plugin.context() != null && event.getInventory().getHolder() instanceof Menu) {
            // Cancelling the drag cancels all of it, including any slots it covers in the player's
            // own inventory.
            event.setCancelled(true);
        }
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        Context ctx = plugin.context();
        if (ctx != null) {
            ctx.menus.forget(event.getPlayer().getUniqueId());
        }
    }
}
