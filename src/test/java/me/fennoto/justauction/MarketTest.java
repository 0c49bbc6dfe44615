package me.fennoto.justauction;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Selling, browsing and buying a fixed-price listing. */
class MarketTest {

    @TempDir
    Path dir;

    @Test
    void sellBrowseAndBuy() throws Exception {
        try (Harness h = Harness.start(dir)) {
            h.act("join Alice", "join Bob", "give Alice DIAMOND_SWORD 1", "cmd Alice ja sell 150");
            h.await("Alice", "Listed 1x Diamond Sword for $150.00");
            h.act("cmd Bob ja");
            String view = h.awaitView("Bob", "Diamond Sword");
            assertTrue(view.contains("Price: $150.00"), view);
            h.act("click Bob 0");
            h.awaitView("Bob", "Confirm Purchase");
            h.act("click Bob 11");
            h.await("Bob", "You bought 1x Diamond Sword from Alice for $150.00");
            h.await("Alice", "Bob bought your 1x Diamond Sword");
            h.await(() -> h.money("Alice").equals("$1,142.50"), "Alice's payout");
            assertEquals("$850.00", h.money("Bob"));
            h.await(() -> String.join("\n", h.act("inv Bob")).contains("DIAMOND_SWORD"), "the sword in Bob's inventory");
        }
    }
}
