/*
 * Shared buy and cancel handling for the menus. Each flow calls the service, then on the player's
 * thread reports the result and tries to hand the item over through the claim system. If it does
 * not fit, a message points the player to the claim bin. For a successful buy, the seller notice
 * and broadcast start on the completion thread before the switch to the player's thread. `buy`
 * runs the caller's `after` callback on the player's thread on both success and failure, and
 * `cancel` does the same on both its paths, so the calling screen can always move on.
 */
package me.fennoto.justauction.gui;

import java.util.logging.Level;

import me.fennoto.justauction.Context;
import me.fennoto.justauction.config.Messages;
import me.fennoto.justauction.model.Claim;
import me.fennoto.justauction.model.ClaimReason;
import me.fennoto.justauction.model.Listing;
import me.fennoto.justauction.notify.Broadcaster;
import me.fennoto.justauction.service.Results;
import me.fennoto.justauction.storage.ListingStore;
import me.fennoto.justauction.util.ItemCodec;
import me.fennoto.justauction.util.Ui;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.tag.resolver.TagResolver;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/**
 * Shared buy and cancel handling: run it through the service, report to
 * buyer and seller, and deliver anything bought or returned.
 */
public final class Purchases {

    private Purchases() {
    }

    /** Placeholders describing a listing's item, for messages about it. */
    public static TagResolver[] itemTags(Context ctx, Listing l) {
        // Decoded only to read the item's effective display name for the "item" placeholder.
        ItemStack item = ItemCodec.decode(l.item());
        return new TagResolver[] {
            Messages.comp("item", item.effectiveName()),
            Messages.text("amount", Integer.toString(l.amount())),
            Messages.text("price", ctx.economy.format(l.price())),
            Messages.text("seller", l.sellerName())
        };
    }

    /**
     * Buy a listing, then report and deliver. {@code after} runs on the
     * player's thread once feedback is out.
     */
    public static void buy(Context ctx, Player player, Listing l, Runnable after) {
        // The listing is named by id, so the service decides availability from stored state rather
        // than from this possibly stale `Listing`.
        ctx.service.buy(player.getUniqueId(), player.getName(), l.id())
            .whenComplete((res, err) -> {
                // When an error is set, `res` is not read; the player gets a generic message
                // below.
                if (err != null) {
                    ctx.log.log(Level.SEVERE, "Purchase of listing " + l.id() + " failed unexpectedly", err);
                } else if (res.status() == Results.BuyStatus.SUCCESS) {
                    // Runs only on SUCCESS; `notifySeller` moves onto the seller's own thread
                    // itself.
                    notifySeller(ctx, player, l, res);
                    // The broadcast uses the listing's price from this snapshot.
                    Broadcaster.sold(ctx, l, player.getName(), l.price());
                }
                // Feedback and `after` run on the player's thread whatever the outcome, so a
                // confirm screen always gets its `back`.
                ctx.scheduler.runForEntity(player, () -> {
                    if (err != null) {
                        player.sendMessage(ctx.messages().get("error.generic"));
                    } else {
                        report(ctx, player, l, res);
                    }
                    after.run();
                }, null);
            });
    }

    private static void report(Context ctx, Player player, Listing l, Results.BuyResult res) {
        Messages m = ctx.messages();
        boolean snd = ctx.settings().sounds();
        TagResolver[] tags = itemTags(ctx, l);

        switch (res.status()) {
            case SUCCESS -> {
                player.sendMessage(m.get("buy.success", tags));
                Ui.success(player, snd);
                // A Claim is rebuilt from the listing using the claim id the purchase result
                // carries, so delivery acts on that stored claim.
                Claim claim = new Claim(res.claimId(), player.getUniqueId(), l.item(),
                    l.material(), l.amount(), ClaimReason.PURCHASE, ctx.clock.getAsLong());
                ctx.claims.give(player, claim).thenAccept(delivered -> {
                    if (!delivered) {
                        // The delivery future may complete elsewhere, so the fallback message
                        // moves back to the player's thread.
                        ctx.scheduler.runForEntity(player,
                            () -> player.sendMessage(m.get("buy.to-claim")), null);
                    }
                });
            }
            case NOT_AVAILABLE -> fail(ctx, player, "buy.not-available", tags);
            case OWN_LISTING -> fail(ctx, player, "buy.own-listing", tags);
            case INSUFFICIENT_FUNDS -> fail(ctx, player, "buy.insufficient-funds", tags);
            case PAYMENT_FAILED -> fail(ctx, player, "buy.payment-failed", tags);
            case SELLER_PAYMENT_FAILED -> fail(ctx, player, "buy.seller-payment-failed", tags);
            case DELAYED -> fail(ctx, player, "buy.delayed", tags);
            // Blocked purchases reuse the bid-blocked message key.
            case BLOCKED -> fail(ctx, player, "bid.blocked", tags);
            case ERROR -> fail(ctx, player, "error.generic", tags);
            // Any other status sends nothing and plays no sound.
            default -> {
            }
        }
    }

