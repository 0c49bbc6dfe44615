// Stand-in for Paper's item byte serialization (no registry serves Paper): the versioned binary form behind ItemStack.serializeAsBytes/deserializeBytes.
package standin;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.gson.GsonComponentSerializer;

import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.block.BlockState;
import org.bukkit.block.ShulkerBox;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.BlockStateMeta;
import org.bukkit.inventory.meta.BundleMeta;
import org.bukkit.inventory.meta.EnchantmentStorageMeta;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * The byte form of an item stack. Layout (big-endian, {@link DataOutputStream}):
 * <pre>
 * int magic 'JAIS', byte version (1), item
 * item   = str material, int amount, bool hasMeta, [meta]
 * meta   = byte kind (0 plain, 1 enchanted book, 2 bundle, 3 shulker box),
 *          bool hasName, [str json name], int loreLines (-1: none), str json line...,
 *          enchants, then by kind: 1 enchants (stored) / 2 int n, item... /
 *          3 bool hasState, [str stateType, int slots, (bool present, [item])...]
 * enchants = int n, (str key, int level)...
 * str    = int byteLength, UTF-8 bytes
 * </pre>
 * Components are stored as JSON through {@link GsonComponentSerializer#gson()}.
 */
public final class ItemBytes {
    private static final int MAGIC = 0x4A414953; // "JAIS"
    private static final int VERSION = 1;
    private static final int MAX_DEPTH = 64;

    private static final int KIND_PLAIN = 0;
    private static final int KIND_STORAGE = 1;
    private static final int KIND_BUNDLE = 2;
    private static final int KIND_BLOCK_STATE = 3;

    private ItemBytes() {
    }

    /** Serializes a non-empty stack. */
    public static byte[] write(ItemStack item) {
        if (item.isEmpty()) {
            throw new IllegalArgumentException("Cannot serialize an empty ItemStack");
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (DataOutputStream out = new DataOutputStream(bytes)) {
            // This is a format of its own, a magic number and version followed by a few fields.
            // Paper writes items as NBT tagged with a data version, so bytes from one cannot be
            // read by the other.
            out.writeInt(MAGIC);
            out.writeByte(VERSION);
            writeItem(out, item);
        } catch (IOException e) {
            throw new UncheckedIOException(e); // cannot happen in memory
        }
        return bytes.toByteArray();
    }

    /** Reads a stack written by {@link #write}; anything malformed throws IllegalArgumentException. */
    public static ItemStack read(byte[] data) {
        if (data == null) {
            throw new IllegalArgumentException("No item data");
        }
        try (DataInputStream in = new DataInputStream(new ByteArrayInputStream(data))) {
            if (in.readInt() != MAGIC) {
                throw corrupt("not serialized item data");
            }
            int version = in.readUnsignedByte();
            // Only version 1 is accepted, and anything else is rejected. Paper instead upgrades
            // item data written by older game versions through the game's data converter.
            if (version != VERSION) {
                throw corrupt("unsupported version " + version);
            }
            ItemStack item = readItem(in, 0);
            if (in.available() > 0) {
                throw corrupt("trailing bytes");
            }
            return item;
        } catch (IllegalArgumentException e) {
            throw e;
        } catch (IOException | RuntimeException e) {
            // truncated data (EOFException), broken component JSON and the like
            throw new IllegalArgumentException("Corrupt item data: " + e, e);
        }
    }

    // -- writing --

    private static void writeItem(DataOutputStream out, ItemStack item) throws IOException {
        writeString(out, item.getType().name());
        out.writeInt(item.getAmount());
        ItemMeta meta = item.hasItemMeta() ? item.getItemMeta() : null;
        out.writeBoolean(meta != null);
        if (meta == null) {
            return;
        }
        // Only the display name, lore, enchantments, stored enchantments, bundle contents and
        // shulker box contents are written. Every other piece of item data is lost on a round
        // trip, while Paper serializes the whole item.
        int kind = meta instanceof EnchantmentStorageMeta ? KIND_STORAGE
                : meta instanceof BundleMeta ? KIND_BUNDLE
                : meta instanceof BlockStateMeta ? KIND_BLOCK_STATE
                : KIND_PLAIN;
        out.writeByte(kind);
        Component name = meta.displayName();
        out.writeBoolean(name != null);
        if (name != null) {
            writeComponent(out, name);
        }
        List<Component> lore = meta.lore();
        out.writeInt(lore == null ? -1 : lore.size());
        if (lore != null) {
            for (Component line : lore) {
                writeComponent(out, line);
            }
        }
        writeEnchants(out, meta.getEnchants());
        switch (kind) {
            case KIND_STORAGE -> writeEnchants(out, ((EnchantmentStorageMeta) meta).getStoredEnchants());
            case KIND_BUNDLE -> {
                List<ItemStack> items = ((BundleMeta) meta).getItems();
                out.writeInt(items.size());
                for (ItemStack inner : items) {
                    writeItem(out, inner);
                }
            }
            case KIND_BLOCK_STATE -> {
                BlockStateMeta bsm = (BlockStateMeta) meta;
                out.writeBoolean(bsm.hasBlockState());
                if (bsm.hasBlockState()) {
                    ShulkerBox box = (ShulkerBox) bsm.getBlockState();
                    writeString(out, box.getType().name());
                    ItemStack[] contents = box.getSnapshotInventory().getContents();
                    out.writeInt(contents.length);
                    for (ItemStack inner : contents) {
                        boolean present = inner != null && !inner.isEmpty();
                        out.writeBoolean(present);
                        if (present) {
                            writeItem(out, inner);
                        }
                    }
                }
            }
            default -> {
            }
        }
    }

    private static void writeEnchants(DataOutputStream out, Map<Enchantment, Integer> enchants) throws IOException {
        out.writeInt(enchants.size());
        for (Map.Entry<Enchantment, Integer> e : enchants.entrySet()) {
            writeString(out, e.getKey().getKey().toString());
            out.writeInt(e.getValue());
        }
    }

    private static void writeComponent(DataOutputStream out, Component component) throws IOException {
        writeString(out, GsonComponentSerializer.gson().serialize(component));
    }

    private static void writeString(DataOutputStream out, String s) throws IOException {
        byte[] utf8 = s.getBytes(StandardCharsets.UTF_8);
        out.writeInt(utf8.length);
        out.write(utf8);
    }

    // -- reading --

    private static ItemStack readItem(DataInputStream in, int depth) throws IOException {
        if (depth > MAX_DEPTH) {
            throw corrupt("nesting deeper than " + MAX_DEPTH);
        }
        String typeName = readString(in);
        Material type = Material.getMaterial(typeName);
        if (type == null) {
            throw corrupt("unknown material " + typeName);
        }
        ItemStack item = new ItemStack(type, in.readInt());
        if (!in.readBoolean()) {
            return item;
        }
        int kind = in.readUnsignedByte();
        ItemMeta meta = item.getItemMeta();
        int expected = meta instanceof EnchantmentStorageMeta ? KIND_STORAGE
                : meta instanceof BundleMeta ? KIND_BUNDLE
                : meta instanceof BlockStateMeta ? KIND_BLOCK_STATE
                : meta != null ? KIND_PLAIN : -1;
        if (kind != expected) {
            throw corrupt("meta kind " + kind + " does not fit " + type);
        }
        if (in.readBoolean()) {
            meta.displayName(readComponent(in));
        }
        int loreLines = in.readInt();
        if (loreLines < -1 || loreLines > in.available()) {
            throw corrupt("bad lore size " + loreLines);
        }
        if (loreLines >= 0) {
            Component[] lore = new Component[loreLines];
            for (int i = 0; i < loreLines; i++) {
                lore[i] = readComponent(in);
            }
            meta.lore(List.of(lore));
        }
        readEnchants(in, meta, false);
        switch (kind) {
            case KIND_STORAGE -> readEnchants(in, meta, true);
            case KIND_BUNDLE -> {
                int n = readCount(in);
                BundleMeta bundle = (BundleMeta) meta;
                for (int i = 0; i < n; i++) {
                    bundle.addItem(readItem(in, depth + 1));
                }
            }
            case KIND_BLOCK_STATE -> {
                if (in.readBoolean()) {
                    BlockStateMeta bsm = (BlockStateMeta) meta;
                    String stateName = readString(in);
                    BlockState state = bsm.getBlockState();
                    if (!state.getType().name().equals(stateName)) {
                        throw corrupt("block state " + stateName + " on " + type);
                    }
                    Inventory inv = ((ShulkerBox) state).getSnapshotInventory();
                    int slots = readCount(in);
                    if (slots != inv.getSize()) {
                        throw corrupt(slots + " container slots, expected " + inv.getSize());
                    }
                    for (int s = 0; s < slots; s++) {
                        if (in.readBoolean()) {
                            inv.setItem(s, readItem(in, depth + 1));
                        }
                    }
                    bsm.setBlockState(state);
                }
            }
            default -> {
            }
        }
        item.setItemMeta(meta);
        return item;
    }

    private static void readEnchants(DataInputStream in, ItemMeta meta, boolean stored) throws IOException {
        int n = readCount(in);
        for (int i = 0; i < n; i++) {
            String keyText = readString(in);
            NamespacedKey key = NamespacedKey.fromString(keyText);
            Enchantment ench = Enchantment.getByKey(key);
            if (ench == null) {
                throw corrupt("unknown enchantment " + keyText);
            }
            int level = in.readInt();
            if (stored) {
                ((EnchantmentStorageMeta) meta).addStoredEnchant(ench, level, true);
            } else {
                meta.addEnchant(ench, level, true);
            }
        }
    }

    private static Component readComponent(DataInputStream in) throws IOException {
        return GsonComponentSerializer.gson().deserialize(readString(in));
    }

    private static int readCount(DataInputStream in) throws IOException {
        int n = in.readInt();
        if (n < 0 || n > in.available()) {
            throw corrupt("bad count " + n);
        }
        return n;
    }

    private static String readString(DataInputStream in) throws IOException {
        int length = readCount(in);
        return new String(in.readNBytes(length), StandardCharsets.UTF_8);
    }

    private static IllegalArgumentException corrupt(String why) {
        return new IllegalArgumentException("Corrupt item data: " + why);
    }
}
