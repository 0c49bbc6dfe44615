// Stand-in for Paper's item meta implementation (no registry serves Paper): the plain ItemMeta and the factory choosing the kind per material.
package standin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.MiniMessage;
import net.kyori.adventure.text.serializer.gson.GsonComponentSerializer;

import org.bukkit.Material;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.meta.ItemMeta;
import org.jspecify.annotations.Nullable;

/**
 * The plain item meta: display name, lore and enchantments. Subclasses add the kind-specific
 * data; {@link #forMaterial} picks the kind for an item type.
 */
public class StandInItemMeta implements ItemMeta {
    private @Nullable Component displayName;
    private @Nullable List<Component> lore;
    private LinkedHashMap<Enchantment, Integer> enchants = new LinkedHashMap<>();

    public StandInItemMeta() {
    }

    /** A fresh, empty meta of the kind {@code type} uses (null for air). */
    public static @Nullable StandInItemMeta forMaterial(Material type) {
        if (type.isAir()) {
            return null;
        }
        if (type == Material.ENCHANTED_BOOK) {
            return new StandInEnchantmentStorageMeta();
        }
        if (type == Material.BUNDLE) {
            return new StandInBundleMeta();
        }
        if (isShulkerBox(type)) {
            return new StandInBlockStateMeta(type);
        }
        // Every other material, potions and skulls included, gets the plain meta here, while Paper
        // gives those their own meta kinds.
        return new StandInItemMeta();
    }

    public static boolean isShulkerBox(Material type) {
        return type.name().endsWith("SHULKER_BOX");
    }

    /**
     * A copy of {@code meta} in the kind {@code type} uses: the common data is always kept, the
     * kind-specific data when both are the same kind. Null for air.
     */
    public static @Nullable StandInItemMeta convert(ItemMeta meta, Material type) {
        StandInItemMeta target = forMaterial(type);
        if (target == null) {
            return null;
        }
        if (!(meta instanceof StandInItemMeta source)) {
            throw new IllegalArgumentException("Not a stand-in item meta: " + meta.getClass().getName());
        }
        target.copyCommonFrom(source);
        target.copySpecificFrom(source);
        return target;
    }

    private void copyCommonFrom(StandInItemMeta source) {
        displayName = source.displayName;
        lore = source.lore == null ? null : new ArrayList<>(source.lore);
        enchants = new LinkedHashMap<>(source.enchants);
    }

    /** Copies the kind-specific data from {@code source} when it is of the same kind. */
    protected void copySpecificFrom(StandInItemMeta source) {
    }

    /** Whether this meta holds nothing at all (an item with it equals one without meta). */
    public boolean isEmpty() {
        return displayName == null && lore == null && enchants.isEmpty();
    }

    @Override
    public @Nullable Component displayName() {
        return displayName;
    }

    @Override
    public void displayName(@Nullable Component displayName) {
        this.displayName = displayName == null ? null : plain(displayName);
    }

    /**
     * The component as the item would hold it on a server: in its JSON form, so MiniMessage's
     * virtual components become ordinary ones and a stored item equals its deserialized copy.
     */
    private static Component plain(Component component) {
        GsonComponentSerializer gson = GsonComponentSerializer.gson();
        return gson.deserialize(gson.serialize(component));
    }

    @Override
    public boolean hasDisplayName() {
        return displayName != null;
    }

    @Override
    public @Nullable List<Component> lore() {
        return lore == null ? null : new ArrayList<>(lore);
    }

    @Override
    public void lore(@Nullable List<? extends Component> lore) {
        if (lore == null || lore.isEmpty()) {
            this.lore = null;
            return;
        }
        List<Component> copy = new ArrayList<>(lore.size());
        for (Component line : lore) {
            copy.add(plain(Objects.requireNonNull(line, "lore line")));
        }
        this.lore = copy;
    }

    @Override
    public boolean hasLore() {
        return lore != null;
    }

    @Override
    public Map<Enchantment, Integer> getEnchants() {
        return Collections.unmodifiableMap(new LinkedHashMap<>(enchants));
    }

    @Override
    public boolean addEnchant(Enchantment ench, int level, boolean ignoreLevelRestriction) {
        return putEnchant(enchants, ench, level, ignoreLevelRestriction);
    }

    /** Shared by applied and stored enchantments: checks the level range unless told not to. */
    static boolean putEnchant(Map<Enchantment, Integer> map, Enchantment ench, int level, boolean ignoreLevelRestriction) {
        Objects.requireNonNull(ench, "enchantment");
        if (!ignoreLevelRestriction && (level < ench.getStartLevel() || level > ench.getMaxLevel())) {
            return false;
        }
        Integer old = map.put(ench, level);
        return old == null || old != level;
    }

    @Override
    public StandInItemMeta clone() {
        try {
            StandInItemMeta copy = (StandInItemMeta) super.clone();
            copy.lore = lore == null ? null : new ArrayList<>(lore);
            copy.enchants = new LinkedHashMap<>(enchants);
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || o.getClass() != getClass()) {
            return false;
        }
        StandInItemMeta other = (StandInItemMeta) o;
        return Objects.equals(displayName, other.displayName) && Objects.equals(lore, other.lore)
                && enchants.equals(other.enchants);
    }

    @Override
    public int hashCode() {
        return Objects.hash(getClass(), displayName, lore, enchants);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(getClass().getSimpleName()).append('{');
        MiniMessage mm = MiniMessage.miniMessage();
        if (displayName != null) {
            sb.append("displayName=").append(mm.serialize(displayName)).append(", ");
        }
        if (lore != null) {
            sb.append("lore=").append(lore.stream().map(mm::serialize).toList()).append(", ");
        }
        if (!enchants.isEmpty()) {
            sb.append("enchants=").append(enchants).append(", ");
        }
        appendSpecific(sb);
        if (sb.charAt(sb.length() - 1) == ' ') {
            sb.setLength(sb.length() - 2);
        }
        return sb.append('}').toString();
    }

    /** Adds the kind-specific fields to {@link #toString()}, each followed by ", ". */
    protected void appendSpecific(StringBuilder sb) {
    }
}
