/*
 * Shows up to 45 of the player's pending claims in a six-row inventory and delivers them on click,
 * either one at a time or all together. Each load queries the store asynchronously and then moves
 * onto the player's entity thread to paint the slots, so `render` and the `shown` array only run
 * and change there. A click is mapped back to a claim through `shown`. While a delivery is
 * pending, the `working` flag blocks further collect clicks and refresh reloads. Every delivery
 * callback ends with a fresh load, so the grid shows what remains.
 */
package me.fennoto.justauction.gui;

import java.util.List;
import java.util.logging.Level;

import me.fennoto.justauction.Context;
import me.fennoto.justauction.config.Messages;
import me.fennoto.justauction.model.Claim;
import me.fennoto.justauction.model.Sort;
import me.fennoto.justauction.util.Ui;

import net.kyori.adventure.text.minimessage.tag.resolver.TagResolver;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;
import org.jspecify.annotations.NullMarked;

/** The collection bin: the player's pending deliveries, collectable one by one or all at once. */
@NullMarked
public final class ClaimMenu extends Menu {

    /**
     * Five full rows of nine slots hold claims; any claims after the 45th in the returned list are
     * not shown.
     */
    private static final int MAX = 45;
    /**
     * First slot of the bottom row, which `render` fills with filler before placing the back
     * button over it.
     */
    private static final int BACK = 45;
    /**
     * Middle of the bottom row, the slot at offset 4 from its start at 45.
     */
    private static final int ALL = 49;

    /**
     * Indexed by inventory slot, so `shown[i]` is the claim drawn in slot i; null means the slot
     * is empty.
     */
    private final Claim[] shown = new Claim[MAX];
    /**
     * Cleared on the store future's completion thread and read by `load` on the player's thread,
     * hence volatile.
     */
    private volatile boolean loading;
    /** Set when a load was asked for while another was in flight; that load runs it once done. */
    private boolean reloadPending;
    /**
     * True from a collect click until its delivery callback runs on the player's thread.
     */
    private volatile boolean working;

    private ClaimMenu(Context ctx, Player player) {
        super(ctx, player, 6, ctx.messages().get("gui.claims.title"));
    }

    public static void open(Context ctx, Player player) {
        // The inventory is only opened after the first render, so the player never sees an empty
        // grid; if the query fails, nothing opens.
        new ClaimMenu(ctx, player).load(true);
    }

    private void load(boolean openAfter) {
        // Loads coalesce: a call made while a query is in flight only marks a rerun instead of
        // starting a second query.
        if (loading) {
            reloadPending = true;
            return;
        }
        loading = true;
        ctx.service.store().claims(player.getUniqueId()).whenComplete((list, err) -> {
            // Cleared before the error check, so a failed query does not block every later load.
            loading = false;
            if (err != null) {
                ctx.log.log(Level.WARNING, "Claims query failed", err);
                return;
            }
            ctx.scheduler.runForEntity(player, () -> {
                // A load asked for meanwhile may see what this query missed, so it runs instead.
                if (reloadPending) {
                    reloadPending = false;
                    // Passes the same `openAfter`, so the first open still happens when the rerun
                    // renders.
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

    private void render(List<Claim> list) {
        Messages m = ctx.messages();
        for (int i = 0; i < MAX; i++) {
            // Example: with 3 claims, slots 0–2 get claim items and slots 3–44 are set to null,
            // which wipes items left by an earlier, longer list.
            shown[i] = i < list.size() ? list.get(i) : null;
            inventory.setItem(i, shown[i] == null ? null : ListingItems.claim(ctx, shown[i]));
        }
        // 54 is the full six-row size, so the whole bottom row becomes filler before the buttons
        // overwrite slots 45 and 49.
        for (int i = MAX; i < 54; i++) {
            inventory.setItem(i, Ui.filler());
        }
        inventory.setItem(BACK, Ui.button(Material.ARROW, m.get("gui.button.back"),
            m.list("gui.button.back-lore")));
        // With no claims, the collect-all button is not drawn and slot 49 keeps its filler.
        if (!list.isEmpty()) {
            inventory.setItem(ALL, Ui.button(Material.HOPPER, m.get("gui.button.collect-all"),
                m.list("gui.button.collect-all-lore",
                    Messages.text("count", Integer.toString(list.size())))));
        }
    }

    @Override
    public void click(int slot, ClickType click) {
        Messages m = ctx.messages();
        // Back is checked before `working`, so the player can leave while a delivery is still
        // pending.
        if (slot == BACK) {
            Ui.click(player, ctx.settings().sounds());
            BrowseMenu.open(ctx, player, 0, Sort.NEWEST, null);
            return;
        }
        if (working) {
            return;
        }
        if (slot == ALL) {
            working = true;
            // The callback moves to the player's thread before it clears `working`, sends messages
            // or reloads.
            ctx.claims.giveAll(player).whenComplete((res, err) -> ctx.scheduler.runForEntity(player, () -> {
                working = false;
                if (err != null || res == null) {
                    player.sendMessage(m.get("error.generic"));
                } else {
                    // Example: 3 delivered and 2 remaining picks "claim.partial"; 5 delivered and
                    // 0 remaining picks "claim.done".
                    player.sendMessage(m.get(res.remaining() > 0 ? "claim.partial" : "claim.done",
                        Messages.text("count", Integer.toString(res.delivered())),
                        Messages.text("remaining", Integer.toString(res.remaining()))));
                }
                // Reloads whatever the outcome, so delivered claims drop out of the grid.
                load(false);
            }, null));
            return;
        }
        // The `MAX` bound keeps bottom-row slots from indexing past `shown`.
        if (slot < MAX && shown[slot] != null) {
            Claim c = shown[slot];
            working = true;
            ctx.claims.give(player, c).whenComplete((ok, err) -> ctx.scheduler.runForEntity(player, () -> {
                working = false;
                // Delivery counts only when there is no error and the result is exactly TRUE; a
                // null result counts as no room.
                boolean delivered = err == null && Boolean.TRUE.equals(ok);
                player.sendMessage(m.get(delivered ? "claim.one" : "claim.no-room",
                    TagResolver.empty()));
                if (delivered) {
                    Ui.success(player, ctx.settings().sounds());
                } else {
                    Ui.error(player, ctx.settings().sounds());
                }
                load(false);
            }, null));
        }
    }

    @Override
    public void refresh() {
        // Skipped while a delivery is pending, because that delivery's callback reloads when it
        // finishes.
        if (!working) {
            load(false);
        }
    }
}
