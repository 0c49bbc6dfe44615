/*
 * Drives the plugin through its Harness to test three timed sweeps: listings past expires_at
 * become EXPIRED with their items in ja_claims, ended auctions with bids settle money and items
 * between winner and seller, and claims older than the retention setting are deleted. Times are
 * forced by writing expires_at or created_at into the database instead of waiting them out.
 */
package me.fennoto.justauction;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;
import java.util.UUID;

import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The expiry, settlement and claim retention timers. */
class TimersTest {

    @TempDir
    Path dir;

    @Test
    void expiredListingsGoToClaims() throws Exception {
        // Declared outside the try-with-resources so that old stays in scope for the sql call
        // after this server has shut down; the second start uses the same dir and so reads the
        // rows written here.
        Harness old = Harness.start(dir);
        try (old) {
            // The three items get ids 1, 2 and 3 in this order, which the UPDATE and the
            // assertions below depend on: 1 is the diamond sale, 2 the emerald sale and 3 the
            // stone auction.
            old.act("join Alice", "give Alice DIAMOND 1", "cmd Alice ja sell 10");
            old.await("Alice", "Listed 1x Diamond");
            old.act("give Alice EMERALD 1", "cmd Alice ja sell 10");
            old.await("Alice", "Listed 1x Emerald");
            old.act("give Alice STONE 1", "cmd Alice ja auction 10");
            old.await("Alice", "Auction #3 started");
        }
        // Aged while the server is down, so the first sweep 5 s after the start finds them.
        old.sql("UPDATE ja_listings SET expires_at = ? WHERE id IN (1, 3)", System.currentTimeMillis() - 1_000);
        try (Harness h = Harness.start(dir)) {
            h.act("join Alice");
            h.await("Alice", "2 of your listing(s) expired; the items are waiting in /ja claims.");
            // Ids 1 and 3 were aged, so the diamond sale and the bidless stone auction expire
            // while the emerald sale stays ACTIVE; each expired listing gives Alice one EXPIRED
            // claim.
            assertEquals(2, h.queryLong("SELECT COUNT(*) FROM ja_listings WHERE status = 'EXPIRED'"));
            assertEquals(1, h.queryLong("SELECT COUNT(*) FROM ja_listings WHERE id = 2 AND status = 'ACTIVE'"));
            assertEquals(2, h.queryLong("SELECT COUNT(*) FROM ja_claims WHERE reason = 'EXPIRED' AND owner = ?",
                    h.player("Alice").getUniqueId().toString()));
        }
    }

    @Test
    void endedAuctionsSettle() throws Exception {
        try (Harness h = Harness.start(dir, "broadcast.auction-won", true, "listing.sales-fee-percent", 10)) {
            h.act("join Alice", "join Bob", "join Carol", "give Alice DIAMOND_SWORD 1", "cmd Alice ja auction 100");
            h.await("Alice", "Auction #1 started");
            h.act("give Alice GOLD_INGOT 1", "cmd Alice ja auction 50");
            h.await("Alice", "Auction #2 started");
            h.act("cmd Bob ja bid 1 200", "cmd Carol ja bid 2 50");
            h.await("Bob", "You bid $200.00");
            h.await("Carol", "You bid $50.00");
            // Fills main inventory slots 0 to 35 with full stacks of stone, so the gold ingot
            // Carol wins cannot be handed to her and has to go to ja_claims instead.
            h.sync(() -> {
                for (int i = 0; i < 36; i++) {
                    h.player("Carol").getInventory().setItem(i, new ItemStack(Material.STONE, 64));
                }
                return null;
            });
            h.sql("UPDATE ja_listings SET expires_at = ?", System.currentTimeMillis() - 1_000);
            h.await("Bob", "You won 1x Diamond Sword (#1) for $200.00");
            h.await("Alice", "sold to Bob for $200.00. You earned $180.00 (fee $20.00).");
            h.await("Carol", "Bob won 1x Diamond Sword from Alice for $200.00.");
            h.await("Carol", "Your inventory is full; your winnings are waiting in /ja claims.");
            // The payouts are $180.00 (200 less the 10% fee) and $45.00 (50 less $5.00), so the
            // expected $1,225.00 is $225.00 above Alice's balance before settlement.
            h.await(() -> h.money("Alice").equals("$1,225.00"), "Alice's payouts");
            h.await(() -> String.join("\n", h.act("inv Bob")).contains("DIAMOND_SWORD"), "the sword for Bob");
            assertEquals(1, h.queryLong("SELECT COUNT(*) FROM ja_claims WHERE material = 'GOLD_INGOT' AND owner = ?",
                    h.player("Carol").getUniqueId().toString()));
            assertEquals(2, h.queryLong("SELECT COUNT(*) FROM ja_listings WHERE status = 'SOLD'"));
        }
    }

    @Test
    void oldClaimsArePurged() throws Exception {
        String owner = UUID.randomUUID().toString();
        long day = 86_400_000L;
        // With retention 0 the 30-day-old claim survives the wait, so 0 keeps claims instead of
        // purging them at once.
        try (Harness h = Harness.start(dir, "listing.claim-retention-days", 0)) {
            addClaim(h, owner, System.currentTimeMillis() - 30 * day);
            h.act("wait 12");
            assertEquals(1, h.queryLong("SELECT COUNT(*) FROM ja_claims"));
        }
        // The restart reads the same dir, so the 30-day claim is still there; with 7 days the
        // 6-day claim added next must stay and only the older one may go, leaving a count of 1.
        try (Harness h = Harness.start(dir, "listing.claim-retention-days", 7)) {
            addClaim(h, owner, System.currentTimeMillis() - 6 * day);
            h.await(() -> count(h) == 1, "the old claim purged");
            assertEquals(1, h.queryLong("SELECT COUNT(*) FROM ja_claims WHERE created_at > ?",
                    System.currentTimeMillis() - 7 * day));
        }
    }

    private static void addClaim(Harness h, String owner, long created) throws Exception {
        h.sql("INSERT INTO ja_claims (owner, item, material, amount, reason, created_at)"
                + " VALUES (?, ?, 'STONE', 1, 'EXPIRED', ?)", owner, new byte[] {1}, created);
    }

    /**
     * Wraps the checked exception from queryLong so the call fits inside the condition lambda
     * given to await.
     */
    private static long count(Harness h) {
        try {
            return h.queryLong("SELECT COUNT(*) FROM ja_claims");
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
