/*
 * Answers PlaceholderAPI requests for the server-wide active listing count and a player's own
 * listing and claim counts. Each request returns at once with the last cached value, or "0" before
 * any fetch has finished. When that value is older than MAX_AGE_MS, the request also starts an
 * asynchronous store query, and its completion updates the cache for later requests. In-flight
 * flags stop a new refresh from starting while one is marked running. Unknown placeholders return
 * null.
 */
package me.fennoto.justauction.papi;

import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;
import me.fennoto.justauction.Context;
import me.fennoto.justauction.JustAuctionPlugin;
import me.fennoto.justauction.model.Sort;

import org.bukkit.OfflinePlayer;
import org.jspecify.annotations.Nullable;

/**
 * PlaceholderAPI integration. Exposes {@code %justauction_active_listings%},
 * {@code %justauction_my_listings%} and {@code %justauction_my_claims%}.
 * <p>
 * Counts are read from the store asynchronously and cached briefly, so a request never blocks.
 * The cached value may be up to {@link #MAX_AGE_MS} stale.
 */
public final class PapiExpansion extends PlaceholderExpansion {

    /** How stale a cached count may be before it is re-fetched. */
    private static final long MAX_AGE_MS = 15_000L;

    private final JustAuctionPlugin plugin;

    public PapiExpansion(JustAuctionPlugin plugin) {
        this.plugin = plugin;
    }

    @Override public String getIdentifier() { return "justauction"; }
    @Override public String getAuthor() { return "exampleauthor"; }
    @Override public String getVersion() { return plugin.getPluginMeta().getVersion(); }
    /**
     * Returning true keeps the expansion registered when PlaceholderAPI reloads its expansions.
     */
    @Override public boolean persist() { return true; }

    /**
     * Both counts come from one fetch; at is the time that fetch finished.
     */
    private record Cached(int mine, int claims, long at) {}

    private final Map<UUID, Cached> players = new ConcurrentHashMap<>();
    /**
     * The presence of a key marks a fetch in flight for that player; the Boolean value itself is
     * never read.
     */
    private final Map<UUID, Boolean> refreshing = new ConcurrentHashMap<>();

    /**
     * active and activeAt start at zero, so the first request always counts as stale: it starts a
     * fetch and returns "0".
     */
    private volatile int active;
    private volatile long activeAt;
    private volatile boolean activeRefreshing;

    @Override
    public @Nullable String onRequest(@Nullable OfflinePlayer player, String params) {
        Context ctx = plugin.context();
        // Before the plugin's context exists, every placeholder reads as "0".
        if (ctx == null) return "0";

        long now = System.currentTimeMillis();
        switch (params.toLowerCase(Locale.ROOT)) {
            case "active_listings" -> {
                if (now - activeAt > MAX_AGE_MS && !activeRefreshing) {
                    activeRefreshing = true;
                    // A one-item page is requested only for its total match count; the item itself
                    // is ignored.
                    ctx.service.store().browse(null, null, Sort.NEWEST, now, 0, 1)
                            .whenComplete((page, t) -> {
                                if (t == null) {
                                    active = page.total();
                                    activeAt = System.currentTimeMillis();
                                } else {
                                    plugin.getLogger().log(Level.FINE, "PlaceholderAPI listing count failed", t);
                                }
                                // The flag is cleared after both success and failure, so the next
                                // stale request retries.
                                activeRefreshing = false;
                            });
                }
                return Integer.toString(active);
            }
            case "my_listings", "my_claims" -> {
                if (player == null) return "0";
                UUID id = player.getUniqueId();
                Cached c = players.get(id);
                // putIfAbsent returns null only to the caller that inserted the key, so that
                // caller alone starts the fetch.
                if ((c == null || now - c.at > MAX_AGE_MS) && refreshing.putIfAbsent(id, true) == null) {
                    ctx.service.store().activeOf(id)
                            .thenCombine(ctx.service.store().claimCount(id),
                                    (listings, claims) -> new Cached(listings.size(), claims, System.currentTimeMillis()))
                            .whenComplete((fresh, t) -> {
                                // On failure the old entry stays, and removing the flag lets the
                                // next stale request try again.
                                if (t == null) players.put(id, fresh);
                                refreshing.remove(id);
                            });
                }
                // c was read before the refresh started, so fresh counts show only on a later
                // request.
                if (c == null) return "0";
                // The switch already lower-cased params; equalsIgnoreCase then chooses between the
                // two counts.
                return Integer.toString(params.equalsIgnoreCase("my_listings") ? c.mine : c.claims);
            }
            // Returning null tells PlaceholderAPI the placeholder is not recognised.
            default -> { return null; }
        }
    }
}
