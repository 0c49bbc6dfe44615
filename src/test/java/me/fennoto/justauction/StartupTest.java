/*
 * Checks the plugin's life cycle in a harness: the files written and lines logged on start, the
 * shutdown, disabling itself without an economy or a reachable database, upgrading an older config
 * with a backup, running on a local MariaDB, and starting bStats only when the build carries an id
 * and metrics is on.
 */
package me.fennoto.justauction;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.List;

import org.bukkit.entity.Player;
import org.bukkit.inventory.InventoryView;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Start-up, shutdown, their failure branches, the config update, MariaDB and metrics. */
class StartupTest {

    @TempDir
    Path dir;

    @Test
    void startsServesAndStops() throws Exception {
        // Not try-with-resources, because the checks after close need the player and the menu
        // captured inside.
        Harness h = Harness.start(dir);
        Player alice;
        InventoryView menu;
        try {
            for (String f : List.of("config.yml", "messages_en.yml", "messages_cs.yml")) {
                assertTrue(Files.isRegularFile(h.data.resolve(f)), f);
            }
            h.await("Loaded 3 library jar(s)");
            h.await("JustAuction v");
            h.await("SQLite (schema v");
            assertTrue(h.queryLong("SELECT MAX(version) FROM ja_schema") > 0);
            h.act("join Alice", "cmd Alice ah");
            h.awaitView("Alice", "Auction House");
            alice = h.player("Alice");
            menu = alice.getOpenInventory();
        } finally {
            // Closing must log the goodbye and replace the menu Alice had open.
            h.close();
        }
        h.await("JustAuction disabled. Goodbye!");
        assertNotSame(menu, alice.getOpenInventory());
        // SQLite removes the WAL file when the last connection closes
        assertFalse(Files.exists(h.data.resolve("justauction.db-wal")));
    }

    @Test
    void disablesItselfWithoutEconomyOrDatabase() throws Exception {
        // Launched with false, the server logs that no Vault economy exists; the plugin disables
        // itself and its ja command is gone.
        try (Harness h = Harness.launch(dir.resolve("a"), false)) {
            h.await("No Vault economy provider found");
            h.await(() -> !h.plugin().isEnabled(), "the plugin disabled");
            h.act("join Alice", "cmd Alice ja");
            h.await("Alice", "Unknown or incomplete command: ja");
        }
        // Nothing listens on port 1 of localhost, so the database can't open and the plugin
        // disables itself.
        try (Harness h = Harness.launch(dir.resolve("b"), true, "storage.type", "mariadb",
                "storage.mariadb.host", "127.0.0.1", "storage.mariadb.port", 1)) {
            h.await("Cannot open the database");
            h.await(() -> !h.plugin().isEnabled(), "the plugin disabled");
        }
    }

    @Test
    void olderConfigGainsNewKeysAndBackup() throws Exception {
        // the harness writes the bundled config with these keys removed: a config from before versions
        try (Harness h = Harness.start(dir, "config-version", null, "auction", null, "listing.listing-fee", 7)) {
            String config = Files.readString(h.data.resolve("config.yml"));
            // The upgrade writes config-version 1 and restores the removed anti-snipe-seconds
            // while keeping the listing-fee of 7; the file as it was is saved to
            // config.yml.bak-v0.
            assertTrue(config.contains("config-version: 1") && config.contains("anti-snipe-seconds"), config);
            assertTrue(config.contains("listing-fee: 7"), config);
            String backup = Files.readString(h.data.resolve("config.yml.bak-v0"));
            assertFalse(backup.contains("anti-snipe-seconds") || backup.contains("config-version"), backup);
        }
    }

    @Test
    void runsOnMariaDb() throws Exception {
        // Needs a MariaDB on port 3306 with user root and an empty password; the database is
        // dropped and recreated so each run starts empty, and dropped again in finally.
        String url = "jdbc:mariadb://127.0.0.1:3306/";
        String db = "ja_startup_test";
        try (Connection c = DriverManager.getConnection(url, "root", "")) {
            c.createStatement().execute("DROP DATABASE IF EXISTS " + db);
            c.createStatement().execute("CREATE DATABASE " + db);
        }
        try (Harness h = Harness.start(dir, "storage.type", "mariadb", "storage.mariadb.host", "127.0.0.1",
                "storage.mariadb.database", db, "storage.mariadb.user", "root")) {
            h.await("MariaDB (schema v");
            h.act("join Alice", "give Alice DIAMOND 1", "cmd Alice ja sell 150");
            h.await("Alice", "Listed 1x Diamond for $150.00");
            // Reads the count over a separate connection, showing the listing was stored in
            // MariaDB.
            try (Connection c = DriverManager.getConnection(url + db, "root", "");
                 ResultSet rs = c.createStatement().executeQuery("SELECT COUNT(*) FROM ja_listings")) {
                assertTrue(rs.next());
                assertEquals(1, rs.getInt(1));
            }
        } finally {
            try (Connection c = DriverManager.getConnection(url, "root", "")) {
                c.createStatement().execute("DROP DATABASE IF EXISTS " + db);
            }
        }
    }

    @Test
    void buildWithoutBstatsIdStartsNoMetrics() throws Exception {
        // FINE logging makes the bStats debug line visible; the property is cleared in finally so
        // other tests keep the default level.
        System.setProperty("standin.log.level", "FINE");
        try (Harness h = Harness.start(dir, "metrics", true)) {
            h.await("FINE] [JustAuction] bStats not started");
            // Without an id in build.properties, metrics set to true still creates no bStats
            // folder.
            assertFalse(Files.exists(dir.resolve("plugins/bStats")));
        } finally {
            System.clearProperty("standin.log.level");
        }
    }

    @Test
    void buildWithBstatsIdStartsMetrics() throws Exception {
        // a copy of the build's resources whose build.properties carries an id
        Path classes = dir.resolve("classes");
        Files.createDirectories(classes);
        // Copies only the regular files at the top of target/classes; build.properties is then
        // overwritten with an id.
        try (var files = Files.list(Path.of("target/classes"))) {
            for (Path f : files.filter(Files::isRegularFile).toList()) {
                Files.copy(f, classes.resolve(f.getFileName()));
            }
        }
        Files.writeString(classes.resolve("build.properties"), "bstats-id=4242\n");
        // With the id and metrics on, bStats writes its config under plugins/bStats; with metrics
        // off that folder is never created.
        try (Harness h = Harness.launch(dir.resolve("on"), classes, true, "metrics", true)) {
            h.await("SQLite (schema v"); // the banner, printed last
            String config = Files.readString(dir.resolve("on/plugins/bStats/config.yml"));
            assertTrue(config.startsWith("# bStats") && config.contains("enabled: true")
                    && config.contains("serverUuid: "), config);
        }
        try (Harness h = Harness.launch(dir.resolve("off"), classes, true, "metrics", false)) {
            h.await("SQLite (schema v"); // the banner, printed last
            assertFalse(Files.exists(dir.resolve("off/plugins/bStats")));
        }
    }
}
