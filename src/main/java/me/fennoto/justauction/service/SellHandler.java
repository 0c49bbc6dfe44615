/*
 * Turns a player's sell or auction command into a listing request. start checks permissions,
 * parses the price and optional buyout, and refuses an empty hand or a blacklisted item. It then
 * builds a SellRequest that carries a clone of the held stack and a HandTaker, and passes it to
 * the service. When the service's future completes, the work hops onto the player's scheduler,
 * where report turns the status into a message, a sound and, on success, a broadcast. In this
 * class the hand is emptied only inside HandTaker.take, which first re-checks the hand against the
 * clone.
 */
package me.fennoto.justauction.service;

import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.logging.Level;

import me.fennoto.justauction.Context;
import me.fennoto.justauction.config.Messages;
import me.fennoto.justauction.economy.Money;
import me.fennoto.justauction.model.ListingKind;
import me.fennoto.justauction.notify.Broadcaster;
import me.fennoto.justauction.util.Inventories;
import me.fennoto.justauction.util.ItemCodec;
import me.fennoto.justauction.util.TimeFormat;
import me.fennoto.justauction.util.Ui;

import net.kyori.adventure.text.minimessage.tag.resolver.TagResolver;

import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.permissions.PermissionAttachmentInfo;
import org.jspecify.annotations.Nullable;

/** Validates a sell or auction request, then hands it to the auction service. */
public final class SellHandler {

    /**
     * Prefix of the numbered limit permissions; maxListings parses whatever follows it, so
     * justauction.limit.25 yields 25.
     */
    private static final String LIMIT_PERMISSION = "justauction.limit.";

    /**
     * Static helpers only; no instances.
     */
    private SellHandler() { }

    /** Lists the held item at a fixed price. */
    public static void sell(Context ctx, Player player, String priceArg) {
        // Fixed-price listings never carry a buyout, so null is passed for it.
        start(ctx, player, ListingKind.FIXED, priceArg, null);
    }

    /** Lists the held item as an auction with a starting bid and optional buyout. */
    public static void auction(Context ctx, Player player, String startArg,
                               @Nullable String buyoutArg) {
        start(ctx, player, ListingKind.AUCTION, startArg, buyoutArg);
    }

    private static void start(Context ctx, Player player, ListingKind kind,
                              String priceArg, @Nullable String buyoutArg) {
        Messages m = ctx.messages();

        // Both commands need the sell permission, and an auction also needs the auction
        // permission, so a player holding only the auction one is still refused.
        if (!player.hasPermission("justauction.sell")
                || (kind == ListingKind.AUCTION && !player.hasPermission("justauction.auction"))) {
            player.sendMessage(m.get("error.no-permission"));
            return;
        }

        long price;
        Long buyout = null;
        // Tracks which argument is being parsed so the error echoes the one that failed: a bad
        // price reports the price text, and a bad buyout reports the buyout text once the price
        // has parsed.
        String badInput = priceArg;
        try {
            price = Money.parse(priceArg);
            if (buyoutArg != null) {
                badInput = buyoutArg;
                buyout = Money.parse(buyoutArg);
            }
        } catch (NumberFormatException e) {
            player.sendMessage(m.get("sell.invalid-price", Messages.text("input", badInput)));
            return;
        }

        ItemStack hand = player.getInventory().getItemInMainHand();
        if (hand.isEmpty()) {
            player.sendMessage(m.get("sell.no-item"));
            Ui.error(player, ctx.settings().sounds());
            return;
        }

        // Blacklisted items are refused before anything is touched.
        Optional<String> blocked = ctx.blacklist().findBlocked(ItemCodec.node(hand));
        if (blocked.isPresent()) {
            player.sendMessage(m.get("sell.blacklisted",
                Messages.text("material", ItemCodec.prettyMaterial(blocked.get()))));
            Ui.error(player, ctx.settings().sounds());
            return;
        }

        // A copy of the held stack; the take step compares the hand against it before removing it.
        ItemStack snapshot = hand.clone();
        // buyout is reassigned inside the try block, so the lambda below cannot capture it; it
        // captures this final copy instead.
        Long buyoutPrice = buyout;
        // The listing cap is evaluated here and travels in the request, together with the taker
        // the service uses to pull the item from the hand.
        AuctionService.SellRequest request = new AuctionService.SellRequest(
            player.getUniqueId(), player.getName(), ItemCodec.encode(snapshot),
            snapshot.getType().name(), snapshot.getAmount(), ItemCodec.searchText(snapshot),
            price, maxListings(ctx, player), new HandTaker(ctx, player, snapshot),
            kind, buyoutPrice);

        // The service future may complete off the player's thread, so both the error path and
        // report run on the player's scheduler before touching the player. A failure is logged
        // with its cause, and the player sees only a generic message.
        ctx.service.sell(request).whenComplete((result, err) ->
            ctx.scheduler.runForEntity(player, () -> {
                if (err != null) {
                    ctx.log.log(Level.SEVERE, "Sell flow failed", err);
                    player.sendMessage(m.get("error.generic"));
                    return;
                }
                report(ctx, player, snapshot, price, buyoutPrice, result);
            }, null));
    }

