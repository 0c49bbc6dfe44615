// Stand-in for PlaceholderAPI's me.clip.placeholderapi.expansion.PlaceholderExpansion (no registry serves PlaceholderAPI): a provider of %identifier_...% placeholders.
package me.clip.placeholderapi.expansion;

import me.clip.placeholderapi.PlaceholderAPI;

import org.bukkit.OfflinePlayer;
import org.jspecify.annotations.Nullable;

/** Answers the placeholders {@code %<identifier>_<params>%}. */
public abstract class PlaceholderExpansion {

    public abstract String getIdentifier();

    public abstract String getAuthor();

    public abstract String getVersion();

    /** Whether the expansion stays registered across PlaceholderAPI reloads. */
    public boolean persist() {
        return false;
    }

    /** The value for {@code params}, or null when the expansion does not know the placeholder. */
    public @Nullable String onRequest(@Nullable OfflinePlayer player, String params) {
        // Always null here; PlaceholderAPI's default passes online players to
        // onPlaceholderRequest.
        return null;
    }

    /** Registers the expansion; false when its identifier is already registered. */
    public boolean register() {
        return PlaceholderAPI.registerExpansion(this);
    }

    public boolean unregister() {
        return PlaceholderAPI.unregisterExpansion(this);
    }

    public boolean isRegistered() {
        return PlaceholderAPI.isRegistered(getIdentifier());
    }
}
