/*
 * Builds an immutable settings record from a loaded YAML configuration, reading each option with a
 * default and clamping or resetting values that fall outside allowed ranges, with a logged warning
 * for the resets. The static load method parses everything once; prices go through the private
 * price helper, while listing and auction options are gathered into a ServiceConfig and chat
 * announcement flags into the nested Broadcast record. Afterwards, blacklist and dbConfig turn the
 * stored flat fields into the objects the storage and listing code uses.
 */
package me.fennoto.justauction.config;

import java.math.BigDecimal;
import java.nio.file.Path;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.logging.Logger;

import me.fennoto.justauction.economy.Money;
import me.fennoto.justauction.service.Blacklist;
import me.fennoto.justauction.service.ServiceConfig;
import me.fennoto.justauction.storage.DbConfig;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;

/**
 * Plain-value snapshot of config.yml. Everything here is parsed and validated
 * once on (re)load, so the rest of the plugin never touches YAML; out-of-range
 * values are clamped or replaced by defaults.
 */
public record Settings(String locale, boolean updateCheck, List<String> aliases, ServiceConfig service,
                       int claimRetentionDays, int defaultMaxListings, Set<String> blacklistMaterials,
                       boolean blacklistContents, long clickCooldownMs, int refreshTicks, boolean sounds,
                       String storageType, String sqliteFile, int sqlitePool,
                       String dbHost, int dbPort, String dbName, String dbUser, String dbPassword, int dbPool,
                       String dbSslMode, Broadcast broadcast, boolean metrics, String economyBackend) {

    /** Chat announcements of market activity. */
    public record Broadcast(boolean listed, boolean sold, boolean auctionStarted, boolean auctionBid,
                            boolean auctionWon, long minPrice) {
        /**
         * Only the five event flags count here; minPrice alone never enables broadcasting.
         */
        public boolean any() {
            return listed || sold || auctionStarted || auctionBid || auctionWon;
        }
    }

    public static Settings load(FileConfiguration c, Logger log) {
        long minPrice = price(c, "listing.min-price", "1.00", log);
        long maxPrice = price(c, "listing.max-price", "1000000000.00", log);
        // Both bounds are reset together so the pair stays ordered; for example min 50.00 with max
        // 10.00 discards both configured values.
        if (maxPrice < minPrice) {
            log.warning("listing.max-price is lower than listing.min-price; using the defaults");
            minPrice = 100L;
            maxPrice = 100000000000L;
        }
        // BigDecimal.valueOf goes through the double's shortest text, so 5.0 stays 5.0 instead of
        // a long binary expansion; the range check is inclusive, so 0 and 100 are accepted and 150
        // becomes 5.
        BigDecimal fee = BigDecimal.valueOf(c.getDouble("listing.sales-fee-percent", 5.0));
        if (fee.signum() < 0 || fee.compareTo(BigDecimal.valueOf(100)) > 0) {
            log.warning("listing.sales-fee-percent must be 0-100; using 5");
            fee = BigDecimal.valueOf(5);
        }
        // Zero or negative hours become 1, so a listing can never expire immediately.
        long durationHours = Math.max(1, c.getLong("listing.duration-hours", 48));

        BigDecimal increment = BigDecimal.valueOf(c.getDouble("auction.min-increment-percent", 5.0));
        if (increment.signum() < 0 || increment.compareTo(BigDecimal.valueOf(1000)) > 0) {
            log.warning("auction.min-increment-percent must be 0-1000; using 5");
            increment = BigDecimal.valueOf(5);
        }

        // Hours and seconds become milliseconds here: the default 48 listing hours give
        // 172,800,000 ms and the 120 anti-snipe seconds give 120,000 ms.
        ServiceConfig service = new ServiceConfig(
                durationHours * 3_600_000L,
                fee,
                Math.max(0, price(c, "listing.listing-fee", "0", log)),
                minPrice,
                maxPrice,
                Math.max(1, c.getLong("auction.duration-hours", 24)) * 3_600_000L,
                increment,
                Math.max(0, c.getLong("auction.anti-snipe-seconds", 120)) * 1000L,
                c.getBoolean("auction.enabled", true));

        // Every announcement is off unless enabled in config, and the price threshold is floored
        // at zero.
        Broadcast broadcast = new Broadcast(
                c.getBoolean("broadcast.listed", false),
                c.getBoolean("broadcast.sold", false),
                c.getBoolean("broadcast.auction-started", false),
                c.getBoolean("broadcast.auction-bid", false),
                c.getBoolean("broadcast.auction-won", false),
                Math.max(0, price(c, "broadcast.min-price", "0", log)));

        // The whole mariadb section may be absent, in which case each connection field below takes
        // its literal default rather than failing.
        ConfigurationSection mariadb = c.getConfigurationSection("storage.mariadb");
        // Storage type is lower-cased so "SQLite" or "MariaDB" match later; blacklist materials
        // are normalized first, so Set.copyOf also merges entries that differ only before
        // normalization; refresh ticks never go below 20.
        return new Settings(
                c.getString("locale", "en"),
                c.getBoolean("update-check", true),
                c.getStringList("command.aliases"),
                service,
                Math.max(0, c.getInt("listing.claim-retention-days", 7)),
                Math.max(1, c.getInt("listing.default-max-listings", 5)),
                Set.copyOf(c.getStringList("listing.blacklist.materials").stream()
                        .map(Blacklist::normalize).toList()),
                c.getBoolean("listing.blacklist.check-container-contents", true),
                Math.max(0, c.getLong("gui.click-cooldown-ms", 250)),
                Math.max(20, c.getInt("gui.refresh-ticks", 100)),
                c.getBoolean("gui.sounds", true),
                c.getString("storage.type", "sqlite").toLowerCase(Locale.ROOT),
                c.getString("storage.sqlite.file", "justauction.db"),
                Math.max(1, c.getInt("storage.sqlite.pool-size", 3)),
                mariadb == null ? "localhost" : mariadb.getString("host", "localhost"),
                mariadb == null ? 3306 : mariadb.getInt("port", 3306),
                mariadb == null ? "justauction" : mariadb.getString("database", "justauction"),
                mariadb == null ? "justauction" : mariadb.getString("user", "justauction"),
                mariadb == null ? "" : mariadb.getString("password", ""),
                Math.max(1, mariadb == null ? 6 : mariadb.getInt("pool-size", 6)),
                mariadb == null ? "" : mariadb.getString("ssl-mode", "").trim(),
                broadcast,
                c.getBoolean("metrics", true),
                c.getString("economy.backend", "auto").toLowerCase(Locale.ROOT).strip());
    }

    /** The item blacklist built from the {@code listing.blacklist} options. */
    public Blacklist blacklist() {
        // A new Blacklist is built on each call from the stored set and flag.
        return new Blacklist(blacklistMaterials, blacklistContents);
    }

    /** Converts the flat storage options into a {@link DbConfig}. */
    public DbConfig dbConfig(Path dataFolder) {
        // "mysql" is accepted as another name for the MariaDB dialect; any other value, including
        // a typo, selects SQLite.
        if (storageType.equals("mariadb") || storageType.equals("mysql")) {
            return new DbConfig(DbConfig.Dialect.MARIADB, null, dbHost, dbPort, dbName,
                    dbUser, dbPassword, dbPool, dbSslMode);
        }
        // The file name is resolved against the data folder, so a relative name lands inside it
        // while an absolute path is used as given.
        return DbConfig.sqlite(dataFolder.resolve(sqliteFile), sqlitePool);
    }

    /** Reads a price from config; bad values warn and fall back to {@code fallback}. */
    private static long price(FileConfiguration c, String path, String fallback, Logger log) {
        // When the key is missing, the fallback string is returned and parsed by Money.parse like
        // user text.
        Object raw = c.get(path, fallback);
        try {
            if (raw instanceof Number n) {
                BigDecimal value = new BigDecimal(n.toString()); // exact text, not the double's expansion
                // Only numeric YAML values are sign-checked here; quoted text relies on
                // Money.parse for its own rules.
                if (value.signum() < 0) {
                    throw new NumberFormatException("negative");
                }
                return Money.fromDecimal(value);
            }
            return Money.parse(String.valueOf(raw));
        } catch (NumberFormatException | ArithmeticException e) {
            log.warning(path + " is not a valid amount ('" + raw + "'); using " + fallback);
            // The fallback itself is parsed outside the try, so an invalid fallback would throw
            // instead of warning.
            return Money.parse(fallback);
        }
    }
}