    private static void report(Context ctx, Player player, ItemStack item, long price,
                               @Nullable Long buyout,
                               Results.SellResult result) {
        Messages m = ctx.messages();
        ServiceConfig cfg = ctx.settings().service();
        // Shared placeholders for every outcome message, so any message text can refer to item,
        // amount, price, bounds, fee and limit whatever the status. The limit is recomputed from
        // current permissions rather than taken from the request.
        TagResolver[] tags = {
            Messages.comp("item", item.effectiveName()),
            Messages.text("amount", Integer.toString(item.getAmount())),
            Messages.text("price", ctx.economy.format(price)),
            Messages.text("min", ctx.economy.format(cfg.minPrice())),
            Messages.text("max", ctx.economy.format(cfg.maxPrice())),
            Messages.text("fee", ctx.economy.format(result.listingFee())),
            Messages.text("limit", Integer.toString(maxListings(ctx, player)))
        };
        boolean sounds = ctx.settings().sounds();

        switch (result.status()) {
            case SUCCESS -> {
                // Used only for the net value shown. For example, if Money.fee yields 50 on a
                // price of 1000, the player sees 950.
                long salesFee = Money.fee(price, cfg.feePercent());
                boolean auction = result.listing().isAuction();
                String key = auction ? "sell.auction-started" : "sell.success";
                // The time shown is the listing's full lifetime, expiresAt minus createdAt. The
                // percent drops trailing zeros, so 5.00 shows as 5 and 2.50 as 2.5. A missing
                // buyout shows the sell.no-buyout text.
                player.sendMessage(m.get(key, TagResolver.resolver(tags),
                    Messages.text("buyout", buyout == null
                        ? m.raw("sell.no-buyout") : ctx.economy.format(buyout)),
                    Messages.text("time", TimeFormat.left(m,
                        result.listing().expiresAt() - result.listing().createdAt())),
                    Messages.text("percent",
                        cfg.feePercent().stripTrailingZeros().toPlainString()),
                    Messages.text("net", ctx.economy.format(price - salesFee)),
                    Messages.text("id", Long.toString(result.listing().id()))));
                Ui.success(player, sounds);
                // Only successful listings are broadcast, after the seller's own message and
                // sound.
                Broadcaster.listed(ctx, player.getName(), item, price, auction);
            }
            case AUCTIONS_DISABLED           -> fail(ctx, player, "sell.auctions-disabled", tags);
            case BAD_BUYOUT                  -> fail(ctx, player, "sell.bad-buyout", tags);
            case BLOCKED                     -> fail(ctx, player, "sell.blocked", tags);
            case PRICE_TOO_LOW   -> fail(ctx, player, "sell.price-too-low", tags);
            case PRICE_TOO_HIGH  -> fail(ctx, player, "sell.price-too-high", tags);
            case LIMIT_REACHED   -> fail(ctx, player, "sell.limit-reached", tags);
            case CANNOT_AFFORD_FEE -> fail(ctx, player, "sell.cannot-afford-fee", tags);
            case ITEM_GONE       -> fail(ctx, player, "sell.item-gone", tags);
            case BUSY            -> fail(ctx, player, "sell.busy", tags);
            case ERROR           -> fail(ctx, player, "sell.error", tags);
            // Statuses without a case get no message and no sound.
            default              -> { }
        }
    }

