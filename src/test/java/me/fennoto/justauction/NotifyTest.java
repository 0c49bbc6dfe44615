/*
 * Checks that each broadcast kind is sent only while its flag is on, only for prices of at least
 * broadcast.min-price, and never to a player lacking justauction.broadcast.receive. One round of
 * sales runs under the first flags and another after a reload with every flag flipped. The
 * expected lines are awaited in Bob's output, then the whole log is searched for lines that must
 * be absent.
 */
package me.fennoto.justauction;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Broadcasts: each kind only when enabled, from broadcast.min-price up, to receivers only. */
class NotifyTest {

    @TempDir
    Path dir;

    @Test
    void broadcastsFollowTheirFlagsThresholdAndPermission() throws Exception {
        // Key and value pairs; the values at odd indices 3 to 11 are the five flags.
        Object[] a = {"broadcast.min-price", 100, "broadcast.listed", true, "broadcast.auction-started", false,
            "broadcast.sold", true, "broadcast.auction-bid", false, "broadcast.auction-won", true};
        try (Harness h = Harness.start(dir, a)) {
            // Alice's diamond at 99.99 is below the 100 threshold, so its listing is never
            // broadcast.
            h.act("join Alice", "join Bob", "join Carol", "perm Carol justauction.broadcast.receive false",
                "give Alice DIAMOND 1", "cmd Alice ja sell 99.99");
            h.await("Alice", "Listed 1x Diamond for");
            round(h, "Gold Ingot", "Diamond Sword");
            h.await("Bob", "Alice listed 1x Diamond Sword for $100.00");
            h.await("Bob", "Bob bought 1x Diamond Sword from Alice for $100.00");
            h.await("Bob", "Bob won 1x Gold Ingot from Alice for $200.00");

            // Flips each flag and keeps min-price at index 1: listed, sold and won turn off,
            // started and bid turn on.
            Object[] b = a.clone();
            for (int i = 3; i < b.length; i += 2) {
                b[i] = !(Boolean) b[i];
            }
            reload(h, b);
            round(h, "Emerald", "Iron Sword");
            h.await("Bob", "Alice started an auction for 1x Emerald at $150.00");
            h.await("Bob", "Bob bid $150.00 on 1x Emerald");

            // Turns listed back on to show that a price of exactly 100 passes the threshold.
            b[3] = true;
            reload(h, b);
            h.act("give Alice STONE 1", "cmd Alice ja sell 100");
            h.await("Bob", "Alice listed 1x Stone");
            for (String absent : new String[] {"Alice listed 1x Diamond for", "Alice started an auction for 1x Gold",
                "Bob bid $150.00 on 1x Gold", "Alice listed 1x Iron Sword", "Bob bought 1x Iron Sword", "Bob won 1x Emerald"}) {
                assertFalse(h.saw(absent), absent + " in:\n" + String.join("\n", h.lines));
            }
            // Carol lacks the receive permission, so no line is addressed to her.
            assertTrue(h.lines.stream().noneMatch(l -> l.startsWith("[Carol]")), String.join("\n", h.lines));
        }
    }

    /** Alice auctions one item (start 150, buyout 200) and sells another for 100; Bob bids, buys and buys out. */
    private static void round(Harness h, String auctioned, String sold) {
        h.act("give Alice " + material(auctioned) + " 1", "cmd Alice ja auction 150 200");
        String started = h.await("Alice", "started: 1x " + auctioned);
        // Takes the number out of the "Auction #N" message for the bid and buyout commands.
        String id = started.replaceAll(".*Auction #(\\d+).*", "$1");
        h.act("give Alice " + material(sold) + " 1", "cmd Alice ja sell 100");
        h.await("Alice", "Listed 1x " + sold);
        h.act("cmd Bob ja bid " + id + " 150");
        h.await("Bob", "You bid $150.00 on 1x " + auctioned);
        h.act("cmd Bob ja");
        h.awaitView("Bob", "  0: 1 " + material(sold));
        h.act("click Bob 0");
        h.awaitView("Bob", "Confirm Purchase");
        // Slot 11 confirms the purchase.
        h.act("click Bob 11");
        h.await("Bob", "You bought 1x " + sold);
        h.act("cmd Bob ja buyout " + id);
        h.await("Bob", "You won 1x " + auctioned);
    }

    private static String material(String name) {
        return name.toUpperCase().replace(' ', '_');
    }

    private static void reload(Harness h, Object... config) throws Exception {
        Harness.writeConfig(h.data, config);
        // Only lines logged after this point count, so an earlier reload message can't end the
        // wait.
        int from = h.lines.size();
        h.act("cmd console ja reload");
        h.await(() -> h.lines.subList(from, h.lines.size()).stream().anyMatch(l -> l.contains("reloaded")), "reload");
    }
}
