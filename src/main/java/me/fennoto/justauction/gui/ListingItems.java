/*
 * Turns stored listings and claims into display ItemStacks by decoding the stored item and
 * appending lore lines taken from the message config. Fixed-price listings use one lore template.
 * Auctions pick a bid or no-bid template and may splice in a buyout block. Time left comes from
 * the context clock and the listing's expiry. `withLore` keeps the item's existing lore and adds
 * the new lines after it.
 */
package me.fennoto.justauction.gui;

import java.util.ArrayList;
import java.util.List;

import me.fennoto.justauction.Context;
import me.fennoto.justauction.config.Messages;
import me.fennoto.justauction.model.Claim;
import me.fennoto.justauction.model.Listing;
import me.fennoto.justauction.util.ItemCodec;
import me.fennoto.justauction.util.TimeFormat;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.tag.resolver.TagResolver;

import org.bukkit.inventory.ItemStack;

/**
 * Paints listings and claims into ItemStacks with their details appended to
 * the item's own lore, using the configured message lines.
 */
final class ListingItems {

    private ListingItems() {
    }

    static ItemStack listing(Context ctx, Listing l, String hintKey) {
        Messages m = ctx.messages();
        ItemStack item = ItemCodec.decode(l.item());
        // Milliseconds-style difference against the context clock; it is negative for an expired
        // listing and is passed to `TimeFormat.left` unchanged.
        long left = l.expiresAt() - ctx.clock.getAsLong();

        if (l.isAuction()) {
            return withLore(item, auctionLore(ctx, l, hintKey, left));
        }
        // Fixed-price path: price, seller, time left and the caller's hint go into one template.
        List<Component> extra = m.list("gui.listing-lore",
            Messages.text("price", ctx.economy.format(l.price())),
            Messages.text("seller", l.sellerName()),
            Messages.text("time", TimeFormat.left(m, left)),
            Messages.comp("hint", m.get(hintKey)));
        return withLore(item, extra);
    }

    private static List<Component> auctionLore(Context ctx, Listing l, String hintKey, long left) {
        Messages m = ctx.messages();
        boolean hasBid = l.bid() != null;
        TagResolver tags = TagResolver.resolver(
            Messages.text("id", Long.toString(l.id())),
            Messages.text("bids", Integer.toString(l.bidCount())),
            Messages.text("bid", hasBid ? ctx.economy.format(l.bid()) : ""),
            Messages.text("bidder", l.bidderName() == null ? "" : l.bidderName()),
            Messages.text("next", ctx.economy.format(ctx.service.minBid(l))),
            Messages.text("seller", l.sellerName()),
            Messages.text("time", TimeFormat.left(m, left)),
            Messages.comp("hint", m.get(hintKey)));

        // Copied into a new ArrayList so the insert below changes only this list.
        List<Component> lines = new ArrayList<>(m.list(
            hasBid ? "gui.auction-lore" : "gui.auction-lore-nobid", tags));
        if (l.buyout() != null) {
            // Buyout lines go before the template's last two lines; example: 6 lines insert at
            // index 4, and with fewer than 2 lines the index clamps to 0, so they go first.
            lines.addAll(Math.max(0, lines.size() - 2), m.list("gui.auction-lore-buyout",
                Messages.text("buyout", ctx.economy.format(l.buyout()))));
        }
        return lines;
    }

    static ItemStack claim(Context ctx, Claim c) {
        Messages m = ctx.messages();
        ItemStack item = ItemCodec.decode(c.item());
        return withLore(item, m.list("gui.claim-lore",
            Messages.comp("reason", m.get("gui.reason." + c.reason().name())),
            Messages.comp("hint", m.get("gui.hint.claim"))));
    }

    static ItemStack withLore(ItemStack item, List<Component> extra) {
        List<Component> lore = new ArrayList<>();
        // Null when the item has no lore, in which case only the extra lines are set.
        List<Component> existing = item.lore();
        if (existing != null) {
            lore.addAll(existing);
        }
        lore.addAll(extra);
        // Changes the given stack in place and returns the same instance.
        item.lore(lore);
        return item;
    }
}
