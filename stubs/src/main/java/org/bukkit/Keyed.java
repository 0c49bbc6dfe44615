// Stand-in for Paper's org.bukkit.Keyed (no registry serves Paper): something identified by a namespaced key.
package org.bukkit;

import net.kyori.adventure.key.Key;

/** An object identified by a {@link NamespacedKey}. */
public interface Keyed extends net.kyori.adventure.key.Keyed {

    NamespacedKey getKey();

    @Override
    default Key key() {
        return getKey();
    }
}
