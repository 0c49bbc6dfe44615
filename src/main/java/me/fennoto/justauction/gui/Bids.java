package me.fennoto.justauction.gui;

import java.util.logging.Level;

import me.fennoto.justauction.Context;
import me.fennoto.justauction.config.Messages;
import me.fennoto.justauction.model.Listing;
import me.fennoto.justauction.notify.Broadcaster;
import me.fennoto.justauction.notify.Settlements;
import me.fennoto.justauction.service.Results;
import me.fennoto.justauction.service.ServiceConfig;
import me.fennoto.justauction.util.ItemCodec;
import me.fennoto.justauction.util.TimeFormat;
import me.fennoto.justauction.util.Ui;

import net.kyori.adventure.text.minimessage.tag.resolver.TagResolver;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/**
 * Performs a bid (or buyout) and reports the result back to the bidder and to
 * anyone whose listing or position it affects.
 */
public final class Bids {

    private Bids() {}

    /**
     * Places a bid of {@code amount} on {@code listingId}, reports the outcome to
     * the player and then runs {@code after}.
     */
    public static void bid(Context ctx, Player player, long listingId, long amount,
                           boolean buyout, Runnable after) {
        ctx.service.bid(player.getUniqueId(), player.getName(), listingId, amount, buyout)
                .whenComplete((res, err) -> {
                    // The callback runs on whatever thread completed the future, so player
                    // messaging is moved to the player's scheduler below.
                    if (err != null) {
                        // The outcome is unknown here - funds may or may not have moved.
                        ctx.log.log(Level.SEVERE, "Bid on auction " + listingId
                                + " failed unexpectedly", err);
                    } else if (res.status() == Results.BidStatus.SUCCESS) {
                        // Only a genuine success changes anything anyone else can see.
                        notifyOthers(ctx, player, res);
                    }
                    // after runs on both success and failure, so the caller always regains
                    // control.
                    ctx.scheduler.runForEntity(player, () -> {
                        if (err != null) {
                            player.sendMessage(ctx.messages().get("error.generic"));
                        } else {
                            report(ctx, player, res);
                        }
                        after.run();
                    }, null);
                });
    }

    // --- outcome placeholders ------------------------------------------------

    /**
     * Placeholders for the bid messages: the amounts, plus the listing details when available.
     */
    private static TagResolver[] tags(Context ctx, Player player, Results.BidResult res) {
        Listing l = res.listing();
        Messages m = ctx.messages();
        ServiceConfig cfg = ctx.settings().service();
        TagResolver base = TagResolver.resolver(
                Messages.text("bid", ctx.economy.format(res.amount())),
                Messages.text("next", ctx.economy.format(res.minBid())),
                Messages.text("max", ctx.economy.format(cfg.maxPrice())),
                Messages.text("bidder", player.getName()));
        // Without a listing only the amount placeholders are available, so message templates must
        // not rely on item or seller tags there.
        if (l == null) {
            return new TagResolver[] {base};
        }
        ItemStack item = ItemCodec.decode(l.item());
        return new TagResolver[] {
                base,
                Messages.comp("item", item.effectiveName()),
                Messages.text("amount", Integer.toString(l.amount())),
                Messages.text("id", Long.toString(l.id())),
                Messages.text("seller", l.sellerName()),
                Messages.text("time", TimeFormat.left(m,
                        res.expiresAt() - ctx.clock.getAsLong())),
        };
    }

    private static void report(Context ctx, Player player, Results.BidResult res) {
        TagResolver[] tags = tags(ctx, player, res);
        switch (res.status()) {
            case SUCCESS -> {
                // A successful buyout sends no personal success message here; notifyOthers
                // announces the settlement instead.
                if (!res.boughtOut()) {
                    player.sendMessage(ctx.messages().get("bid.success", tags));
                    Ui.success(player, ctx.settings().sounds());
                }
            }
            case NOT_AVAILABLE -> fail(ctx, player, "bid.not-available", tags);
            case OWN_LISTING -> fail(ctx, player, "bid.own-listing", tags);
            case TOO_LOW -> fail(ctx, player, "bid.too-low", tags);
            case TOO_HIGH -> fail(ctx, player, "bid.too-high", tags);
            case ALREADY_HIGHEST -> fail(ctx, player, "bid.already-highest", tags);
            case INSUFFICIENT_FUNDS -> fail(ctx, player, "bid.insufficient-funds", tags);
            case PAYMENT_FAILED -> fail(ctx, player, "bid.payment-failed", tags);
            case OUTBID -> fail(ctx, player, "bid.outbid-race", tags);
            case NO_BUYOUT -> fail(ctx, player, "bid.no-buyout", tags);
            case BLOCKED -> fail(ctx, player, "bid.blocked", tags);
            case ERROR -> fail(ctx, player, "error.generic", tags);
            // Any status not listed sends nothing to the player.
            default -> {}
        }
    }

    private static void fail(Context ctx, Player player, String key, TagResolver[] tags) {
        player.sendMessage(ctx.messages().get(key, tags));
        Ui.error(player, ctx.settings().sounds());
    }

    /**
     * Tells the seller about the new top bid, the outbid bidder, and - on buyout -
     * everyone. Each recipient is touched on the thread that owns them.
     */
    private static void notifyOthers(Context ctx, Player bidder, Results.BidResult res) {
        Listing l = res.listing();
        if (l == null) {
            return;
        }
        Messages m = ctx.messages();
        TagResolver[] tags = tags(ctx, bidder, res);

        // The previous top bidder just lost the lead.
        if (res.previousBidder() != null) {
            Player previous = Bukkit.getPlayer(res.previousBidder());
            // No outbid message is sent when the previous top bidder raised their own bid.
            if (previous != null && !previous.getUniqueId().equals(bidder.getUniqueId())) {
                // Extends the shared tags with the previous bid amount under "old".
                ctx.scheduler.runForEntity(previous, () -> previous.sendMessage(m.get("bid.outbid",
                        TagResolver.resolver(tags),
                        Messages.text("old", ctx.economy.format(res.previousBid())))), null);
            }
        }

        // Ordinary bids notify the seller and broadcast; a buyout skips both and only announces
        // the settlement.
        if (!res.boughtOut()) {
            Player seller = Bukkit.getPlayer(l.seller());
            if (seller != null) {
                ctx.scheduler.runForEntity(seller, () -> seller.sendMessage(m.get("bid.new-bid", tags)), null);
            }
            Broadcaster.bid(ctx, l, bidder.getName(), res.amount());
            return;
        }

        // A buyout settled the listing; announce the settlement.
        if (res.settled() != null) {
            Settlements.announce(ctx, res.settled());
        }
    }
}
