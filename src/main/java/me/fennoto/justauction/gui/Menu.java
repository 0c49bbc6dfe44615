package me.fennoto.justauction.gui;

import me.fennoto.justauction.Context;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.jspecify.annotations.NullMarked;

/** Base for plugin inventories. Subclasses lay out slots and handle clicks. */
@NullMarked
public abstract class Menu implements InventoryHolder {

    protected final Context ctx;
    protected final Player player;
    protected final Inventory inventory;

    /**
     * Rows times 9 gives the slot count, e.g. 6 rows is 54 slots; the menu registers itself as
     * holder so inventory events can be traced back to it.
     */
    protected Menu(Context ctx, Player player, int rows, Component title) {
        this.ctx = ctx;
        this.player = player;
        this.inventory = Bukkit.createInventory(this, rows * 9, title);
    }

    @Override
    public Inventory getInventory() {
        return inventory;
    }

    /** Handle a click on the given slot. */
    public abstract void click(int slot, ClickType click);

    /** Redraw any time-dependent content. Called on the owning player's thread. */
    public void refresh() {
    }

    /** Called when this menu stops being the player's open inventory. */
    public void closed() {
    }

    /**
     * Runs the sound action only when sounds are enabled in settings.
     */
    protected void sounds(Runnable r) {
        if (ctx.settings().sounds()) {
            r.run();
        }
    }
}
