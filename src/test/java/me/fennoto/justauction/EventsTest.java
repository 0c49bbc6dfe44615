/*
 * Registers a listener that cancels listing, purchase and bid events while its veto flag is set,
 * and records each sold event. The test then checks that vetoed actions are refused without moving
 * items or money. It also checks that each allowed sale fires one sold event carrying its kind,
 * buyer, price and fee.
 */
package me.fennoto.justauction;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import me.fennoto.justauction.api.event.AuctionBidEvent;
import me.fennoto.justauction.api.event.ListingCreateEvent;
import me.fennoto.justauction.api.event.ListingPurchaseEvent;
import me.fennoto.justauction.api.event.ListingSoldEvent;

import org.bukkit.Bukkit;
import org.bukkit.event.Cancellable;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The API events: a listener vetoes listing, buying and bidding, and hears of every sale. */
class EventsTest {

    @TempDir
    Path dir;

    public static final class Veto implements Listener {
        /**
         * The test thread flips this flag while the handlers run inside the server, so it is
         * volatile.
         */
        volatile boolean veto = true;
        /**
         * A copy-on-write list lets the test read the sales while handlers are appending to it.
         */
        final List<String> sold = new CopyOnWriteArrayList<>();

        @EventHandler
        public void create(ListingCreateEvent e) {
            decide(e);
        }

        @EventHandler
        public void purchase(ListingPurchaseEvent e) {
            decide(e);
        }

        @EventHandler
        public void bid(AuctionBidEvent e) {
            decide(e);
        }

        @EventHandler
        public void sold(ListingSoldEvent e) {
            sold.add(e.getKind() + " " + e.getBuyerName() + " " + e.getPrice() + " " + e.getFee());
        }

        /**
         * One flag decides all three cancellable events.
         */
        private void decide(Cancellable e) {
            e.setCancelled(veto);
        }
    }

    @Test
    void listenersVetoAndHearSales() throws Exception {
        try (Harness h = Harness.start(dir)) {
            Veto v = new Veto();
            h.sync(() -> {
                Bukkit.getPluginManager().registerEvents(v, h.plugin());
                return null;
            });
            h.act("join Alice", "join Bob", "give Alice GOLD_INGOT 1", "cmd Alice ja auction 50 80");
            h.await("Alice", "This listing was blocked.");
            // A blocked listing leaves the gold in the seller's main hand.
            h.await(() -> String.join("\n", h.act("inv Alice")).contains("hand 1 GOLD_INGOT"), "the gold kept in hand");

            v.veto = false;
            h.act("cmd Alice ja auction 50 80");
            // The id is read from the start message, so the later bid and buyout target the
            // auction that was actually created.
            String id = h.await("Alice", "Auction #").replaceAll(".*Auction #(\\d+).*", "$1");
            h.act("give Alice DIAMOND_SWORD 1", "cmd Alice ja sell 100");
            h.await("Alice", "Listed 1x Diamond Sword");

            v.veto = true;
            buy(h);
            h.await("Bob", "This was blocked.");
            h.act("cmd Bob ja bid " + id + " 60");
            // Both refusals print the same text, so the test waits for two such lines: one from
            // the menu purchase and one from the bid.
            h.await(() -> h.lines.stream().filter(l -> l.contains("[Bob] [AH] This was blocked.")).count() == 2, "bid veto");
            // Neither vetoed action took money from the buyer.
            assertEquals("$1,000.00", h.money("Bob"));

            v.veto = false;
            buy(h);
            h.await("Bob", "You bought 1x Diamond Sword");
            h.act("cmd Bob ja buyout " + id);
            h.await("Bob", "You won 1x Gold Ingot");
            h.await(() -> v.sold.size() == 2, "two sold events");
            // Each fee is 5% of its price: 5.00 on 100 and 4.00 on 80.
            assertEquals(List.of("FIXED Bob 100.00 5.00", "AUCTION Bob 80.00 4.00"), v.sold);
        }
    }

    private static void buy(Harness h) {
        h.act("cmd Bob ja");
        // The view shows one diamond sword in slot 0; slot 11 of the confirm menu completes the
        // purchase.
        h.awaitView("Bob", "  0: 1 DIAMOND_SWORD");
        h.act("click Bob 0");
        h.awaitView("Bob", "Confirm Purchase");
        h.act("click Bob 11");
    }
}
