// Stand-in for Paper's org.bukkit.NamespacedKey (no registry serves Paper): a "namespace:key" identifier.
package org.bukkit;

import java.util.Locale;
import java.util.Objects;

import net.kyori.adventure.key.Key;

/** A namespaced identifier such as {@code minecraft:diamond_sword}; also an adventure {@link Key}. */
public final class NamespacedKey implements Key {
    public static final String MINECRAFT = "minecraft";

    private final String namespace;
    private final String key;

    public NamespacedKey(String namespace, String key) {
        Objects.requireNonNull(namespace, "namespace");
        Objects.requireNonNull(key, "key");
        if (namespace.isEmpty() || !namespace.matches("[a-z0-9._-]+")) {
            throw new IllegalArgumentException("Invalid namespace: " + namespace);
        }
        if (key.isEmpty() || !key.matches("[a-z0-9/._-]+")) {
            throw new IllegalArgumentException("Invalid key: " + key);
        }
        this.namespace = namespace;
        this.key = key;
    }

    /** A key in the {@code minecraft} namespace. */
    public static NamespacedKey minecraft(String key) {
        return new NamespacedKey(MINECRAFT, key);
    }

    /** Parses "ns:key" or a bare "key" (minecraft namespace); null when the text is not a valid key. */
    public static NamespacedKey fromString(String text) {
        // This stub lowercases first, so "Minecraft:Stone" parses. Paper's fromString returns null
        // for upper case and throws on empty input.
        String s = text.toLowerCase(Locale.ROOT);
        int colon = s.indexOf(':');
        try {
            return colon < 0 ? minecraft(s) : new NamespacedKey(colon == 0 ? MINECRAFT : s.substring(0, colon),
                    s.substring(colon + 1));
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    public String getNamespace() {
        return namespace;
    }

    public String getKey() {
        return key;
    }

    @Override
    public String namespace() {
        return namespace;
    }

    @Override
    public String value() {
        return key;
    }

    @Override
    public String asString() {
        return namespace + ':' + key;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof NamespacedKey other && namespace.equals(other.namespace) && key.equals(other.key);
    }

    @Override
    public int hashCode() {
        return 31 * namespace.hashCode() + key.hashCode();
    }

    @Override
    public String toString() {
        return asString();
    }
}
