/*
 * Tells the winner and the seller of an ended auction what happened, if they are online. It
 * returns early when the result has no listing or the listing has no bidder. Otherwise it builds
 * one shared tag set from the listing and the result's fee, then branches on the status. On
 * success it messages both parties, tries to move the item into the winner's inventory through the
 * claim service, and triggers the won broadcast. When the seller's payment fails, it tells the
 * seller and tells the winner they were refunded.
 */
package me.fennoto.justauction.notify;

import me.fennoto.justauction.Context;
import me.fennoto.justauction.config.Messages;
import me.fennoto.justauction.model.Claim;
import me.fennoto.justauction.model.ClaimReason;
import me.fennoto.justauction.model.Listing;
import me.fennoto.justauction.service.Results;
import me.fennoto.justauction.util.ItemCodec;
import me.fennoto.justauction.util.Ui;

import net.kyori.adventure.text.minimessage.tag.resolver.TagResolver;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/**
 * Player-facing notifications for the outcome of an ended auction, as described by a
 * {@link Results.BuyResult}.
 */
public final class Settlements {

    private Settlements() {}

    /** Tell whichever players are online what became of an ended auction. */
    public static void announce(Context ctx, Results.BuyResult res) {
        Listing l = res.listing();
        if (l == null || l.bidder() == null) return;

        Messages m = ctx.messages();
        ItemStack item = ItemCodec.decode(l.item());
        // finalPrice is the winning bid when present, and it feeds both the price and bid tags.
        // The earned tag is price minus fee: a 1000 bid with a 50 fee shows 950.
        long price = l.finalPrice();
        // With no stored name, the UUID's text stands in, so the tag is never null.
        String winnerName = l.bidderName() != null ? l.bidderName() : String.valueOf(l.bidder());
        // Resolve once up front and share between all recipients.
        TagResolver[] tags = {
                Messages.comp("item", item.effectiveName()),
                Messages.text("amount", Integer.toString(l.amount())),
                Messages.text("id", Long.toString(l.id())),
                Messages.text("price", ctx.economy.format(price)),
                Messages.text("bid", ctx.economy.format(price)),
                Messages.text("buyer", winnerName),
                Messages.text("seller", l.sellerName()),
                Messages.text("earned", ctx.economy.format(res.sellerReceives(price))),
                Messages.text("fee", ctx.economy.format(res.fee())),
        };

        // getPlayer gives null for offline players, so an offline winner or seller gets no message
        // here.
        Player winner = Bukkit.getPlayer(l.bidder());
        Player seller = Bukkit.getPlayer(l.seller());

        switch (res.status()) {
            case SUCCESS -> {
                if (winner != null) {
                    ctx.scheduler.runForEntity(winner, () -> {
                        winner.sendMessage(m.get("bid.won", tags));
                        Ui.success(winner, ctx.settings().sounds());
                    }, null);
                    // Try to deliver the item straight into the winner's inventory.
                    Claim claim = new Claim(res.claimId(), winner.getUniqueId(), l.item(), l.material(),
                            l.amount(), ClaimReason.PURCHASE, ctx.clock.getAsLong());
                    // give completes false when the row is already taken, the item does not fit,
                    // or delivery errors; the winner is then told the item waits in claim storage.
                    ctx.claims.give(winner, claim).thenAccept(delivered -> {
                        if (!delivered) ctx.scheduler.runForEntity(winner,
                                () -> winner.sendMessage(m.get("bid.won-to-claim")), null);
                    });
                }
                if (seller != null) ctx.scheduler.runForEntity(seller, () -> {
                    seller.sendMessage(m.get("bid.sold", tags));
                    Ui.success(seller, ctx.settings().sounds());
                }, null);
                // The broadcast runs whether or not either party is online.
                Broadcaster.won(ctx, l, winnerName, price);
            }
            case SELLER_PAYMENT_FAILED -> {
                if (seller != null) ctx.scheduler.runForEntity(seller,
                        () -> seller.sendMessage(m.get("bid.settle-failed", tags)), null);
                if (winner != null) ctx.scheduler.runForEntity(winner,
                        () -> winner.sendMessage(m.get("bid.winner-refunded", tags)), null);
            }
            // Other statuses send nothing from here.
            default -> { }
        }
    }

}
