/*
 * Sends server-wide chat announcements for new listings, sales, bids and won auctions. Each public
 * method picks its settings flag and message key, decodes the stored item when given a Listing,
 * and passes named tags to send. send drops the message when the flag is off or the price is under
 * the configured minimum. Otherwise it resolves the message once and schedules delivery on each
 * online player's own thread, where only holders of RECEIVE_PERMISSION get it.
 */
package me.fennoto.justauction.notify;

import me.fennoto.justauction.Context;
import me.fennoto.justauction.config.Messages;
import me.fennoto.justauction.config.Settings;
import me.fennoto.justauction.model.Listing;
import me.fennoto.justauction.util.ItemCodec;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.tag.resolver.TagResolver;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/**
 * Server-wide announcements for notable auction events. Each kind is gated by its own settings
 * flag and a shared minimum price, and delivered with the item's own hover event.
 */
public final class Broadcaster {

    public static final String RECEIVE_PERMISSION = "justauction.broadcast.receive";

    private Broadcaster() {}

    /**
     * The auction flag picks both the settings toggle and the message key. The amount comes from
     * the live stack rather than a stored listing.
     */
    public static void listed(Context ctx, String seller, ItemStack item, long price, boolean auction) {
        Settings.Broadcast b = ctx.settings().broadcast();
        send(ctx, auction ? b.auctionStarted() : b.listed(), price,
                auction ? "broadcast.auction-started" : "broadcast.listed",
                item, item.getAmount(),
                Messages.text("player", seller),
                Messages.text("price", ctx.economy.format(price)));
    }

    public static void sold(Context ctx, Listing l, String buyer, long price) {
        ItemStack item = ItemCodec.decode(l.item());
        send(ctx, ctx.settings().broadcast().sold(), price, "broadcast.sold",
                item, l.amount(), Messages.text("buyer", buyer), Messages.text("seller", l.sellerName()),
                Messages.text("price", ctx.economy.format(price)));
    }

    /**
     * The bid amount is also the price checked against the minimum, so a small opening bid on a
     * valuable item can stay silent.
     */
    public static void bid(Context ctx, Listing l, String bidder, long bid) {
        ItemStack item = ItemCodec.decode(l.item());
        send(ctx, ctx.settings().broadcast().auctionBid(), bid, "broadcast.auction-bid",
                item, l.amount(), Messages.text("bidder", bidder), Messages.text("bid",
                        ctx.economy.format(bid)),
                Messages.text("id", Long.toString(l.id())));
    }

    public static void won(Context ctx, Listing l, String winner, long price) {
        ItemStack item = ItemCodec.decode(l.item());
        send(ctx, ctx.settings().broadcast().auctionWon(), price, "broadcast.auction-won",
                item, l.amount(), Messages.text("winner", winner), Messages.text("seller", l.sellerName()),
                Messages.text("price", ctx.economy.format(price)));
    }

    private static void send(Context ctx, boolean enabled, long price, String key, ItemStack item, int amount, TagResolver... tags) {
        // The check is strict: with a minimum of 1000, a price of 999 is skipped and 1000 is
        // announced.
        if (!enabled || price < ctx.settings().broadcast().minPrice()) return;
        // Hover the item name so the announcement shows the item.
        Component name = item.effectiveName().hoverEvent(item.asHoverEvent());
        Component message = ctx.messages().get(key,
                TagResolver.resolver(tags),
                Messages.comp("item", name),
                Messages.text("amount", Integer.toString(amount)));
        // Dispatch to each player on their own thread, where hasPermission() is safe on Folia too.
        for (Player p : Bukkit.getOnlinePlayers()) {
            // The message is resolved once, and every player's task shares that same component.
            ctx.scheduler.runForEntity(p, () -> {
                // Permission is checked inside the player's task, at delivery time, not when the
                // task is queued.
                if (p.hasPermission(RECEIVE_PERMISSION)) p.sendMessage(message);
            }, null);
        }
    }
}