    /**
     * Each failure status sends its message with the same shared tags and plays the error sound.
     */
    private static void fail(Context ctx, Player player, String key, TagResolver[] tags) {
        player.sendMessage(ctx.messages().get(key, tags));
        Ui.error(player, ctx.settings().sounds());
    }

    /**
     * A player's listing cap: the highest {@code justauction.limit.N} permission they hold,
     * otherwise the default, and at least 1.
     */
    public static int maxListings(Context ctx, Player player) {
        // Bypass holders get a fixed cap of 100000 without any permission scan.
        if (player.hasPermission("justauction.bypass.limit")) {
            return 100_000;
        }
        int best = ctx.settings().defaultMaxListings();
        // found separates "no limit permission seen" from a real one, so the first numeric
        // permission replaces the default even when it is lower. With a default of 5, only limit.2
        // gives 2, while limit.2 plus limit.10 gives 10.
        boolean found = false;
        for (PermissionAttachmentInfo info : player.getEffectivePermissions()) {
            String perm = info.getPermission();
            // Permissions set to false are skipped, so a negated limit permission grants nothing.
            if (!info.getValue() || !perm.startsWith(LIMIT_PERMISSION)) {
                continue;
            }
            try {
                // A suffix that is not an int, such as justauction.limit.vip, throws and is
                // skipped; negative suffixes do parse.
                int n = Integer.parseInt(perm.substring(LIMIT_PERMISSION.length()));
                if (!found || n > best) {
                    best = n;
                    found = true;
                }
            } catch (NumberFormatException ignored) {
                // not a numeric limit permission
            }
        }
        // Zero or negative values, from the default or from a permission like justauction.limit.0,
        // still allow one listing.
        return Math.max(1, best);
    }

    /**
     * Takes and restores the specific item the sale was started with, and nothing else.
     *
     * <p>The taker checks {@code equals} against the captured snapshot before touching the hand,
     * so a held item that changed in the meantime is left alone.
     */
    private record HandTaker(Context ctx, Player player, ItemStack snapshot)
        implements ItemTaker {

        /**
         * Checks and removes on the player's scheduler and answers through the future. It yields
         * true only when the main hand still held a stack equal to the snapshot and has been
         * emptied; it yields false otherwise, or when the fallback runnable runs instead.
         */
        @Override
        public CompletableFuture<Boolean> take() {
            CompletableFuture<Boolean> f = new CompletableFuture<>();
            ctx.scheduler.runForEntity(player, () -> {
                ItemStack now = player.getInventory().getItemInMainHand();
                // Only the snapshotted stack is eligible. A different item in hand means the
                // player moved on, and the sale is aborted rather than substituted.
                if (now.isEmpty() || !now.equals(snapshot)) {
                    f.complete(false);
                    return;
                }
                // Clears the whole main hand, since equality with the snapshot already covers the
                // amount.
                player.getInventory().setItemInMainHand(ItemStack.empty());
                f.complete(true);
            }, () -> f.complete(false));
            return f;
        }

        /**
         * Gives the snapshot back into the inventory rather than the hand, which may now hold
         * something else. It completes false when the stack does not fit or the fallback runs.
         */
        @Override
        public CompletableFuture<Boolean> restore() {
            CompletableFuture<Boolean> f = new CompletableFuture<>();
            ctx.scheduler.runForEntity(player, () -> {
                if (!Inventories.canFit(player.getInventory(), snapshot)) {
                    f.complete(false);
                    return;
                }
                // addItem returns the stacks it could not place, so an empty result means
                // everything went in. A clone is added so the snapshot itself never goes into the
                // inventory.
                f.complete(player.getInventory().addItem(snapshot.clone()).isEmpty());
            }, () -> f.complete(false));
            return f;
        }
    }
}
