/*
 * Builds menu items with a given display name and lore, and plays three fixed UI sounds on a
 * player, but only when the caller's sounds flag is true.
 */
package me.fennoto.justauction.util;

import java.util.List;

import net.kyori.adventure.key.Key;
import net.kyori.adventure.sound.Sound;
import net.kyori.adventure.text.Component;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/** Menu items and the short UI sounds. */
public final class Ui {

    /**
     * Each sound is built once, when the class loads, from a Minecraft sound key at the MASTER
     * source with volume and pitch 1.
     */
    private static final Sound CLICK = sound("ui.button.click");
    private static final Sound SUCCESS = sound("entity.experience_orb.pickup");
    private static final Sound ERROR = sound("block.note_block.bass");

    private Ui() {
    }

    /** A blank pane for unused menu slots. */
    public static ItemStack filler() {
        // The empty component gives the pane a blank name, so unused slots show no title.
        return button(Material.GRAY_STAINED_GLASS_PANE, Component.empty(), List.of());
    }

    /** An item showing {@code name} and {@code lore}. */
    public static ItemStack button(final Material material, final Component name, final List<Component> lore) {
        final ItemStack item = new ItemStack(material);
        // editMeta runs the lambda on the item's meta and stores the result, so the name and lore
        // set here replace any defaults.
        item.editMeta(meta -> {
            meta.displayName(name);
            meta.lore(lore);
        });
        return item;
    }

    public static void click(final Player player, final boolean sounds) {
        play(player, sounds, CLICK);
    }

    public static void success(final Player player, final boolean sounds) {
        play(player, sounds, SUCCESS);
    }

    public static void error(final Player player, final boolean sounds) {
        play(player, sounds, ERROR);
    }

    private static void play(final Player player, final boolean sounds, final Sound sound) {
        // The flag alone decides: with false, click, success and error all stay silent.
        if (sounds) {
            player.playSound(sound);
        }
    }

    private static Sound sound(final String key) {
        return Sound.sound(Key.key(key), Sound.Source.MASTER, 1f, 1f);
    }
}
