// Stand-in for Paper's org.bukkit.Material (no registry serves Paper): a small set of item types with their stack sizes.
package org.bukkit;

import java.util.Locale;

import org.jspecify.annotations.Nullable;

/**
 * The item types the stand-in server knows. Only a selection of the game's materials; each knows
 * its maximum stack size (64 unless given).
 */
public enum Material implements Keyed {
    AIR,
    CAVE_AIR,
    VOID_AIR,

    // blocks
    STONE,
    GRANITE,
    DIRT,
    GRASS_BLOCK,
    COBBLESTONE,
    SAND,
    GRAVEL,
    GLASS,
    OBSIDIAN,
    BEDROCK,
    OAK_LOG,
    OAK_PLANKS,
    SPRUCE_LOG,
    BIRCH_LOG,
    TNT,
    SPAWNER,
    BEACON,
    DIAMOND_BLOCK,
    EMERALD_BLOCK,
    GOLD_BLOCK,
    IRON_BLOCK,
    NETHERITE_BLOCK,
    COMMAND_BLOCK,
    BARRIER,
    CHEST,
    TRAPPED_CHEST,
    BARREL,
    ENDER_CHEST,
    HOPPER,
    FURNACE,
    CRAFTING_TABLE,
    GRAY_STAINED_GLASS_PANE,
    BLACK_STAINED_GLASS_PANE,
    WHITE_STAINED_GLASS_PANE,
    LIME_CONCRETE,
    RED_CONCRETE,
    WHITE_WOOL,
    SHULKER_BOX(1),
    WHITE_SHULKER_BOX(1),
    ORANGE_SHULKER_BOX(1),
    MAGENTA_SHULKER_BOX(1),
    LIGHT_BLUE_SHULKER_BOX(1),
    YELLOW_SHULKER_BOX(1),
    LIME_SHULKER_BOX(1),
    PINK_SHULKER_BOX(1),
    GRAY_SHULKER_BOX(1),
    LIGHT_GRAY_SHULKER_BOX(1),
    CYAN_SHULKER_BOX(1),
    PURPLE_SHULKER_BOX(1),
    BLUE_SHULKER_BOX(1),
    BROWN_SHULKER_BOX(1),
    GREEN_SHULKER_BOX(1),
    RED_SHULKER_BOX(1),
    BLACK_SHULKER_BOX(1),

    // resources
    COAL,
    CHARCOAL,
    DIAMOND,
    EMERALD,
    GOLD_INGOT,
    GOLD_NUGGET,
    IRON_INGOT,
    IRON_NUGGET,
    NETHERITE_INGOT,
    NETHERITE_SCRAP,
    REDSTONE,
    LAPIS_LAZULI,
    QUARTZ,
    STICK,
    STRING,
    FEATHER,
    LEATHER,
    BONE,
    GUNPOWDER,
    BLAZE_ROD,
    NETHER_STAR,
    SLIME_BALL,
    EXPERIENCE_BOTTLE,
    PAPER,
    BOOK,

    // food
    APPLE,
    BREAD,
    CARROT,
    COOKED_BEEF,
    GOLDEN_CARROT,
    GOLDEN_APPLE,
    ENCHANTED_GOLDEN_APPLE,
    CAKE(1),
    MUSHROOM_STEW(1),
    HONEY_BOTTLE(16),

    // stack to 16
    ENDER_PEARL(16),
    ENDER_EYE(16),
    SNOWBALL(16),
    EGG(16),
    BUCKET(16),
    OAK_SIGN(16),
    WHITE_BANNER(16),
    ARMOR_STAND(16),
    WRITTEN_BOOK(16),

    // single items
    ARROW,
    SPECTRAL_ARROW,
    COMPASS,
    CLOCK,
    NAME_TAG,
    PLAYER_HEAD,
    FIREWORK_ROCKET,
    WATER_BUCKET(1),
    LAVA_BUCKET(1),
    MILK_BUCKET(1),
    POTION(1),
    SPLASH_POTION(1),
    ENCHANTED_BOOK(1),
    WRITABLE_BOOK(1),
    BUNDLE(1),
    SADDLE(1),
    TOTEM_OF_UNDYING(1),
    ELYTRA(1),
    MUSIC_DISC_13(1),

    // tools and weapons
    WOODEN_SWORD(1),
    STONE_SWORD(1),
    IRON_SWORD(1),
    GOLDEN_SWORD(1),
    DIAMOND_SWORD(1),
    NETHERITE_SWORD(1),
    WOODEN_PICKAXE(1),
    STONE_PICKAXE(1),
    IRON_PICKAXE(1),
    GOLDEN_PICKAXE(1),
    DIAMOND_PICKAXE(1),
    NETHERITE_PICKAXE(1),
    IRON_AXE(1),
    DIAMOND_AXE(1),
    NETHERITE_AXE(1),
    IRON_SHOVEL(1),
    DIAMOND_SHOVEL(1),
    NETHERITE_SHOVEL(1),
    DIAMOND_HOE(1),
    NETHERITE_HOE(1),
    BOW(1),
    CROSSBOW(1),
    TRIDENT(1),
    MACE(1),
    SHIELD(1),
    FISHING_ROD(1),
    SHEARS(1),
    FLINT_AND_STEEL(1),

    // armour
    LEATHER_HELMET(1),
    LEATHER_CHESTPLATE(1),
    LEATHER_LEGGINGS(1),
    LEATHER_BOOTS(1),
    IRON_HELMET(1),
    IRON_CHESTPLATE(1),
    IRON_LEGGINGS(1),
    IRON_BOOTS(1),
    DIAMOND_HELMET(1),
    DIAMOND_CHESTPLATE(1),
    DIAMOND_LEGGINGS(1),
    DIAMOND_BOOTS(1),
    NETHERITE_HELMET(1),
    NETHERITE_CHESTPLATE(1),
    NETHERITE_LEGGINGS(1),
    NETHERITE_BOOTS(1),
    TURTLE_HELMET(1);

    private final int maxStackSize;
    private NamespacedKey key;

    Material() {
        this(64);
    }

    Material(int maxStackSize) {
        this.maxStackSize = maxStackSize;
    }

    public int getMaxStackSize() {
        return maxStackSize;
    }

    public boolean isAir() {
        return this == AIR || this == CAVE_AIR || this == VOID_AIR;
    }

    @Override
    public NamespacedKey getKey() {
        NamespacedKey k = key;
        if (k == null) {
            k = NamespacedKey.minecraft(name().toLowerCase(Locale.ROOT));
            key = k;
        }
        return k;
    }

    /** The constant with exactly this name, or null. */
    public static @Nullable Material getMaterial(String name) {
        try {
            return valueOf(name);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /**
     * Looks a material up leniently: case-insensitive, with or without the {@code minecraft:}
     * prefix, whitespace read as underscores. Null when unknown.
     */
    public static @Nullable Material matchMaterial(String name) {
        // Paper's matchMaterial does not trim the text and removes the minecraft: prefix only when
        // it is written in lower case; this stub trims first and accepts the prefix in any case.
        String s = name.strip();
        if (s.regionMatches(true, 0, "minecraft:", 0, "minecraft:".length())) {
            s = s.substring("minecraft:".length());
        }
        // Paper then also removes every non-word character, so "stone!" finds STONE there; this
        // stub keeps such characters and returns null for that text.
        s = s.toUpperCase(Locale.ROOT).replaceAll("\\s+", "_");
        return s.isEmpty() ? null : getMaterial(s);
    }
}
