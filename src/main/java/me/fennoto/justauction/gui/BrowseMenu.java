/*
 * Shows one page of up to 45 live listings plus a control row, fetching the page and the player's
 * claim count together from the store and rendering on the player's entity scheduler. Page, sort
 * and search live in the menu instance; clicks change them and call load, which folds requests
 * made while a query is outstanding into one follow-up reload. Clicking another player's listing
 * opens BidMenu for auctions or ConfirmMenu otherwise, with a callback that opens a fresh browse
 * menu at the same page, sort and search.
 */
package me.fennoto.justauction.gui;

import java.util.List;
import java.util.logging.Level;

import me.fennoto.justauction.Context;
import me.fennoto.justauction.config.Messages;
import me.fennoto.justauction.model.Listing;
import me.fennoto.justauction.model.Page;
import me.fennoto.justauction.model.Sort;
import me.fennoto.justauction.util.Ui;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;
import org.jspecify.annotations.NullMarked;
import org.jspecify.annotations.Nullable;

/**
 * The front page: every live listing, one page at a time.
 *
 * <p>Slots 0-44 carry listings in query order. The bottom row is navigation:
 * previous/next, the sort toggle, entries into the two personal menus, the
 * page indicator and the search button.
 *
 * <p>Everything is re-queried per page rather than held in memory.
 */
@NullMarked
public final class BrowseMenu extends Menu {

    /**
     * Six rows give 54 slots: slots 0-44 hold listings and 45-53 form the control row, where 51
     * and 52 carry no button and stay filler.
     */
    private static final int PER_PAGE = 45;
    private static final int PREV = 45;
    private static final int SORT = 46;
    private static final int MINE = 47;
    private static final int CLAIMS = 48;
    private static final int PAGE = 49;
    private static final int SEARCH = 50;
    private static final int NEXT = 53;

    private int page;
    private Sort sort;
    private @Nullable String search;
    /**
     * The listing behind each listing slot as last rendered, null where a slot is empty; click
     * reads from here instead of querying again.
     */
    private final Listing[] shown = new Listing[PER_PAGE];
    /**
     * Page count from the last successful query, never below 1; it clamps the page index and
     * decides whether the prev and next arrows appear.
     */
    private int pages = 1;
    private int claimCount;
    /**
     * Volatile because load sets it on the calling thread while the store future's completion
     * callback clears it on whatever thread completes it.
     */
    private volatile boolean loading;
    /** Set when a load was asked for while another was in flight; that load runs it once done. */
    private boolean reloadPending;

    private BrowseMenu(Context ctx, Player player, int page, Sort sort, @Nullable String search) {
        super(ctx, player, 6, ctx.messages().get("gui.browse.title"));
        this.page = page;
        this.sort = sort;
        // Blank means "no filter".
        this.search = search == null || search.isBlank() ? null : search.strip();
    }

    public static void open(Context ctx, Player player, int page, Sort sort, @Nullable String search) {
        BrowseMenu menu = new BrowseMenu(ctx, player, page, sort, search);
        // With openAfter true the inventory is shown only after the first page has rendered, so
        // the player never sees it empty.
        menu.load(true);
    }

    /** Fetches the current page (and the claim count) asynchronously, then renders. */
    private void load(boolean openAfter) {
        // While a query is in flight a further load waits for it, so page changes made meanwhile
        // are fetched as soon as it completes.
        if (loading) {
            reloadPending = true;
            return;
        }
        loading = true;
        // The offset is page times 45, so 0-based page 2 asks for results starting at row 90, at
        // most 45 of them.
        ctx.service.store().browse(search, null, sort, ctx.clock.getAsLong(), page * PER_PAGE, PER_PAGE)
                .thenCombine(ctx.service.store().claimCount(player.getUniqueId()),
                        (pg, claims) -> new Object[] {pg, claims})
                .whenComplete((data, err) -> {
                    // Cleared before the error check so a failed query does not block later loads;
                    // on failure any pending reload is left set and nothing is rendered.
                    loading = false;
                    if (err != null) {
                        ctx.log.log(Level.WARNING, "Browse query failed", err);
                        ctx.scheduler.runForEntity(player, () -> player.sendMessage(ctx.messages().get("error.generic")), null);
                        return;
                    }
                    @SuppressWarnings("unchecked")
                    Page<Listing> pg = (Page<Listing>) data[0];
                    int claims = (Integer) data[1];
                    ctx.scheduler.runForEntity(player, () -> {
                        // The page, sort or search changed while this query ran, so it is stale.
                        if (reloadPending) {
                            reloadPending = false;
                            // The rerun keeps openAfter, so a menu that is still opening is shown
                            // only with the newer data.
                            load(openAfter);
                            return;
                        }
                        // Ceiling division: 46 listings give (46 + 44) / 45 = 2 pages, and 0
                        // listings still give 1 page.
                        pages = Math.max(1, (pg.total() + PER_PAGE - 1) / PER_PAGE);
                        // If listings vanished and the page is now past the end, clamp to the last
                        // page and query again instead of rendering an empty page; page 3 with 2
                        // pages becomes page 1.
                        if (page >= pages) {
                            page = pages - 1;
                            load(openAfter);
                            return;
                        }
                        claimCount = claims;
                        render(pg.items(), pg.total());
                        if (openAfter) {
                            player.openInventory(inventory);
                        }
                    }, null);
                });
    }