    /**
     * Every failure case sends its message with the item placeholders and plays the error sound if
     * sounds are enabled.
     */
    private static void fail(Context ctx, Player player, String key, TagResolver[] tags) {
        player.sendMessage(ctx.messages().get(key, tags));
        Ui.error(player, ctx.settings().sounds());
    }

    private static void notifySeller(Context ctx, Player buyer, Listing l, Results.BuyResult res) {
        // An offline seller gets no message here.
        Player seller = Bukkit.getPlayer(l.seller());
        if (seller == null) {
            return;
        }
        Messages m = ctx.messages();
        ctx.scheduler.runForEntity(seller, () -> {
            // Item placeholders are merged into one resolver next to buyer, earned and fee, which
            // come from the buy result.
            seller.sendMessage(m.get("sell.sold",
                TagResolver.resolver(itemTags(ctx, l)),
                Messages.text("buyer", buyer.getName()),
                Messages.text("earned", ctx.economy.format(res.sellerReceives())),
                Messages.text("fee", ctx.economy.format(res.fee()))));
            Ui.success(seller, ctx.settings().sounds());
        }, null);
    }

    /** Cancel a sell order from the caller's listing screen. */
    public static void cancel(Context ctx, Player player, Listing l, Runnable after) {
        // All handling, including logging, runs on the player's thread, and `after` runs on both
        // paths.
        ctx.service.cancel(player.getUniqueId(), l.id()).whenComplete((outcome, err) ->
            ctx.scheduler.runForEntity(player, () -> {
                if (err != null) {
                    ctx.log.log(Level.SEVERE, "Cancel of listing " + l.id() + " failed", err);
                    player.sendMessage(ctx.messages().get("error.generic"));
                } else {
                    reportCancel(ctx, player, l, outcome);
                }
                after.run();
            }, null));
    }

    private static void reportCancel(Context ctx, Player player, Listing l,
                                     ListingStore.CancelOutcome outcome) {
        Messages m = ctx.messages();
        TagResolver[] tags = itemTags(ctx, l);
        // A null `cancelled` means the cancel was refused: HAS_BIDS gets its own message, and
        // every other failure is reported as not active.
        if (outcome.cancelled() == null) {
            boolean bids = outcome.failure() == ListingStore.CancelFailure.HAS_BIDS;
            player.sendMessage(m.get(bids ? "cancel.has-bids" : "cancel.not-active", tags));
            Ui.error(player, ctx.settings().sounds());
            return;
        }
        player.sendMessage(m.get("cancel.success", tags));
        // Built like the purchase claim, but with reason CANCELLED and the id from the cancel
        // outcome.
        Claim claim = new Claim(outcome.cancelled().claimId(), player.getUniqueId(),
            l.item(), l.material(), l.amount(), ClaimReason.CANCELLED, ctx.clock.getAsLong());
        ctx.claims.give(player, claim).thenAccept(delivered -> {
            if (!delivered) {
                // Same fallback as a purchase: the item stays in the claim bin and the player is
                // told so on their thread.
                ctx.scheduler.runForEntity(player,
                    () -> player.sendMessage(m.get("cancel.to-claim")), null);
            }
        });
    }

    /** Empty component for callers building their own lore. */
    static Component none() {
        // Always returns Adventure's shared empty component.
        return Component.empty();
    }
}
