// Stand-in for Paper's org.bukkit.inventory.meta.ItemMeta (no registry serves Paper): display name, lore and enchantments of an item.
package org.bukkit.inventory.meta;

import java.util.List;
import java.util.Map;

import net.kyori.adventure.text.Component;

import org.bukkit.enchantments.Enchantment;
import org.jspecify.annotations.Nullable;

/** The extra data of an item stack. Instances from {@code ItemStack.getItemMeta()} are copies. */
public interface ItemMeta extends Cloneable {

    /** The custom display name, or null. */
    @Nullable Component displayName();

    /** Sets the custom display name; null removes it. */
    void displayName(@Nullable Component displayName);

    boolean hasDisplayName();

    /** A copy of the lore lines, or null when there is no lore. */
    @Nullable List<Component> lore();

    /** Sets the lore; null or an empty list removes it. */
    void lore(@Nullable List<? extends Component> lore);

    boolean hasLore();

    /** The applied enchantments and their levels (a copy; empty when none). */
    Map<Enchantment, Integer> getEnchants();

    /**
     * Applies an enchantment.
     *
     * @param ignoreLevelRestriction whether levels outside the enchantment's range are allowed
     * @return whether the meta changed
     */
    boolean addEnchant(Enchantment ench, int level, boolean ignoreLevelRestriction);

    ItemMeta clone();
}
