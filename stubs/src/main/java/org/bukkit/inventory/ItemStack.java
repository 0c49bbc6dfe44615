// Stand-in for Paper's org.bukkit.inventory.ItemStack (no registry serves Paper): a stack of one material with optional meta, serializable to bytes.
package org.bukkit.inventory;

import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.function.Consumer;
import java.util.function.UnaryOperator;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.event.HoverEvent;
import net.kyori.adventure.text.event.HoverEventSource;

import org.bukkit.Material;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.meta.ItemMeta;
import org.jspecify.annotations.Nullable;

import standin.ItemBytes;
import standin.StandInItemMeta;

/**
 * A stack of items: a material, an amount and optional meta. The meta is held as a private copy
 * and an empty meta counts as no meta, so equality does not depend on how an item was built.
 */
public class ItemStack implements HoverEventSource<HoverEvent.ShowItem>, Cloneable {
    private Material type;
    private int amount;
    private @Nullable StandInItemMeta meta;

    public ItemStack(Material type) {
        this(type, 1);
    }

    public ItemStack(Material type, int amount) {
        this.type = Objects.requireNonNull(type, "type");
        this.amount = amount;
    }

    /** An empty stack (air, amount 0). */
    public static ItemStack empty() {
        return new ItemStack(Material.AIR, 0);
    }

    public Material getType() {
        return type;
    }

    /** Changes the material; the meta is converted to the kind the new material uses. */
    public void setType(Material type) {
        this.type = Objects.requireNonNull(type, "type");
        if (meta != null) {
            meta = normalize(StandInItemMeta.convert(meta, type));
        }
    }

    public int getAmount() {
        return amount;
    }

    public void setAmount(int amount) {
        this.amount = amount;
    }

    /** Whether this is air or has no items. */
    public boolean isEmpty() {
        return type.isAir() || amount <= 0;
    }

    public int getMaxStackSize() {
        return type.getMaxStackSize();
    }

    /** A copy of the meta (a fresh one of the right kind when none is set); null for air. */
    public @Nullable ItemMeta getItemMeta() {
        return meta != null ? meta.clone() : StandInItemMeta.forMaterial(type);
    }

    /** Stores a copy of {@code itemMeta} (converted to this material's kind); null removes the meta. */
    public boolean setItemMeta(@Nullable ItemMeta itemMeta) {
        if (itemMeta == null) {
            meta = null;
            return true;
        }
        if (type.isAir()) {
            return false;
        }
        meta = normalize(StandInItemMeta.convert(itemMeta, type));
        return true;
    }

    private static @Nullable StandInItemMeta normalize(@Nullable StandInItemMeta m) {
        return m == null || m.isEmpty() ? null : m;
    }

    /** Edits a copy of the meta and stores it back; false for air. */
    public boolean editMeta(Consumer<? super ItemMeta> consumer) {
        ItemMeta m = getItemMeta();
        if (m == null) {
            return false;
        }
        consumer.accept(m);
        return setItemMeta(m);
    }

    /** Whether the stack carries any meta data. */
    public boolean hasItemMeta() {
        return meta != null;
    }

    /** The custom display name if one is set, otherwise the material's readable name. */
    public Component effectiveName() {
        if (meta != null && meta.hasDisplayName()) {
            return Objects.requireNonNull(meta.displayName());
        }
        // Paper builds a translatable, styled name here, while this stub title-cases the enum
        // name: DIAMOND_SWORD gives "Diamond Sword".
        return Component.text(prettyName(type));
    }

    private static String prettyName(Material type) {
        StringBuilder sb = new StringBuilder();
        for (String word : type.name().toLowerCase(Locale.ROOT).split("_")) {
            if (word.isEmpty()) {
                continue;
            }
            if (!sb.isEmpty()) {
                sb.append(' ');
            }
            sb.append(Character.toUpperCase(word.charAt(0))).append(word, 1, word.length());
        }
        return sb.toString();
    }

    /** A copy of the lore, or null when there is none. */
    public @Nullable List<Component> lore() {
        return meta == null ? null : meta.lore();
    }

    /** Sets the lore; null or an empty list removes it. */
    public void lore(@Nullable List<? extends Component> lore) {
        editMeta(m -> m.lore(lore));
    }

    /** The applied enchantments (a copy; empty when none). */
    public Map<Enchantment, Integer> getEnchantments() {
        return meta == null ? Collections.emptyMap() : meta.getEnchants();
    }

    /** Applies an enchantment at any level. */
    public void addUnsafeEnchantment(Enchantment ench, int level) {
        editMeta(m -> m.addEnchant(ench, level, true));
    }

    /** The whole stack (type, amount, meta and nested contents) as bytes; see {@link #deserializeBytes}. */
    public byte[] serializeAsBytes() {
        return ItemBytes.write(this);
    }

    /** Reads a stack written by {@link #serializeAsBytes()}; a corrupt array throws IllegalArgumentException. */
    public static ItemStack deserializeBytes(byte[] bytes) {
        return ItemBytes.read(bytes);
    }

    /** Same type and meta, ignoring the amount. */
    public boolean isSimilar(@Nullable ItemStack other) {
        if (other == null) {
            return false;
        }
        if (other == this) {
            return true;
        }
        return type == other.type && Objects.equals(meta, other.meta);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ItemStack other && amount == other.amount && isSimilar(other);
    }

    @Override
    public int hashCode() {
        return Objects.hash(type, amount, meta);
    }

    /** A deep copy. */
    @Override
    public ItemStack clone() {
        try {
            ItemStack copy = (ItemStack) super.clone();
            copy.meta = meta == null ? null : meta.clone();
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    @Override
    public String toString() {
        return "ItemStack{" + type.name() + " x " + amount + (meta == null ? "" : ", " + meta) + '}';
    }

    @Override
    public HoverEvent<HoverEvent.ShowItem> asHoverEvent(UnaryOperator<HoverEvent.ShowItem> op) {
        // Only the type and amount go into the hover item. Paper also carries the item's data, so
        // the custom names and lore it shows are lost here.
        return HoverEvent.showItem(op.apply(HoverEvent.ShowItem.showItem(type.getKey(), Math.max(1, amount))));
    }
}
