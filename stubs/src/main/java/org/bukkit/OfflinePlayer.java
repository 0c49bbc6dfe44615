// Stand-in for Paper's org.bukkit.OfflinePlayer (no registry serves Paper): a player known by id, online or not.
package org.bukkit;

import java.util.UUID;

import org.jspecify.annotations.Nullable;

/** A player by id; the name is known only for players who have joined this server. */
public interface OfflinePlayer {

    /** The player's name, or null when the server never saw this player. */
    @Nullable String getName();

    UUID getUniqueId();

    /** Whether the player is online now. */
    boolean isOnline();
}
