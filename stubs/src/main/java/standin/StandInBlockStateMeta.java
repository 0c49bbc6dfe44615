// Stand-in for Paper's block-state item meta (no registry serves Paper): implements BlockStateMeta for shulker boxes.
package standin;

import java.util.Objects;

import org.bukkit.Material;
import org.bukkit.block.BlockState;
import org.bukkit.inventory.meta.BlockStateMeta;
import org.jspecify.annotations.Nullable;

/** Meta of a shulker box item: the plain meta plus an optional stored {@link StandInShulkerBox}. */
public class StandInBlockStateMeta extends StandInItemMeta implements BlockStateMeta {
    private final Material type;
    private @Nullable StandInShulkerBox state;

    /** An empty meta for a shulker box item of type {@code type}. */
    public StandInBlockStateMeta(Material type) {
        // Unlike Bukkit, whose block-state meta also serves chests, banners and other block entity
        // items, this stub accepts only shulker box types and throws for any other material.
        if (!isShulkerBox(type)) {
            throw new IllegalArgumentException("Not a shulker box: " + type);
        }
        this.type = type;
    }

    @Override
    protected void copySpecificFrom(StandInItemMeta source) {
        if (source instanceof StandInBlockStateMeta b && b.state != null) {
            state = b.state.copy(type);
        }
    }

    @Override
    public boolean isEmpty() {
        return super.isEmpty() && state == null;
    }

    @Override
    public boolean hasBlockState() {
        return state != null;
    }

    @Override
    public BlockState getBlockState() {
        return state != null ? state.copy(type) : new StandInShulkerBox(type);
    }

    @Override
    public void setBlockState(BlockState blockState) {
        Objects.requireNonNull(blockState, "blockState");
        if (!(blockState instanceof StandInShulkerBox box)) {
            throw new IllegalArgumentException("Invalid block state for " + type + ": " + blockState);
        }
        state = box.copy(type);
    }

    @Override
    public StandInBlockStateMeta clone() {
        StandInBlockStateMeta copy = (StandInBlockStateMeta) super.clone();
        copy.state = state == null ? null : state.copy(type);
        return copy;
    }

    @Override
    public boolean equals(Object o) {
        return super.equals(o) && Objects.equals(state, ((StandInBlockStateMeta) o).state);
    }

    @Override
    public int hashCode() {
        return Objects.hash(super.hashCode(), state);
    }

    @Override
    protected void appendSpecific(StringBuilder sb) {
        if (state != null) {
            sb.append("blockState=").append(state).append(", ");
        }
    }
}
