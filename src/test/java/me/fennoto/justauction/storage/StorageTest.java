/*
 * Runs one sequence of store checks against a fresh in-memory SQLite database and a fresh MariaDB
 * database after migrating them: listing limits per seller, literal search with words in any
 * order, bids with refunds for the outbid player, and claims taken once and only by their owner.
 * The MariaDB case needs a local server reachable as root with an empty password.
 */
package me.fennoto.justauction.storage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;
import java.util.UUID;

import me.fennoto.justauction.model.ClaimReason;
import me.fennoto.justauction.model.ListingKind;
import me.fennoto.justauction.model.Refund;
import me.fennoto.justauction.model.Sort;
import me.fennoto.justauction.storage.ListingStore.BidOutcome;
import me.fennoto.justauction.storage.ListingStore.NewListing;

import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

/** The store's rules on the real schema, on SQLite and on MariaDB. */
class StorageTest {

    private static final String MARIADB = "jdbc:mariadb://127.0.0.1:3306/";
    private static final long NOW = System.currentTimeMillis();
    private final UUID alice = UUID.randomUUID();
    private final UUID bob = UUID.randomUUID();
    private final UUID carol = UUID.randomUUID();

    @ParameterizedTest
    @ValueSource(strings = {"sqlite", "mariadb"})
    void storeRules(String dialect) throws Exception {
        // A unique name per run, created here and dropped in finally, so separate runs do not
        // share tables.
        String name = "ja_t4_" + Long.toHexString(System.nanoTime());
        if (dialect.equals("mariadb")) {
            admin("CREATE DATABASE " + name);
        }
        try (Database db = new Database(dialect.equals("sqlite") ? DbConfig.memory()
                : new DbConfig(DbConfig.Dialect.MARIADB, null, "127.0.0.1", 3306, name, "root", "", 2, ""))) {
            // Migrating again returns the same 2 and ja_schema keeps 2 rows, so migration can be
            // repeated.
            assertEquals(2, Migrations.migrate(db));
            assertEquals(2, Migrations.migrate(db));
            assertEquals(2, count(db, "ja_schema"));
            check(new SqlListingStore(db));
            assertEquals(2, Migrations.migrate(db));
            // Seven listings: Alice's two, Bob's four and Carol's auction; the insert refused by
            // the limit added none.
            assertEquals(7, count(db, "ja_listings"));
        } finally {
            if (dialect.equals("mariadb")) {
                admin("DROP DATABASE IF EXISTS " + name);
            }
        }
    }

    private void check(SqlListingStore s) {
        // The second argument of insert is the seller's listing limit: with 2, Alice's third
        // insert is refused.
        assertTrue(s.insert(fixed(alice, "Fifty 50% off"), 2).join().isPresent());
        assertTrue(s.insert(fixed(alice, "5000 gold"), 2).join().isPresent());
        assertTrue(s.insert(fixed(alice, "limit"), 2).join().isEmpty());
        for (String text : new String[] {"a_b", "axb", "Sharp Diamond Sword", "Diamond Pickaxe"}) {
            assertTrue(s.insert(fixed(bob, text), 9).join().isPresent());
        }
        // Search is literal and case-insensitive: 50% matches only the 50% title, not 5000 gold,
        // and A_B matches a_b but not axb, so % and _ are not wildcards; words match in any order
        // and extra spaces are ignored.
        assertEquals(1, s.browse("50%", null, Sort.NEWEST, NOW, 0, 45).join().total());
        assertEquals(1, s.browse("A_B", null, Sort.NEWEST, NOW, 0, 45).join().total());
        assertEquals(1, s.browse("sword  diamond", null, Sort.NEWEST, NOW, 0, 45).join().total());
        assertEquals(2, s.browse("diamond", null, Sort.NEWEST, NOW, 0, 45).join().total());

        long id = s.insert(new NewListing(carol, "Carol", new byte[] {1}, "STONE", 1, "stone", 100, NOW,
            NOW + 60_000, ListingKind.AUCTION, null), 9).join().orElseThrow().id();
        assertTrue(s.bid(id, alice, "Alice", 100, 0, NOW, 0, false).join().accepted());
        // The same 120 bid is refused when the fifth argument is 0 and accepted when it is 1.
        assertFalse(s.bid(id, bob, "Bob", 120, 0, NOW, 0, false).join().accepted());
        BidOutcome outbid = s.bid(id, bob, "Bob", 120, 1, NOW, 0, false).join();
        // The accepted bid records a refund of Alice's 100, which refundsBefore(NOW) returns.
        assertTrue(outbid.accepted() && outbid.refundId() > 0 && alice.equals(outbid.previousBidder()));
        assertEquals(List.of(new Refund(outbid.refundId(), alice, 100, id, NOW)), s.refundsBefore(NOW).join());
        assertEquals(120L, s.get(id).join().orElseThrow().bid());

        long claim = s.addClaim(alice, new byte[] {2}, "DIRT", 3, ClaimReason.EXPIRED, NOW).join();
        // Bob cannot take Alice's claim, and Alice's second take finds nothing.
        assertTrue(s.takeClaim(claim, bob).join().isEmpty());
        assertEquals(3, s.takeClaim(claim, alice).join().orElseThrow().amount());
        assertTrue(s.takeClaim(claim, alice).join().isEmpty());
    }

    private static NewListing fixed(UUID seller, String text) {
        return new NewListing(seller, "S", new byte[] {1}, "STONE", 1, text, 100, NOW, NOW + 60_000);
    }

    private static long count(Database db, String table) throws SQLException {
        return db.call(c -> {
            try (ResultSet rs = c.createStatement().executeQuery("SELECT COUNT(*) FROM " + table)) {
                rs.next();
                return rs.getLong(1);
            }
        });
    }

    /**
     * Connects to the server without a database name, as creating and dropping the test database
     * requires.
     */
    private static void admin(String sql) throws SQLException {
        try (Connection c = DriverManager.getConnection(MARIADB, "root", "")) {
            c.createStatement().execute(sql);
        }
    }
}
