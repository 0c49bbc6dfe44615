package me.fennoto.justauction.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import me.fennoto.justauction.service.ItemNode;

import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.block.Container;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.BlockStateMeta;
import org.bukkit.inventory.meta.BundleMeta;
import org.bukkit.inventory.meta.EnchantmentStorageMeta;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * Item serialization and the search/index surface.
 *
 * <p>Items are stored in the whole-stack byte form of {@link ItemStack#serializeAsBytes()}.
 *
 * <p>Two derived projections: a lower-case search string (material + display name + enchant
 * names) for substring filtering, and the {@link ItemNode} tree for matching inside anything
 * holding items (container blocks such as shulker boxes, and bundles).
 */
public final class ItemCodec {

    private ItemCodec() {
    }

    public static byte[] encode(final ItemStack item) {
        return item.serializeAsBytes();
    }

    public static ItemStack decode(final byte[] data) {
        return ItemStack.deserializeBytes(data);
    }

    /**
     * Builds the lower-case search haystack for an item: material name, effective display
     * name and enchantment names, including stored enchantments.
     */
    public static String searchText(final ItemStack item) {
        // Material words are split on underscores, so a search for "diamond sword" matches
        // DIAMOND_SWORD.
        final StringBuilder sb = new StringBuilder(item.getType().name().toLowerCase(Locale.ROOT).replace('_', ' '));
        // The effective name is the custom name when one is set, otherwise the default one. It is
        // reduced to plain text so colour and style do not affect matching.
        sb.append(' ').append(PlainTextComponentSerializer.plainText().serialize(item.effectiveName()));
        for (final Enchantment e : item.getEnchantments().keySet()) {
            sb.append(' ').append(enchantName(e));
        }
        // Enchanted books carry their enchantments as stored enchants rather than applied ones, so
        // both maps are added.
        if (item.getItemMeta() instanceof EnchantmentStorageMeta stored) {
            for (final Enchantment e : stored.getStoredEnchants().keySet()) {
                sb.append(' ').append(enchantName(e));
            }
        }
        // The whole string is lower-cased again because display names keep their original case
        // when appended.
        return sb.toString().toLowerCase(Locale.ROOT);
    }

    /** A readable fallback label for an item material. */
    public static String prettyMaterial(final String material) {
        final StringBuilder sb = new StringBuilder();
        // Empty pieces from doubled, leading or trailing underscores are skipped, so "A__B"
        // becomes "A B".
        for (final String word : material.toLowerCase(Locale.ROOT).split("_")) {
            if (word.isEmpty()) {
                continue;
            }
            if (!sb.isEmpty()) {
                sb.append(' ');
            }
            sb.append(Character.toUpperCase(word.charAt(0))).append(word.substring(1));
        }
        return sb.toString();
    }

    private static String enchantName(final Enchantment e) {
        // Only the key's path is used and the namespace is dropped, so "minecraft:fire_aspect"
        // becomes "fire aspect".
        return e.getKey().getKey().replace('_', ' ');
    }

    /** Builds the nested {@link ItemNode} tree for an item: its material, and -- for a
     *  container item or a bundle -- its contents, each expanded recursively the same way. */
    public static ItemNode node(final ItemStack item) {
        final List<ItemNode> contents = new ArrayList<>();
        final ItemMeta meta = item.getItemMeta();

        // Container item (e.g. a filled shulker box): the stored items live on the block-state snapshot.
        if (meta instanceof BlockStateMeta blockMeta
                && blockMeta.hasBlockState()
                && blockMeta.getBlockState() instanceof Container container) {
            // The snapshot inventory holds the stored items; null and empty slots are skipped so
            // the tree lists only real items.
            for (final ItemStack inner : container.getSnapshotInventory().getContents()) {
                if (inner != null && !inner.isEmpty()) {
                    contents.add(node(inner));
                }
            }
        }

        // Bundle: the stored items live on the bundle meta.
        if (meta instanceof BundleMeta bundle) {
            for (final ItemStack inner : bundle.getItems()) {
                if (!inner.isEmpty()) {
                    // Each inner item is expanded again, so a bundle inside a shulker box still
                    // shows its own contents.
                    contents.add(node(inner));
                }
            }
        }

        // The node keeps the raw enum material name, unlike searchText, which lower-cases it.
        return new ItemNode(item.getType().name(), contents);
    }
}
