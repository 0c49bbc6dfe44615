/*
 * Drives auctions end to end on a scripted server in a temporary folder. An auction is started and
 * bid on both by command and through the menu, bids are refused for several reasons, and auctions
 * are bought out by command, by menu button and by a bid at or above the buyout. The checks look
 * at chat lines, balances formatted by the economy, and rows read directly from the SQLite tables.
 */
package me.fennoto.justauction;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Bidding on and buying out auctions. */
class AuctionTest {

    @TempDir
    Path dir;

    @Test
    void bidOutbidAndAntiSnipe() throws Exception {
        // Anti-snipe is set to 60 seconds, so a late bid moves the end time by a minute the test
        // can measure.
        try (Harness h = Harness.start(dir, "auction.anti-snipe-seconds", 60)) {
            h.act("join Alice", "join Bob", "join Carol", "give Alice DIAMOND_SWORD 1", "cmd Alice ja auction 100");
            h.await("Alice", "Auction #1 started");
            // The bid is taken from the bidder at once, which leaves 900 of the 1,000 the bidder
            // starts with.
            h.act("cmd Bob ja bid 1 100");
            h.await("Bob", "You bid $100.00 on 1x Diamond Sword (#1)");
            h.await("Alice", "Bob bid $100.00 on your Diamond Sword (#1)");
            assertEquals("$900.00", h.money("Bob"));
            // Moving the end to 20 seconds from now puts the auction inside the 60-second
            // anti-snipe window before the next bid.
            h.sql("UPDATE ja_listings SET expires_at = ? WHERE id = 1", System.currentTimeMillis() + 20_000);
            h.act("cmd Carol ja");
            h.awaitView("Carol", "Diamond Sword");
            h.act("click Carol 0");
            // The menu offers $105.00 as the next bid above the current $100.00.
            h.awaitView("Carol", "Bid $105.00");
            // Taking timestamps before and after the click bounds the new end time without knowing
            // the exact moment the bid landed.
            long before = System.currentTimeMillis();
            h.act("click Carol 11");
            h.await("Carol", "You bid $105.00 on 1x Diamond Sword (#1)");
            long after = System.currentTimeMillis();
            h.await("Bob", "Carol outbid you on Diamond Sword (#1) with $105.00. Your $100.00 was refunded.");
            h.await("Alice", "Carol bid $105.00 on your Diamond Sword (#1)");
            assertEquals("$1,000.00", h.money("Bob"));
            assertEquals("$895.00", h.money("Carol"));
            long end = h.queryLong("SELECT expires_at FROM ja_listings WHERE id = 1");
            // The end must be 60 seconds after the bid. For example, a bid placed 3 ms after
            // before gives end = before + 60,003, which lies inside both bounds.
            assertTrue(end >= before + 60_000 && end <= after + 60_000, "expires_at " + (end - before));
        }
    }

    @Test
    void bidRefusals() throws Exception {
        // The 500 cap on prices is also applied to bids.
        try (Harness h = Harness.start(dir, "listing.max-price", 500)) {
            h.act("join Alice", "join Bob", "join Carol", "give Alice DIAMOND_SWORD 1", "cmd Alice ja auction 100");
            h.await("Alice", "Auction #1 started");
            // Three bids are refused: one by the seller, one below the starting bid of 100, and
            // one above the 500 cap.
            h.act("cmd Alice ja bid 1 200", "cmd Bob ja bid 1 50", "cmd Bob ja bid 1 600");
            h.await("Alice", "You cannot bid on your own auction.");
            h.await("Bob", "The lowest bid is $100.00.");
            h.await("Bob", "Bids may be at most $500.00.");
            h.act("cmd Bob ja bid 1 100");
            h.await("Bob", "You bid $100.00");
            // The highest bidder may not raise their own bid, and a player with 50 cannot cover
            // 105.
            h.act("cmd Bob ja bid 1 200", "money Carol 50", "cmd Carol ja bid 1 105");
            h.await("Bob", "You are already the highest bidder.");
            h.await("Carol", "You cannot afford $105.00.");
            assertEquals("$900.00", h.money("Bob"));
            assertEquals("$50.00", h.money("Carol"));
            // Refused bids are not counted, so bid_count stays at the one accepted bid.
            assertEquals(1, h.queryLong("SELECT bid_count FROM ja_listings WHERE id = 1"));
        }
    }

    @Test
    void buyoutByCommandButtonAndBid() throws Exception {
        try (Harness h = Harness.start(dir)) {
            h.act("join Alice", "join Bob", "join Carol", "give Alice DIAMOND_SWORD 1", "cmd Alice ja auction 100 300");
            h.await("Alice", "Auction #1 started");
            h.act("cmd Bob ja buyout 1");
            h.await("Bob", "You won 1x Diamond Sword (#1) for $300.00");
            // The fee of 15 is 5% of 300, so the seller earns 300 − 15 = 285.
            h.await("Alice", "Your auction #1 (Diamond Sword) sold to Bob for $300.00. You earned $285.00 (fee $15.00)");
            // The inventory is polled until the sword shows up instead of being checked once.
            h.await(() -> String.join("\n", h.act("inv Bob")).contains("DIAMOND_SWORD"), "the sword for Bob");
            assertEquals("$700.00", h.money("Bob"));
            // The seller started with 1,000, and 1,000 + 285 = 1,285.
            assertEquals("$1,285.00", h.money("Alice"));
            assertEquals(1, h.queryLong("SELECT COUNT(*) FROM ja_listings WHERE id = 1 AND status = 'SOLD'"));

            h.act("give Alice GOLD_INGOT 1", "cmd Alice ja auction 50 80");
            h.await("Alice", "Auction #2 started");
            h.act("cmd Carol ja");
            h.awaitView("Carol", "Gold Ingot");
            h.act("click Carol 0");
            h.awaitView("Carol", "Buy out for $80.00");
            // Slot 15 of the auction's menu is the buyout button.
            h.act("click Carol 15");
            h.await("Carol", "You won 1x Gold Ingot (#2) for $80.00");

            h.act("give Alice EMERALD 1", "cmd Alice ja auction 50 80");
            h.await("Alice", "Auction #3 started");
            // A bid of 90 is above the buyout of 80, so it ends the auction as a purchase at 80
            // and not at 90.
            h.act("cmd Bob ja bid 3 90");
            h.await("Bob", "You won 1x Emerald (#3) for $80.00");
            // 700 − 80 = 620, which shows that only the buyout price was charged.
            assertEquals("$620.00", h.money("Bob"));

            h.act("give Alice STONE 1", "cmd Alice ja auction 10");
            h.await("Alice", "Auction #4 started");
            h.act("cmd Bob ja buyout 4");
            // Auction #4 was started without a buyout, so the refusal leaves the balance
            // unchanged.
            h.await("Bob", "This auction has no buyout price.");
            assertEquals("$620.00", h.money("Bob"));
        }
    }
}
