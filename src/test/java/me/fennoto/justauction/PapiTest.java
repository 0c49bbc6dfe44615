/*
 * Checks the PlaceholderAPI counts: Alice lists three items and Bob one, then an admin removes
 * Alice's sand, which becomes a claim for her. Active listings are then 3, Alice has 2 listings
 * and 1 claim, Bob 1 and 0, and an unknown placeholder is left as written.
 */
package me.fennoto.justauction;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** PlaceholderAPI: the listing and claim counts (cached, so asked until the cache is filled). */
class PapiTest {

    @TempDir
    Path dir;

    @Test
    void placeholdersGiveTheCounts() throws Exception {
        try (Harness h = Harness.start(dir)) {
            h.act("join Alice", "join Bob");
            for (String item : new String[] {"DIRT", "STONE", "SAND"}) {
                h.act("give Alice " + item + " 1", "cmd Alice ja sell 10");
                // Turns DIRT into Dirt for the expected message.
                h.await("Alice", "Listed 1x " + item.charAt(0) + item.substring(1).toLowerCase());
            }
            h.act("give Bob DIAMOND 1", "cmd Bob ja sell 10");
            h.await("Bob", "Listed 1x Diamond");
            long sand = h.queryLong("SELECT id FROM ja_listings WHERE material = 'SAND'");
            h.act("cmd console ja admin remove " + sand);
            h.await("Alice", "An admin removed one of your listings");
            String counts = " %justauction_active_listings% %justauction_my_listings% %justauction_my_claims%";
            papi(h, "Alice" + counts, "papi Alice: 3 2 1");
            papi(h, "Bob" + counts + " %justauction_nope%", "papi Bob: 3 1 0 %justauction_nope%");
        }
    }

    private static void papi(Harness h, String request, String expected) {
        // Repeats the request until the cached counts match.
        h.await(() -> h.act("papi " + request).contains(expected), expected);
    }
}
