// Stand-in for Paper's shulker box block state (no registry serves Paper): implements ShulkerBox as a 27-slot snapshot.
package standin;

import java.util.Arrays;

import net.kyori.adventure.text.Component;

import org.bukkit.Material;
import org.bukkit.block.ShulkerBox;
import org.bukkit.inventory.Inventory;

/** A shulker box snapshot, as carried by a shulker box item: its type and its 27 slots. */
public class StandInShulkerBox implements ShulkerBox {
    public static final int SIZE = 27;

    private final Material type;
    private final StandInInventory inventory;

    /** An empty shulker box of type {@code type}. */
    public StandInShulkerBox(Material type) {
        this.type = type;
        this.inventory = new StandInInventory(this, SIZE, Component.text("Shulker Box"));
    }

    /** A deep copy of this snapshot with the given type. */
    public StandInShulkerBox copy(Material newType) {
        StandInShulkerBox copy = new StandInShulkerBox(newType);
        copy.inventory.setContents(inventory.getContents());
        return copy;
    }

    @Override
    public Material getType() {
        return type;
    }

    @Override
    public Inventory getInventory() {
        return inventory;
    }

    @Override
    public Inventory getSnapshotInventory() {
        return inventory;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof StandInShulkerBox other && type == other.type
                && Arrays.equals(inventory.getContents(), other.inventory.getContents());
    }

    @Override
    public int hashCode() {
        return 31 * type.hashCode() + Arrays.hashCode(inventory.getContents());
    }

    @Override
    public String toString() {
        return "ShulkerBox{" + type + ", " + Arrays.toString(inventory.getContents()) + '}';
    }
}
