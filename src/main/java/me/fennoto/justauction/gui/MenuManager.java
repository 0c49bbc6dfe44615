package me.fennoto.justauction.gui;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import me.fennoto.justauction.Scheduler;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

/**
 * Tracks each player's open plugin menu, refreshes open menus, and throttles
 * click spam.
 */
public final class MenuManager {

    private final Map<UUID, Menu> open = new ConcurrentHashMap<>();
    private final Map<UUID, Long> lastClick = new ConcurrentHashMap<>();
    private final Scheduler scheduler;

    public MenuManager(Scheduler scheduler) {
        this.scheduler = scheduler;
    }

    /**
     * A different menu replacing the player's entry is told it closed, so only one menu per player
     * stays live.
     */
    void opened(Player player, Menu menu) {
        Menu previous = open.put(player.getUniqueId(), menu);
        if (previous != null && previous != menu) {
            previous.closed();
        }
    }

    void closed(Player player, Menu menu) {
        // Only clear if this is still the view we were showing; otherwise the
        // player already opened another menu and we must not evict it.
        if (open.remove(player.getUniqueId(), menu)) {
            menu.closed();
        }
    }

    void forget(UUID player) {
        Menu menu = open.remove(player);
        lastClick.remove(player);
        if (menu != null) {
            menu.closed();
        }
    }

    /**
     * Records this click time even when throttled, so continuous spamming keeps the player
     * throttled until they pause for the cooldown.
     */
    boolean throttled(UUID player, long cooldownMs) {
        long now = System.currentTimeMillis();
        Long previous = lastClick.put(player, now);
        return previous != null && now - previous < cooldownMs;
    }

    /** Refreshes every open menu on its player's thread, forgetting players who are gone. */
    public void tick() {
        // The map is concurrent, so removing entries via forget while iterating is allowed.
        for (Map.Entry<UUID, Menu> e : open.entrySet()) {
            Player p = Bukkit.getPlayer(e.getKey());
            if (p == null) {
                forget(e.getKey());
                continue;
            }
            Menu menu = e.getValue();
            // If the player's scheduler rejects the task (player gone), the retired callback drops
            // them from tracking.
            scheduler.runForEntity(p, menu::refresh, () -> forget(e.getKey()));
        }
    }

    public void closeAll() {
        for (UUID id : open.keySet()) {
            Player p = Bukkit.getPlayer(id);
            if (p != null) {
                p.closeInventory();
            }
        }
        // Cleared without calling closed on each menu.
        open.clear();
    }

    public boolean hasOpenMenus() {
        return !open.isEmpty();
    }
}