    private void render(List<Listing> items, int total) {
        Messages m = ctx.messages();
        // Slots past the returned items are cleared and their entry nulled, so listings left over
        // from the previous page cannot be clicked.
        for (int i = 0; i < PER_PAGE; i++) {
            if (i < items.size()) {
                Listing l = items.get(i);
                shown[i] = l;
                boolean own = l.seller().equals(player.getUniqueId());
                // The lore hint depends on both ownership and listing type, giving four possible
                // keys.
                String hint = l.isAuction()
                        ? (own ? "gui.hint.own-auction" : "gui.hint.bid")
                        : (own ? "gui.hint.own" : "gui.hint.buy");
                inventory.setItem(i, ListingItems.listing(ctx, l, hint));
            } else {
                shown[i] = null;
                inventory.setItem(i, null);
            }
        }
        // The whole control row is reset to filler before buttons go in, so an arrow from an
        // earlier render disappears once it no longer applies.
        for (int i = PER_PAGE; i < 54; i++) {
            inventory.setItem(i, Ui.filler());
        }

        if (page > 0) {
            inventory.setItem(PREV, Ui.button(Material.ARROW, m.get("gui.button.prev"),
                    m.list("gui.button.prev-lore")));
        }
        if (page < pages - 1) {
            inventory.setItem(NEXT, Ui.button(Material.ARROW, m.get("gui.button.next"),
                    m.list("gui.button.next-lore")));
        }
        inventory.setItem(SORT, Ui.button(Material.HOPPER, m.get("gui.button.sort"),
                m.list("gui.button.sort-lore", Messages.comp("sort", m.get("gui.sort." + sort.name())))));
        inventory.setItem(MINE, Ui.button(Material.CHEST, m.get("gui.button.mine"),
                m.list("gui.button.mine-lore")));

        // An ender chest marks pending claims and an ender eye marks none.
        Material claims = claimCount > 0 ? Material.ENDER_CHEST : Material.ENDER_EYE;
        inventory.setItem(CLAIMS, Ui.button(claims, m.get("gui.button.claims"),
                m.list("gui.button.claims-lore", Messages.text("count", Integer.toString(claimCount)))));

        inventory.setItem(PAGE, Ui.button(Material.PAPER,
                m.get("gui.button.page",
                        Messages.text("page", Integer.toString(page + 1)),
                        Messages.text("pages", Integer.toString(pages)),
                        Messages.text("total", Integer.toString(total))),
                List.of()));

        // With an active search the button becomes a barrier that clears the filter; with none,
        // clicking this slot does nothing.
        inventory.setItem(SEARCH, Ui.button(search == null ? Material.COMPASS : Material.BARRIER,
                m.get(search == null ? "gui.button.search" : "gui.button.search-active",
                        Messages.text("search", search == null ? "" : search)),
                m.list(search == null ? "gui.button.search-lore" : "gui.button.search-active-lore")));
    }

    @Override
    public void click(int slot, ClickType click) {
        boolean snd = ctx.settings().sounds();
        if (slot < PER_PAGE) {
            Listing l = shown[slot];
            if (l == null) {
                return;
            }
            Ui.click(player, snd);
            // Own listings only get a message here, so a seller can never open the bid or purchase
            // menus on their own item.
            if (l.seller().equals(player.getUniqueId())) {
                player.sendMessage(ctx.messages().get("browse.own-listing"));
                return;
            }
            // Back opens a new BrowseMenu with freshly queried data rather than reusing this
            // instance.
            Runnable back = () -> open(ctx, player, page, sort, search);
            if (l.isAuction()) {
                BidMenu.open(ctx, player, l, back);
            } else {
                ConfirmMenu.open(ctx, player, l, back);
            }
            return;
        }
        switch (slot) {
            case PREV -> {
                // Bounds come from the last render, so an arrow click only acts where the arrow
                // button is shown.
                if (page > 0) {
                    page--;
                    Ui.click(player, snd);
                    load(false);
                }
            }
            case NEXT -> {
                if (page < pages - 1) {
                    page++;
                    Ui.click(player, snd);
                    load(false);
                }
            }
            case SORT -> {
                sort = sort.next();
                // The old page index no longer matches the reordered results, so changing sort
                // starts again at page 0; clearing the search does the same.
                page = 0;
                Ui.click(player, snd);
                load(false);
            }
            case SEARCH -> {
                if (search != null) {
                    search = null;
                    page = 0;
                    Ui.click(player, snd);
                    load(false);
                }
            }
            case MINE -> {
                Ui.click(player, snd);
                MyListingsMenu.open(ctx, player);
            }
            case CLAIMS -> {
                Ui.click(player, snd);
                ClaimMenu.open(ctx, player);
            }
            default -> {}
        }
    }

    @Override
    public void refresh() {
        // Reloads in place without reopening, keeping the current page, sort and search.
        load(false);
    }
}
