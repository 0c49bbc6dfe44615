/*
 * Builds a three-row chest panel for one auction listing and routes its clicks to Bids.bid or back
 * to the caller. The minimum next bid is computed once at construction, so the Bid button shows
 * and submits that same amount even if other bids land while the menu is open. A busy flag makes
 * the first bid or buyout click the only one this menu instance sends, while Cancel just plays a
 * sound and runs the back callback.
 */
package me.fennoto.justauction.gui;

import me.fennoto.justauction.Context;
import me.fennoto.justauction.config.Messages;
import me.fennoto.justauction.model.Listing;
import me.fennoto.justauction.util.Ui;

import net.kyori.adventure.text.minimessage.tag.resolver.TagResolver;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;
import org.jspecify.annotations.NullMarked;

/** Bid panel: place the next bid, take the buyout, or back out untouched. */
@NullMarked
public final class BidMenu extends Menu {

    /**
     * Slot indices in the 27-slot inventory: 13 is the centre of the middle row with bid and
     * buyout on either side, and 22 is the centre of the bottom row.
     */
    private static final int BID = 11;
    private static final int ITEM = 13;
    private static final int BUYOUT = 15;
    private static final int CANCEL = 22;

    private final Listing listing;
    private final long nextBid;
    private final Runnable back;
    /**
     * Set by the first bid or buyout click so any later clicks on this instance, including Cancel,
     * are ignored.
     */
    private boolean busy;

    private BidMenu(Context ctx, Player player, Listing listing, Runnable back) {
        super(ctx, player, 3, ctx.messages().get("gui.bid.title"));
        this.listing = listing;
        this.back = back;
        // Taken from the service once; this exact value labels the Bid button and is the amount
        // submitted on click.
        this.nextBid = ctx.service.minBid(listing);

        Messages m = ctx.messages();
        var tags = new TagResolver[] {
                Messages.text("next", ctx.economy.format(nextBid)),
                Messages.text("id", Long.toString(listing.id())),
        };
        // All 27 slots get filler first, so the buyout slot stays filler when the listing has no
        // buyout price.
        for (int i = 0; i < 27; i++) {
            inventory.setItem(i, Ui.filler());
        }
        inventory.setItem(ITEM, ListingItems.listing(ctx, listing, "gui.hint.bid-item"));
        inventory.setItem(BID, Ui.button(Material.LIME_CONCRETE,
                m.get("gui.button.place-bid", tags), m.list("gui.button.place-bid-lore", tags)));
        if (listing.buyout() != null) {
            var buyoutTags = Messages.text("buyout", ctx.economy.format(listing.buyout()));
            inventory.setItem(BUYOUT, Ui.button(Material.GOLD_BLOCK,
                    m.get("gui.button.buyout", buyoutTags), m.list("gui.button.buyout-lore", buyoutTags)));
        }
        inventory.setItem(CANCEL, Ui.button(Material.RED_CONCRETE,
                m.get("gui.button.cancel"), m.list("gui.button.cancel-lore")));
    }

    public static void open(Context ctx, Player player, Listing listing, Runnable back) {
        player.openInventory(new BidMenu(ctx, player, listing, back).inventory);
    }

    @Override
    public void click(int slot, ClickType click) {
        if (busy) {
            return;
        }
        if (slot == BID) {
            busy = true;
            Ui.click(player, ctx.settings().sounds());
            // The back callback is passed as the after step, so it runs only once Bids has
            // reported the outcome to the player.
            Bids.bid(ctx, player, listing.id(), nextBid, false, back);
        } else if (slot == BUYOUT && listing.buyout() != null) {
            busy = true;
            Ui.click(player, ctx.settings().sounds());
            // The buyout amount itself is sent with the buyout flag set, rather than the computed
            // next bid.
            Bids.bid(ctx, player, listing.id(), listing.buyout(), true, back);
        } else if (slot == CANCEL) {
            Ui.click(player, ctx.settings().sounds());
            back.run();
        }
    }
}
