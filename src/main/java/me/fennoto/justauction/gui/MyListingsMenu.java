/*
 * Shows up to 45 of the player's active listings and lets them cancel one with a click. It uses
 * the same load cycle as the claim screen: an async store query, a render on the player's entity
 * thread, and reloads that coalesce while a query is in flight. Each refresh reloads the list. A
 * click empties its slot at once and passes the listing to `Purchases.cancel`, whose completion
 * runs a reload on the player's thread.
 */
package me.fennoto.justauction.gui;

import java.util.List;
import java.util.logging.Level;

import me.fennoto.justauction.Context;
import me.fennoto.justauction.config.Messages;
import me.fennoto.justauction.model.Listing;
import me.fennoto.justauction.model.Sort;
import me.fennoto.justauction.util.Ui;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;
import org.jspecify.annotations.NullMarked;

/** The player's own active listings, each cancellable (which routes the item through the claim bin). */
@NullMarked
public final class MyListingsMenu extends Menu {

    /**
     * Five full rows; listings after the 45th are not shown.
     */
    private static final int MAX = 45;
    /**
     * Center of the bottom row (45 + 4).
     */
    private static final int BACK = 49;

    /**
     * Indexed by slot; null marks an empty slot or a listing whose cancel is in flight.
     */
    private final Listing[] shown = new Listing[MAX];
    /**
     * Cleared on the store future's completion thread and read on the player's thread, hence
     * volatile.
     */
    private volatile boolean loading;
    /** Set when a load was asked for while another was in flight; that load runs it once done. */
    private boolean reloadPending;

    private MyListingsMenu(Context ctx, Player player) {
        super(ctx, player, 6, ctx.messages().get("gui.mine.title"));
    }

    public static void open(Context ctx, Player player) {
        new MyListingsMenu(ctx, player).load(true);
    }

    private void load(boolean openAfter) {
        if (loading) {
            reloadPending = true;
            return;
        }
        loading = true;
        // Query failures are only logged; the menu keeps its last render, or never opens on the
        // first load.
        ctx.service.store().activeOf(player.getUniqueId()).whenComplete((list, err) -> {
            loading = false;
            if (err != null) {
                ctx.log.log(Level.WARNING, "My listings query failed", err);
                return;
            }
            ctx.scheduler.runForEntity(player, () -> {
                // A load asked for meanwhile may see what this query missed, so it runs instead.
                if (reloadPending) {
                    reloadPending = false;
                    // Keeps `openAfter`, so the first open still happens through the rerun.
                    load(openAfter);
                    return;
                }
                render(list);
                if (openAfter) {
                    player.openInventory(inventory);
                }
            }, null);
        });
    }

    private void render(List<Listing> list) {
        Messages m = ctx.messages();
        for (int i = 0; i < MAX; i++) {
            shown[i] = i < list.size() ? list.get(i) : null;
            // Hint choice: fixed-price gives "gui.hint.cancel"; an auction with a bidder gives
            // "gui.hint.auction-has-bids"; an auction without one gives "gui.hint.cancel-auction".
            inventory.setItem(i, shown[i] == null ? null : ListingItems.listing(ctx, shown[i],
                shown[i].isAuction()
                    ? (shown[i].bidder() != null ? "gui.hint.auction-has-bids" : "gui.hint.cancel-auction")
                    : "gui.hint.cancel"));
        }
        // Fills the whole bottom row before the back button overwrites slot 49.
        for (int i = MAX; i < 54; i++) {
            inventory.setItem(i, Ui.filler());
        }
        inventory.setItem(BACK, Ui.button(Material.ARROW, m.get("gui.button.back"),
            m.list("gui.button.back-lore")));
    }

    @Override
    public void click(int slot, ClickType click) {
        // Back is handled first and returns to browsing page 0 sorted newest first.
        if (slot == BACK) {
            Ui.click(player, ctx.settings().sounds());
            BrowseMenu.open(ctx, player, 0, Sort.NEWEST, null);
            return;
        }
        if (slot < MAX && shown[slot] != null) {
            Listing l = shown[slot];
            // Clearing the slot before the async cancel means a second click on it finds null and
            // sends no second cancel request.
            shown[slot] = null;
            inventory.setItem(slot, null);
            Purchases.cancel(ctx, player, l, () -> load(false));
        }
    }

    @Override
    public void refresh() {
        // Reloads on every refresh, with no pending-action guard, because the only action here
        // empties its slot first.
        load(false);
    }
}
