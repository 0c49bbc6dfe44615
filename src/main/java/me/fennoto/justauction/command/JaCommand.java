/*
 * Builds the Brigadier tree for /ja and routes each subcommand to the browse, claim and listing
 * menus, SellHandler, Bids or a local handler, with permission checks attached to the nodes.
 * Player-only subcommands go through player(), which checks that the plugin context exists and
 * that the sender is a Player before running the action. The claim, history and admin-remove
 * handlers start asynchronous work and react in whenComplete. Claim and history replies are moved
 * onto the player's own scheduler with runForEntity. The admin-remove callback replies to the
 * sender directly but schedules its messages to the bidder and the owner.
 */
package me.fennoto.justauction.command;

import com.mojang.brigadier.arguments.LongArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.tree.LiteralCommandNode;

import io.papermc.paper.command.brigadier.CommandSourceStack;
import io.papermc.paper.command.brigadier.Commands;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.UUID;
import java.util.function.BiConsumer;
import java.util.logging.Level;

import me.fennoto.justauction.Context;
import me.fennoto.justauction.JustAuctionPlugin;
import me.fennoto.justauction.config.Messages;
import me.fennoto.justauction.economy.Money;
import me.fennoto.justauction.gui.Bids;
import me.fennoto.justauction.gui.BrowseMenu;
import me.fennoto.justauction.gui.ClaimMenu;
import me.fennoto.justauction.gui.MyListingsMenu;
import me.fennoto.justauction.model.Listing;
import me.fennoto.justauction.model.Sort;
import me.fennoto.justauction.model.Transaction;
import me.fennoto.justauction.service.SellHandler;
import me.fennoto.justauction.storage.ListingStore;
import me.fennoto.justauction.util.ItemCodec;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public final class JaCommand {

    /**
     * Formats transaction timestamps in history using the server's default time zone, so the shown
     * time depends on the host clock settings; in a UTC zone, createdAt 0 prints as 1970-01-01
     * 00:00.
     */
    private static final DateTimeFormatter TIME = DateTimeFormatter
            .ofPattern("yyyy-MM-dd HH:mm").withZone(ZoneId.systemDefault());

    private final JustAuctionPlugin plugin;

    public JaCommand(JustAuctionPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * A bare /ja opens browse page 0 sorted by newest with no filter. The auction branch needs
     * both the sell and auction permissions, and its buyout argument is optional, so "start" alone
     * calls SellHandler.auction with a null buyout. longArg(1) rejects ids below 1 before any
     * handler runs. The buyout subcommand calls Bids.bid with amount 0L, the buyout flag true and
     * a no-op callback. search uses greedyString, so its text may contain spaces and must stay the
     * last argument. reload and admin remove are not wrapped in player(), so non-player senders
     * such as the console can run them.
     */
    public LiteralCommandNode<CommandSourceStack> build() {
        return Commands.literal("ja")
                .requires(src -> src.getSender().hasPermission("justauction.use"))
                .executes(c -> player(c, (ctx, p) -> BrowseMenu.open(ctx, p, 0, Sort.NEWEST, null)))
                .then(Commands.literal("sell")
                        .requires(src -> src.getSender().hasPermission("justauction.sell"))
                        .then(Commands.argument("price", StringArgumentType.word())
                                .executes(c -> player(c, (ctx, p) -> SellHandler.sell(
                                        ctx, p, StringArgumentType.getString(c, "price"))))))
                .then(Commands.literal("auction")
                        .requires(src -> src.getSender().hasPermission("justauction.sell")
                                && src.getSender().hasPermission("justauction.auction"))
                        .then(Commands.argument("start", StringArgumentType.word())
                                .executes(c -> player(c, (ctx, p) -> SellHandler.auction(
                                        ctx, p, StringArgumentType.getString(c, "start"), null)))
                                .then(Commands.argument("buyout", StringArgumentType.word())
                                        .executes(c -> player(c, (ctx, p) -> SellHandler.auction(
                                                ctx, p, StringArgumentType.getString(c, "start"),
                                                StringArgumentType.getString(c, "buyout")))))))
                .then(Commands.literal("bid")
                        .then(Commands.argument("id", LongArgumentType.longArg(1))
                                .then(Commands.argument("amount", StringArgumentType.word())
                                        .executes(c -> player(c, (ctx, p) -> bid(
                                                ctx, p,
                                                LongArgumentType.getLong(c, "id"),
                                                StringArgumentType.getString(c, "amount")))))))
                .then(Commands.literal("buyout")
                        .then(Commands.argument("id", LongArgumentType.longArg(1))
                                .executes(c -> player(c, (ctx, p) -> Bids.bid(
                                        ctx, p, LongArgumentType.getLong(c, "id"),
                                        0L, true, () -> {})))))
                .then(Commands.literal("mylistings")
                        .executes(c -> player(c, MyListingsMenu::open)))
                .then(Commands.literal("claim")
                        .executes(c -> player(c, this::claim)))
                .then(Commands.literal("claims")
                        .executes(c -> player(c, ClaimMenu::open)))
                .then(Commands.literal("search")
                        .then(Commands.argument("text", StringArgumentType.greedyString())
                                .executes(c -> player(c, (ctx, p) -> BrowseMenu.open(
                                        ctx, p, 0, Sort.NEWEST,
                                        StringArgumentType.getString(c, "text"))))))
                .then(Commands.literal("history")
                        .executes(c -> player(c, this::history)))
                .then(Commands.literal("reload")
                        .requires(src -> src.getSender().hasPermission("justauction.admin"))
                        .executes(this::reload))
                .then(Commands.literal("admin")
                        .requires(src -> src.getSender().hasPermission("justauction.admin"))
                        .then(Commands.literal("remove")
                                .then(Commands.argument("id", LongArgumentType.longArg(1))
                                        .executes(this::adminRemove))))
                .build();
    }

    /** Runs {@code action} when the sender is an online player and the context is ready. */
    private int player(CommandContext<CommandSourceStack> c,
                       BiConsumer<Context, Player> action) {
        // The return value is the Brigadier result: 1 when the action ran and 0 when it was
        // refused.
        CommandSender sender = c.getSource().getSender();
        Context ctx = plugin.context();
        // A null context means the plugin is not ready yet, so the message comes from the plugin's
        // own messages and not from ctx.
        if (ctx == null) {
            sender.sendMessage(plugin.messages().get("error.not-ready"));
            return 0;
        }
        if (sender instanceof Player p) {
            action.accept(ctx, p);
            return 1;
        }
        // Any sender that is not a Player, such as the console, ends here.
        sender.sendMessage(ctx.messages().get("error.players-only"));
        return 0;
    }

    /**
     * Parses the text amount with Money.parse before handing the long value to Bids.bid as a
     * regular, non-buyout bid.
     */
    private void bid(Context ctx, Player p, long id, String amountArg) {
        long amount;
        try {
            // Only NumberFormatException is caught; the reply reuses the sell.invalid-price
            // message and puts the raw input in its "input" placeholder.
            amount = Money.parse(amountArg);
        } catch (NumberFormatException e) {
            p.sendMessage(ctx.messages().get("sell.invalid-price",
                    Messages.text("input", amountArg)));
            return;
        }
        Bids.bid(ctx, p, id, amount, false, () -> {});
    }

    private void claim(Context ctx, Player p) {
        Messages m = ctx.messages();
        // giveAll completes asynchronously, so the reply is scheduled on the player's scheduler
        // before it touches the player.
        ctx.claims.giveAll(p).whenComplete((res, err) ->
                ctx.scheduler.runForEntity(p, () -> {
                    // A thrown error and a null result are treated the same way: a warning is
                    // logged and the player gets the generic error.
                    if (err != null || res == null) {
                        ctx.log.log(Level.WARNING, "Claim failed", err);
                        p.sendMessage(m.get("error.generic"));
                        return;
                    }
                    // Nothing was delivered and nothing is left, so the player had no claims at
                    // all.
                    if (res.delivered() == 0 && res.remaining() == 0) {
                        p.sendMessage(m.get("claim.empty"));
                        return;
                    }
                    // When some items did not fit, the partial message is chosen; for example,
                    // delivered 3 and remaining 2 gives claim.partial with count 3 and remaining
                    // 2.
                    p.sendMessage(m.get(
                            res.remaining() > 0 ? "claim.partial" : "claim.done",
                            Messages.text("count", Integer.toString(res.delivered())),
                            Messages.text("remaining", Integer.toString(res.remaining()))));
                }, null));
    }

    private void history(Context ctx, Player p) {
        Messages m = ctx.messages();
        // Passes 10 as the count argument to the store's history query for this player's UUID.
        ctx.service.store().history(p.getUniqueId(), 10).whenComplete((list, err) ->
                ctx.scheduler.runForEntity(p, () -> {
                    if (err != null) {
                        ctx.log.log(Level.WARNING, "History failed", err);
                        p.sendMessage(m.get("error.generic"));
                        return;
                    }
                    if (list.isEmpty()) {
                        p.sendMessage(m.get("history.empty"));
                        return;
                    }
                    p.sendMessage(m.get("history.header"));
                    for (Transaction t : list) {
                        // A row counts as sold when this player is its seller; every other row is
                        // shown as bought.
                        boolean sold = t.seller().equals(p.getUniqueId());
                        // "earned" is price minus fee; for example, price 1000 and fee 50 show 950
                        // through economy.format. "other" is the buyer's name on sold rows and the
                        // seller's name on bought rows.
                        p.sendMessage(m.get(sold ? "history.sold" : "history.bought",
                                Messages.text("time", TIME.format(
                                        Instant.ofEpochMilli(t.createdAt()))),
                                Messages.text("item", ItemCodec.prettyMaterial(t.material())),
                                Messages.text("amount", Integer.toString(t.amount())),
                                Messages.text("price", ctx.economy.format(t.price())),
                                Messages.text("earned", ctx.economy.format(
                                        t.price() - t.fee())),
                                Messages.text("other", sold ? t.buyerName() : t.sellerName())));
                    }
                }, null));
    }

    /**
     * Needs no ready context: it reloads the settings and replies through the plugin's messages.
     */
    private int reload(CommandContext<CommandSourceStack> c) {
        CommandSender sender = c.getSource().getSender();
        plugin.reloadSettings();
        sender.sendMessage(plugin.messages().get("admin.reloaded"));
        return 1;
    }

    /**
     * Reads the id and messages before the asynchronous call, and returns 1 at once without
     * waiting for the removal to finish.
     */
    private int adminRemove(CommandContext<CommandSourceStack> c) {
        CommandSender sender = c.getSource().getSender();
        Context ctx = plugin.context();
        if (ctx == null) {
            sender.sendMessage(plugin.messages().get("error.not-ready"));
            return 0;
        }
        long id = LongArgumentType.getLong(c, "id");
        Messages m = ctx.messages();
        // The callback runs on whatever thread completes the future, and the sender is messaged
        // directly there.
        ctx.service.adminRemove(id).whenComplete((outcome, err) -> {
            if (err != null) {
                ctx.log.log(Level.WARNING, "Admin remove failed", err);
                sender.sendMessage(m.get("error.generic"));
                return;
            }
            // A null cancelled() means the removal failed. NOT_FOUND gives admin.not-found, and
            // any other failure reason gives admin.not-active.
            if (outcome.cancelled() == null) {
                ListingStore.CancelFailure f = outcome.failure();
                sender.sendMessage(m.get(
                        f == ListingStore.CancelFailure.NOT_FOUND
                                ? "admin.not-found" : "admin.not-active",
                        Messages.text("id", Long.toString(id))));
                return;
            }
            Listing l = outcome.cancelled().listing();
            // Log who removed which listing to the console.
            sender.sendMessage(m.get("admin.removed", Messages.text("id", Long.toString(id)),
                    Messages.text("seller", l.sellerName())));
            ctx.log.info(sender.getName() + " removed listing " + id + " of "
                    + l.sellerName() + " (item moved to their claims)");
            // Tell the current high bidder, if online, that their bid is refunded.
            if (l.bidder() != null) {
                // Bukkit.getPlayer returns null for an offline bidder, who then gets no message
                // here.
                Player bidder = Bukkit.getPlayer(l.bidder());
                if (bidder != null) {
                    ctx.scheduler.runForEntity(bidder,
                            () -> bidder.sendMessage(m.get("bid.removed-refund",
                                    Messages.text("id", Long.toString(id)),
                                    Messages.text("bid", ctx.economy.format(l.bid())))), null);
                }
            }
            // Tell the owner if they happen to be online.
            Player owner = Bukkit.getPlayer(l.seller());
            if (owner != null) {
                ctx.scheduler.runForEntity(owner,
                        () -> owner.sendMessage(m.get("admin.removed-notice")), null);
            }
        });
        return 1;
    }

    /**
     * Returns the player's last known name, or the UUID string for a player the server has no name
     * for.
     */
    public static String nameOf(UUID id) {
        OfflinePlayer p = Bukkit.getOfflinePlayer(id);
        return p.getName() != null ? p.getName() : id.toString();
    }
}
