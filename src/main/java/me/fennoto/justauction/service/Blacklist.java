package me.fennoto.justauction.service;

import java.util.Locale;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Decides whether an item may be listed, by material name, optionally searching the item's
 * contents as well. Works on {@link ItemNode}, so it does not depend on Bukkit.
 */
public final class Blacklist {

    /**
     * The deepest nesting that will be searched. Whatever holds contents beyond it is refused
     * rather than waved through (see {@link #find}).
     */
    private static final int MAX_DEPTH = 8;

    /**
     * Held in normalized form, so lookups must normalize the name first, as find does.
     */
    private final Set<String> materials;
    private final boolean checkContents;

    public Blacklist(Set<String> materials, boolean checkContents) {
        this.materials = materials.stream()
                .map(Blacklist::normalize)
                .collect(Collectors.toUnmodifiableSet());
        this.checkContents = checkContents;
    }

    /**
     * @return the first blocked material found anywhere in the tree, or empty
     */
    public Optional<String> findBlocked(ItemNode item) {
        return find(item, 0);
    }

    private Optional<String> find(ItemNode node, int depth) {
        // The node itself is checked before its contents, so a blocked container is reported by
        // its own material.
        String material = normalize(node.material());
        if (materials.contains(material)) return Optional.of(material);
        if (!checkContents) return Optional.empty();

        // Past the ceiling there is an unexamined layer, so a node that holds something there is
        // refused rather than waved through. Empty nodes at this depth are still allowed.
        if (depth >= MAX_DEPTH && !node.contents().isEmpty()) {
            // This marker is returned as if it were a blocked material name, so callers report it
            // the same way as a real one.
            return Optional.of("NESTING_TOO_DEEP");
        }
        // Depth first, and it stops at the first hit; the order of the contents decides which
        // material is reported.
        for (ItemNode child : node.contents()) {
            Optional<String> hit = find(child, depth + 1);
            if (hit.isPresent()) return hit;
        }
        return Optional.empty();
    }

    /** Accept both {@code IRON_PICKAXE} and {@code minecraft:iron_pickaxe}. */
    public static String normalize(String material) {
        // Example: " minecraft:iron_pickaxe " becomes IRON_PICKAXE. Only the minecraft namespace
        // is removed.
        String m = material.strip().toUpperCase(Locale.ROOT);
        if (m.startsWith("MINECRAFT:")) m = m.substring("MINECRAFT:".length());
        return m;
    }
}
