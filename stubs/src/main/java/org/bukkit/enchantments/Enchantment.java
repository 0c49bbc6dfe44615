// Stand-in for Paper's org.bukkit.enchantments.Enchantment (no registry serves Paper): a few enchantments, looked up by key.
package org.bukkit.enchantments;

import java.util.LinkedHashMap;
import java.util.Map;

import org.bukkit.Keyed;
import org.bukkit.NamespacedKey;
import org.jspecify.annotations.Nullable;

/** An enchantment type; a fixed registry of common ones. */
public final class Enchantment implements Keyed {
    private static final Map<NamespacedKey, Enchantment> BY_KEY = new LinkedHashMap<>();

    public static final Enchantment PROTECTION = register("protection", 4);
    public static final Enchantment FIRE_PROTECTION = register("fire_protection", 4);
    public static final Enchantment FEATHER_FALLING = register("feather_falling", 4);
    public static final Enchantment THORNS = register("thorns", 3);
    public static final Enchantment RESPIRATION = register("respiration", 3);
    public static final Enchantment SHARPNESS = register("sharpness", 5);
    public static final Enchantment KNOCKBACK = register("knockback", 2);
    public static final Enchantment FIRE_ASPECT = register("fire_aspect", 2);
    public static final Enchantment LOOTING = register("looting", 3);
    public static final Enchantment EFFICIENCY = register("efficiency", 5);
    public static final Enchantment SILK_TOUCH = register("silk_touch", 1);
    public static final Enchantment UNBREAKING = register("unbreaking", 3);
    public static final Enchantment FORTUNE = register("fortune", 3);
    public static final Enchantment POWER = register("power", 5);
    public static final Enchantment INFINITY = register("infinity", 1);
    public static final Enchantment MENDING = register("mending", 1);

    private final NamespacedKey key;
    private final int maxLevel;

    private Enchantment(NamespacedKey key, int maxLevel) {
        this.key = key;
        this.maxLevel = maxLevel;
    }

    private static Enchantment register(String name, int maxLevel) {
        Enchantment e = new Enchantment(NamespacedKey.minecraft(name), maxLevel);
        BY_KEY.put(e.key, e);
        return e;
    }

    @Override
    public NamespacedKey getKey() {
        return key;
    }

    public int getStartLevel() {
        return 1;
    }

    public int getMaxLevel() {
        return maxLevel;
    }

    /** The enchantment with this key, or null when unknown. */
    public static @Nullable Enchantment getByKey(@Nullable NamespacedKey key) {
        // Only the sixteen keys registered above resolve in this stub; any other vanilla key, such
        // as minecraft:smite, gives null, while Paper's registry holds every vanilla enchantment.
        return key == null ? null : BY_KEY.get(key);
    }

    public static Enchantment[] values() {
        // Gives just these sixteen, unlike Paper, whose values() covers every registered
        // enchantment.
        return BY_KEY.values().toArray(new Enchantment[0]);
    }

    @Override
    public String toString() {
        return "Enchantment[" + key + "]";
    }
}
