// Stand-in for PlaceholderAPI's me.clip.placeholderapi.PlaceholderAPI (no registry serves PlaceholderAPI): fills %identifier_params% placeholders.
package me.clip.placeholderapi;

import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;

import org.bukkit.OfflinePlayer;
import org.jspecify.annotations.Nullable;

/** The registry of expansions and placeholder replacement. */
public final class PlaceholderAPI {

    /** %identifier_params%: the identifier runs to the first underscore. */
    private static final Pattern PLACEHOLDER = Pattern.compile("%([^%_\\s]+)_([^%]*)%");

    private static final Map<String, PlaceholderExpansion> EXPANSIONS = new ConcurrentHashMap<>();

    private PlaceholderAPI() {
    }

    /**
     * Replaces each placeholder whose identifier is registered with the expansion's answer. Unknown
     * identifiers, and placeholders the expansion answers with null, stay as typed.
     */
    public static String setPlaceholders(@Nullable OfflinePlayer player, String text) {
        Matcher m = PLACEHOLDER.matcher(text);
        StringBuilder out = new StringBuilder();
        while (m.find()) {
            PlaceholderExpansion expansion = EXPANSIONS.get(m.group(1).toLowerCase(Locale.ROOT));
            String value = expansion == null ? null : expansion.onRequest(player, m.group(2));
            m.appendReplacement(out, Matcher.quoteReplacement(value == null ? m.group() : value));
        }
        m.appendTail(out);
        return out.toString();
    }

    /** Registers an expansion; false when its identifier is taken. */
    public static boolean registerExpansion(PlaceholderExpansion expansion) {
        return EXPANSIONS.putIfAbsent(expansion.getIdentifier().toLowerCase(Locale.ROOT), expansion) == null;
    }

    public static boolean unregisterExpansion(PlaceholderExpansion expansion) {
        return EXPANSIONS.remove(expansion.getIdentifier().toLowerCase(Locale.ROOT), expansion);
    }

    public static boolean isRegistered(String identifier) {
        return EXPANSIONS.containsKey(identifier.toLowerCase(Locale.ROOT));
    }

    public static Set<String> getRegisteredIdentifiers() {
        return Set.copyOf(EXPANSIONS.keySet());
    }

    /** Forgets every expansion (the stand-in server does this when it stops). */
    public static void unregisterAll() {
        EXPANSIONS.clear();
    }
}
