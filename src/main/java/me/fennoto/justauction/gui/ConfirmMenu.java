/*
 * Three-row yes/no screen built around one listing, with the item in the center and confirm and
 * cancel buttons on either side. The constructor lays out every slot once. Confirm hands the
 * listing to `Purchases.buy`, which runs `back` on the player's thread once the result has been
 * reported. Cancel runs `back` at once.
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

/** Yes/no screen before buying a listing. */
@NullMarked
public final class ConfirmMenu extends Menu {

    /**
     * Middle row of a 27-slot inventory: 11 and 15 flank the item at 13.
     */
    private static final int CONFIRM = 11;
    private static final int ITEM = 13;
    private static final int CANCEL = 15;

    private final Listing listing;
    /**
     * Caller-supplied way back to the previous screen; it runs after a purchase or on cancel.
     */
    private final Runnable back;
    /**
     * Never cleared, so once confirm is pressed this instance ignores every later click, including
     * a second confirm.
     */
    private boolean busy;

    private ConfirmMenu(Context ctx, Player player, Listing listing, Runnable back) {
        super(ctx, player, 3, ctx.messages().get("gui.confirm.title"));
        this.listing = listing;
        this.back = back;

        Messages m = ctx.messages();
        // Item placeholders are built once and used for the confirm button's lore.
        TagResolver[] tags = Purchases.itemTags(ctx, listing);
        // Every slot is filled first, then the three working slots are overwritten.
        for (int i = 0; i < inventory.getSize(); i++) {
            inventory.setItem(i, Ui.filler());
        }
        inventory.setItem(ITEM, ListingItems.listing(ctx, listing, "gui.hint.confirm-item"));
        inventory.setItem(CONFIRM, Ui.button(Material.LIME_CONCRETE, m.get("gui.button.confirm"),
            m.list("gui.button.confirm-lore", tags)));
        inventory.setItem(CANCEL, Ui.button(Material.RED_CONCRETE, m.get("gui.button.cancel"),
            m.list("gui.button.cancel-lore")));
    }

    public static void open(Context ctx, Player player, Listing listing, Runnable back) {
        // Opens immediately because all content is drawn synchronously in the constructor.
        player.openInventory(new ConfirmMenu(ctx, player, listing, back).inventory);
    }

    @Override
    public void click(int slot, ClickType click) {
        if (busy) {
            return;
        }
        if (slot == CONFIRM) {
            busy = true;
            Ui.click(player, ctx.settings().sounds());
            Purchases.buy(ctx, player, listing, back);
        } else if (slot == CANCEL) {
            Ui.click(player, ctx.settings().sounds());
            back.run();
        }
    }
}
