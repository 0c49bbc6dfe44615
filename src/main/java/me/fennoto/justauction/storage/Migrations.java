/*
 * Brings the schema up to date by applying numbered batches of SQL in order. migrate works on one
 * pooled connection: it creates ja_schema if absent, then reads the highest recorded version. For
 * each later version, it runs that batch and records the version number inside one transaction, so
 * a version either commits along with its record or rolls back. Dialect placeholders are swapped
 * just before each statement runs. Version 2 adds auction columns with defaults, so rows from
 * version 1 read as fixed-price listings with no bids.
 */
package me.fennoto.justauction.storage;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;

/**
 * Versioned schema. Applied versions are recorded in {@code ja_schema}.
 *
 * <p>The placeholders {@code {ID}} and {@code {BLOB}} are replaced with the dialect's
 * auto-increment key and blob types before a statement runs.
 */
public final class Migrations {

    /**
     * No instances; only static entry points.
     */
    private Migrations() { }

    /** Version N's statements, in order. {@link #migrate} walks this table. */
    private static final List<List<String>> VERSIONS = List.of(
        // 1 — listings, and their claims and history.
        List.of(
            """
            CREATE TABLE ja_listings (
              id {ID},
              seller VARCHAR(36) NOT NULL,
              seller_name VARCHAR(32) NOT NULL,
              item {BLOB} NOT NULL,
              material VARCHAR(64) NOT NULL,
              amount INT NOT NULL,
              search_text VARCHAR(1024) NOT NULL,
              price BIGINT NOT NULL,
              status VARCHAR(12) NOT NULL,
              buyer VARCHAR(36) NULL,
              stage INT NOT NULL DEFAULT 0,
              created_at BIGINT NOT NULL,
              expires_at BIGINT NOT NULL,
              reserved_at BIGINT NULL
            )""",
            "CREATE INDEX ja_listings_status ON ja_listings (status, expires_at)",
            "CREATE INDEX ja_listings_seller ON ja_listings (seller, status)",
            """
            CREATE TABLE ja_claims (
              id {ID},
              owner VARCHAR(36) NOT NULL,
              item {BLOB} NOT NULL,
              material VARCHAR(64) NOT NULL,
              amount INT NOT NULL,
              reason VARCHAR(16) NOT NULL,
              created_at BIGINT NOT NULL
            )""",
            "CREATE INDEX ja_claims_owner ON ja_claims (owner)",
            """
            CREATE TABLE ja_transactions (
              id {ID},
              listing_id BIGINT NOT NULL,
              seller VARCHAR(36) NOT NULL,
              seller_name VARCHAR(32) NOT NULL,
              buyer VARCHAR(36) NOT NULL,
              buyer_name VARCHAR(32) NOT NULL,
              material VARCHAR(64) NOT NULL,
              amount INT NOT NULL,
              price BIGINT NOT NULL,
              fee BIGINT NOT NULL,
              created_at BIGINT NOT NULL
            )""",
            "CREATE INDEX ja_tx_seller ON ja_transactions (seller, created_at)",
            "CREATE INDEX ja_tx_buyer ON ja_transactions (buyer, created_at)"
        ),
        // 2 — auctions. A listing may carry a bid and an optional buyout.
        List.of(
            "ALTER TABLE ja_listings ADD COLUMN kind VARCHAR(8) NOT NULL DEFAULT 'FIXED'",
            "ALTER TABLE ja_listings ADD COLUMN buyout BIGINT NULL",
            "ALTER TABLE ja_listings ADD COLUMN bid BIGINT NULL",
            "ALTER TABLE ja_listings ADD COLUMN bidder VARCHAR(36) NULL",
            "ALTER TABLE ja_listings ADD COLUMN bidder_name VARCHAR(32) NULL",
            "ALTER TABLE ja_listings ADD COLUMN bid_count INT NOT NULL DEFAULT 0",
            """
            CREATE TABLE ja_refunds (
              id {ID},
              player VARCHAR(36) NOT NULL,
              amount BIGINT NOT NULL,
              listing_id BIGINT NOT NULL,
              created_at BIGINT NOT NULL
            )"""
        )
    );

    /**
     * The number of batches, 2 here, since version N lives at index N-1.
     */
    public static int latestVersion() {
        return VERSIONS.size();
    }

    /** Applies every migration not yet recorded, each in its own transaction. */
    public static int migrate(Database db) throws SQLException {
        return migrate(db, VERSIONS.size());
    }

    /** Migrates up to {@code target} and returns the resulting version. */
    public static int migrate(Database db, int target) throws SQLException {
        return db.call(c -> {
            ensureVersionTable(c, db.dialect());
            int current = currentVersion(c);

            // On a new database, current is 0 and target 2, so versions 1 and 2 run. A target of 5
            // is capped at 2, and a target at or below current runs nothing, so nothing is ever
            // downgraded.
            for (int v = current + 1; v <= Math.min(target, VERSIONS.size()); v++) {
                final int version = v;
                // Each version has its own transaction, so a failure in version 2 leaves version 1
                // committed and recorded, and the exception propagates out of migrate.
                Database.transaction(c, tx -> {
                    // Statements run in list order. A database that has recorded this version
                    // never reruns them, so edits to an existing batch reach only new databases;
                    // schema changes belong in a new version.
                    for (String sql : VERSIONS.get(version - 1)) {
                        try (Statement st = tx.createStatement()) {
                            st.execute(dialect(sql, db.dialect()));
                        }
                    }
                    // Recording the version in the same transaction as its statements keeps the
                    // schema and ja_schema in step; the primary key on version refuses a second
                    // row for the same number.
                    try (PreparedStatement ps = tx.prepareStatement(
                        "INSERT INTO ja_schema (version) VALUES (?)")) {
                        ps.setInt(1, version);
                        ps.executeUpdate();
                    }
                    return null;
                });
            }
            // Read back rather than computed, so the result reflects what ja_schema actually
            // holds.
            return currentVersion(c);
        });
    }

    private static void ensureVersionTable(Connection c, DbConfig.Dialect dialect)
        throws SQLException {
        try (Statement st = c.createStatement()) {
            // IF NOT EXISTS lets this run on every migrate call without failing once the table
            // exists.
            st.execute("CREATE TABLE IF NOT EXISTS ja_schema (version INT NOT NULL PRIMARY KEY)");
        }
    }

    private static int currentVersion(Connection c) throws SQLException {
        try (Statement st = c.createStatement();
             ResultSet rs = st.executeQuery("SELECT MAX(version) FROM ja_schema")) {
            // On an empty table MAX returns one row holding NULL, which getInt reads as 0, so a
            // fresh database starts at version 0.
            return rs.next() ? rs.getInt(1) : 0;
        }
    }

    /**
     * Plain text replacement gives SQLite INTEGER PRIMARY KEY AUTOINCREMENT and BLOB, and MariaDB
     * BIGINT PRIMARY KEY AUTO_INCREMENT and LONGBLOB.
     */
    private static String dialect(String sql, DbConfig.Dialect dialect) {
        return switch (dialect) {
            case SQLITE -> sql.replace("{ID}", "INTEGER PRIMARY KEY AUTOINCREMENT")
                .replace("{BLOB}", "BLOB");
            case MARIADB -> sql.replace("{ID}", "BIGINT PRIMARY KEY AUTO_INCREMENT")
                .replace("{BLOB}", "LONGBLOB");
        };
    }
}
