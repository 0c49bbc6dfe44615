package me.fennoto.justauction.util;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import me.fennoto.justauction.config.Settings;
import me.fennoto.justauction.libs.bstats.bukkit.Metrics;
import me.fennoto.justauction.libs.bstats.charts.SimplePie;

import org.bukkit.plugin.java.JavaPlugin;

/**
 * Optional bStats metrics, started only when enabled in the settings; this class wires the
 * charts and leaves the rest to the library.
 */
public final class Stats {

    private Stats() {
    }

    /**
     * Starts bStats when enabled and an id is present in {@code build.properties}.
     *
     * @param economyName the active economy's chart label
     * @return {@code true} when metrics were started
     */
    public static boolean start(final JavaPlugin plugin, final Settings settings, final String economyName) {
        if (!settings.metrics()) {
            return false;
        }
        // A missing, unreadable or non-numeric id resolves to 0, which turns metrics off without
        // throwing.
        final int id = pluginId(plugin);
        if (id <= 0) {
            return false;
        }

        final Metrics metrics = new Metrics(plugin, id);
        // The charts use suppliers, so each value is read when bStats collects data and not only
        // at startup.
        metrics.addCustomChart(new SimplePie("storage", settings::storageType));
        metrics.addCustomChart(new SimplePie("locale", settings::locale));
        metrics.addCustomChart(new SimplePie("economy_plugin", () -> economyName));
        metrics.addCustomChart(new SimplePie("auctions_enabled", () -> settings.service().auctionsEnabled() ? "yes" : "no"));
        metrics.addCustomChart(new SimplePie("broadcasts_enabled", () -> settings.broadcast().any() ? "yes" : "no"));
        return true;
    }

    private static int pluginId(final JavaPlugin plugin) {
        final Properties props = new Properties();
        try (InputStream in = plugin.getResource("build.properties")) {
            if (in == null) {
                return 0;
            }
            props.load(in);
            // A missing key falls back to "0". Surrounding whitespace is stripped before parsing,
            // so "  1234 " still parses.
            return Integer.parseInt(props.getProperty("bstats-id", "0").strip());
        } catch (final IOException | NumberFormatException e) {
            return 0;
        }
    }
}
