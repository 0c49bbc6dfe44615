// Stand-in for Paper's bundle meta (no registry serves Paper): implements BundleMeta.
package standin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.BundleMeta;
import org.jspecify.annotations.Nullable;

/** Meta of a bundle: the plain meta plus the carried stacks (held as private copies). */
public class StandInBundleMeta extends StandInItemMeta implements BundleMeta {
    private ArrayList<ItemStack> items = new ArrayList<>();

    public StandInBundleMeta() {
    }

    @Override
    protected void copySpecificFrom(StandInItemMeta source) {
        if (source instanceof StandInBundleMeta b) {
            items = deepCopy(b.items);
        }
    }

    private static ArrayList<ItemStack> deepCopy(List<ItemStack> list) {
        ArrayList<ItemStack> copy = new ArrayList<>(list.size());
        for (ItemStack item : list) {
            copy.add(item.clone());
        }
        return copy;
    }

    @Override
    public boolean isEmpty() {
        return super.isEmpty() && items.isEmpty();
    }

    @Override
    public boolean hasItems() {
        return !items.isEmpty();
    }

    @Override
    public List<ItemStack> getItems() {
        return Collections.unmodifiableList(deepCopy(items));
    }

    @Override
    public void setItems(@Nullable List<ItemStack> items) {
        this.items = new ArrayList<>();
        if (items != null) {
            for (ItemStack item : items) {
                addItem(item);
            }
        }
    }

    /** Adds a copy of {@code item}; empty stacks are ignored. */
    @Override
    public void addItem(ItemStack item) {
        // Here a null item throws NullPointerException and an empty stack is skipped, while
        // Paper's bundle meta rejects null or air with IllegalArgumentException.
        Objects.requireNonNull(item, "item");
        if (!item.isEmpty()) {
            items.add(item.clone());
        }
    }

    @Override
    public StandInBundleMeta clone() {
        StandInBundleMeta copy = (StandInBundleMeta) super.clone();
        copy.items = deepCopy(items);
        return copy;
    }

    @Override
    public boolean equals(Object o) {
        return super.equals(o) && items.equals(((StandInBundleMeta) o).items);
    }

    @Override
    public int hashCode() {
        return Objects.hash(super.hashCode(), items);
    }

    @Override
    protected void appendSpecific(StringBuilder sb) {
        if (!items.isEmpty()) {
            sb.append("items=").append(items).append(", ");
        }
    }
}
