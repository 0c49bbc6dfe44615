// Stand-in for Paper's enchanted-book meta (no registry serves Paper): implements EnchantmentStorageMeta.
package standin;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.meta.EnchantmentStorageMeta;

/** Meta of an enchanted book: the plain meta plus stored enchantments. */
public class StandInEnchantmentStorageMeta extends StandInItemMeta implements EnchantmentStorageMeta {
    private LinkedHashMap<Enchantment, Integer> stored = new LinkedHashMap<>();

    public StandInEnchantmentStorageMeta() {
    }

    @Override
    protected void copySpecificFrom(StandInItemMeta source) {
        if (source instanceof StandInEnchantmentStorageMeta s) {
            stored = new LinkedHashMap<>(s.stored);
        }
    }

    @Override
    public boolean isEmpty() {
        return super.isEmpty() && stored.isEmpty();
    }

    @Override
    public Map<Enchantment, Integer> getStoredEnchants() {
        return Collections.unmodifiableMap(new LinkedHashMap<>(stored));
    }

    @Override
    public boolean addStoredEnchant(Enchantment ench, int level, boolean ignoreLevelRestriction) {
        return putEnchant(stored, ench, level, ignoreLevelRestriction);
    }

    @Override
    public StandInEnchantmentStorageMeta clone() {
        StandInEnchantmentStorageMeta copy = (StandInEnchantmentStorageMeta) super.clone();
        copy.stored = new LinkedHashMap<>(stored);
        return copy;
    }

    @Override
    public boolean equals(Object o) {
        return super.equals(o) && stored.equals(((StandInEnchantmentStorageMeta) o).stored);
    }

    @Override
    public int hashCode() {
        return Objects.hash(super.hashCode(), stored);
    }

    @Override
    protected void appendSpecific(StringBuilder sb) {
        if (!stored.isEmpty()) {
            sb.append("stored=").append(stored).append(", ");
        }
    }
}
