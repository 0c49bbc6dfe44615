// Stand-in for Paper's org.bukkit.inventory.meta.BundleMeta (no registry serves Paper): the items inside a bundle.
package org.bukkit.inventory.meta;

import java.util.List;

import org.bukkit.inventory.ItemStack;
import org.jspecify.annotations.Nullable;

/** Meta of a bundle: the stacks it carries. */
public interface BundleMeta extends ItemMeta {

    boolean hasItems();

    /** Copies of the carried stacks (an unmodifiable list; empty when none). */
    List<ItemStack> getItems();

    /** Replaces the carried stacks with copies of {@code items}; null clears them. */
    void setItems(@Nullable List<ItemStack> items);

    /** Adds a copy of {@code item}. */
    void addItem(ItemStack item);

    @Override
    BundleMeta clone();
}
