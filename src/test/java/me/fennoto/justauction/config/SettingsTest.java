/*
 * Loads Settings from YAML strings to check how bad values are handled: out-of-range numbers end
 * as a fixed bound or a fallback, and unparsable, missing or oddly written values fall back or are
 * normalised.
 */
package me.fennoto.justauction.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.math.BigDecimal;
import java.nio.file.Path;
import java.util.logging.Logger;

import me.fennoto.justauction.storage.DbConfig;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;

class SettingsTest {

    private static final Logger LOG = Logger.getLogger("SettingsTest");

    private static Settings load(String yaml) throws Exception {
        YamlConfiguration c = new YamlConfiguration();
        c.loadFromString(yaml);
        return Settings.load(c, LOG);
    }

    @Test
    void outOfRangeValuesAreClampedOrReplaced() throws Exception {
        Settings s = load("""
                listing: {min-price: 50, max-price: 10, sales-fee-percent: 150, duration-hours: 0,
                  listing-fee: -3, default-max-listings: 0, claim-retention-days: -1}
                auction: {min-increment-percent: -1, anti-snipe-seconds: -5}
                gui: {refresh-ticks: 5, click-cooldown-ms: -1}
                """);
        // min-price 50 lies above max-price 10, so both are replaced, by 100 and 100_000_000_000;
        // 100 is also what an unparsable min-price gives in the next test.
        assertEquals(100L, s.service().minPrice());
        assertEquals(100_000_000_000L, s.service().maxPrice());
        assertEquals(new BigDecimal("5"), s.service().feePercent());
        // A duration of 0 hours becomes 3_600_000 ms, one hour, while the fee of 150% and the
        // increment of -1% both end as 5.
        assertEquals(3_600_000L, s.service().durationMs());
        assertEquals(0L, s.service().listingFee());
        assertEquals(new BigDecimal("5"), s.service().minIncrementPercent());
        assertEquals(0L, s.service().snipeWindowMs());
        assertEquals(1, s.defaultMaxListings());
        assertEquals(0, s.claimRetentionDays());
        assertEquals(20, s.refreshTicks());
        assertEquals(0L, s.clickCooldownMs());
    }

    @Test
    void missingOrBrokenValuesFallBackToDefaults() throws Exception {
        Settings s = load("""
                listing: {min-price: "cheap", max-price: "2.5k"}
                broadcast: {min-price: 0.1}
                storage: {type: MySQL}
                economy: {backend: " Vault2 "}
                """);
        assertEquals(100L, s.service().minPrice());
        // Prices are read as money strings like Money.parse takes: 2.5k is 250_000 hundredths and
        // 0.1 is 10.
        assertEquals(250_000L, s.service().maxPrice());
        assertEquals(10L, s.broadcast().minPrice());
        assertEquals("en", s.locale());
        assertEquals("vault2", s.economyBackend());
        DbConfig db = s.dbConfig(Path.of("data"));
        // Storage type MySQL maps to the MariaDB dialect with localhost:3306 and no SQLite file,
        // and the unknown type sqlit falls back to SQLite.
        assertEquals(DbConfig.Dialect.MARIADB, db.dialect());
        assertEquals("localhost", db.host());
        assertEquals(3306, db.port());
        assertNull(db.sqliteFile());
        assertEquals(DbConfig.Dialect.SQLITE, load("storage: {type: sqlit}").dbConfig(Path.of("data")).dialect());
    }
}
