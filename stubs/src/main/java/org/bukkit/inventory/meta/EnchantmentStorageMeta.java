// Stand-in for Paper's org.bukkit.inventory.meta.EnchantmentStorageMeta (no registry serves Paper): an enchanted book's stored enchantments.
package org.bukkit.inventory.meta;

import java.util.Map;

import org.bukkit.enchantments.Enchantment;

/** Meta of an enchanted book: enchantments stored for use in an anvil. */
public interface EnchantmentStorageMeta extends ItemMeta {

    /** The stored enchantments and their levels (a copy; empty when none). */
    Map<Enchantment, Integer> getStoredEnchants();

    /** Stores an enchantment; returns whether the meta changed. */
    boolean addStoredEnchant(Enchantment ench, int level, boolean ignoreLevelRestriction);

    @Override
    EnchantmentStorageMeta clone();
}
