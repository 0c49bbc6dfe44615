/*
 * Exercises fixed-price selling, auctions, buying through the menu, history and admin removal end
 * to end. The checks look at chat lines, economy balances and rows of ja_listings and ja_claims.
 * The say helper only matches lines printed after its actions start, so an identical earlier
 * message cannot satisfy a later check.
 */
package me.fennoto.justauction;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;

import org.bukkit.Material;
import org.bukkit.block.ShulkerBox;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.BlockStateMeta;
import org.bukkit.inventory.meta.BundleMeta;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Selling, auctions, buying, history and admin removal. */
class MarketTest {

    @TempDir
    Path dir;

    /** Runs the actions, then waits for a new line to {@code who} holding {@code text}. */
    static String say(Harness h, String who, String text, String... actions) {
        // The line count is recorded before acting, so the search below starts at the first new
        // line.
        int from = h.lines.size();
        h.act(actions);
        // The one-element array carries the match out of the lambda, which cannot assign a local
        // variable.
        String[] hit = {null};
        h.await(() -> (hit[0] = h.lines.subList(from, h.lines.size()).stream()
                .filter(l -> l.startsWith("[" + who + "] ") && l.contains(text))
                .findFirst().orElse(null)) != null, "'" + text + "' to " + who);
        return hit[0];
    }

    static String inv(Harness h, String who) {
        // The inv output is joined so that hand and slot entries can be searched with contains.
        return String.join("\n", h.act("inv " + who));
    }

    @Test
    void sellBrowseAndBuy() throws Exception {
        try (Harness h = Harness.start(dir)) {
            h.act("join Alice", "join Bob", "give Alice DIAMOND_SWORD 1");
            say(h, "Alice", "You have no sales or purchases yet.", "cmd Alice ja history");
            // At a price of 150, the 5% fee leaves 142.50; the default listing fee is 0 and the
            // default duration is 2d 0h.
            assertEquals("Listed 1x Diamond Sword for $150.00 (#1) for 2d 0h. Listing fee: $0.00. "
                    + "After the 5% sales fee you get $142.50.",
                    say(h, "Alice", "Listed", "cmd Alice ja sell 150").substring("[Alice] [AH] ".length()));
            // The listed item leaves the seller's hand at once.
            assertTrue(inv(h, "Alice").contains("hand empty"));
            h.act("cmd Bob ja");
            String view = h.awaitView("Bob", "Diamond Sword");
            assertTrue(view.contains("Price: $150.00"), view);
            h.act("click Bob 0");
            h.awaitView("Bob", "Confirm Purchase");
            h.act("click Bob 11");
            h.await("Bob", "You bought 1x Diamond Sword from Alice for $150.00");
            h.await("Alice", "Bob bought your 1x Diamond Sword");
            // The payout is polled instead of read once.
            h.await(() -> h.money("Alice").equals("$1,142.50"), "Alice's payout");
            assertEquals("$850.00", h.money("Bob"));
            h.await(() -> inv(h, "Bob").contains("DIAMOND_SWORD"), "the sword in Bob's inventory");
            // A history line starts with a bracketed word, then the date and the time to the
            // minute.
            String time = "\\[\\w+] \\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d ";
            assertTrue(say(h, "Alice", "Sold 1x Diamond Sword to Bob for $150.00, earned $142.50",
                    "cmd Alice ja history").matches(time + "Sold.*"));
            assertTrue(say(h, "Bob", "Bought 1x Diamond Sword from Alice for $150.00",
                    "cmd Bob ja history").matches(time + "Bought.*"));
        }
    }

    @Test
    void sellRefusals() throws Exception {
        // TNT is blacklisted, prices run from 10 to 1000, at most 2 listings are allowed, listing
        // costs 5, and auctions are off.
        try (Harness h = Harness.start(dir, "listing.blacklist.materials", List.of("TNT"),
                "listing.min-price", 10, "listing.max-price", 1000, "listing.default-max-listings", 2,
                "listing.listing-fee", 5, "auction.enabled", false)) {
            h.act("join Alice");
            // An empty hand is refused before the price is looked at.
            say(h, "Alice", "Hold the item you want to sell in your main hand.", "cmd Alice ja sell 10");
            h.act("give Alice STONE 1");
            say(h, "Alice", "'abc' is not a valid price.", "cmd Alice ja sell abc");
            say(h, "Alice", "The price must be at least $10.00.", "cmd Alice ja sell 9.99");
            say(h, "Alice", "The price may be at most $1,000.00.", "cmd Alice ja sell 1001");
            say(h, "Alice", "Auctions are disabled.", "cmd Alice ja auction 10");
            say(h, "Alice", "Tnt cannot be sold here.", "give Alice TNT 1", "cmd Alice ja sell 10");
            // The TNT sits inside the shulker box's block state, so the blacklist check must look
            // at a container's contents.
            h.sync(() -> {
                ItemStack box = new ItemStack(Material.SHULKER_BOX);
                box.editMeta(m -> {
                    ShulkerBox state = (ShulkerBox) ((BlockStateMeta) m).getBlockState();
                    state.getSnapshotInventory().addItem(new ItemStack(Material.TNT));
                    ((BlockStateMeta) m).setBlockState(state);
                });
                h.player("Alice").getInventory().setItemInMainHand(box);
                return null;
            });
            say(h, "Alice", "Tnt cannot be sold here.", "cmd Alice ja sell 10");
            // A bundle holding TNT is refused in the same way.
            h.sync(() -> {
                ItemStack bundle = new ItemStack(Material.BUNDLE);
                bundle.editMeta(m -> ((BundleMeta) m).addItem(new ItemStack(Material.TNT)));
                h.player("Alice").getInventory().setItemInMainHand(bundle);
                return null;
            });
            say(h, "Alice", "Tnt cannot be sold here.", "cmd Alice ja sell 10");
            h.act("money Alice 4.99");
            h.act("give Alice STONE 1");
            // A balance of 4.99 cannot pay the fee of 5; the stone stays in hand and no row is
            // written.
            say(h, "Alice", "You cannot afford the listing fee of $5.00.", "cmd Alice ja sell 10");
            assertTrue(inv(h, "Alice").contains("hand 1 STONE"));
            assertEquals(0, h.queryLong("SELECT COUNT(*) FROM ja_listings"));

            h.act("money Alice 100");
            assertTrue(say(h, "Alice", "Listed", "cmd Alice ja sell 10").contains(
                    "Listing fee: $5.00. After the 5% sales fee you get $9.50."));
            // 100 − 5 = 95, the listing fee.
            assertEquals("$95.00", h.money("Alice"));
            say(h, "Alice", "Listed", "give Alice STONE 1", "cmd Alice ja sell 10");
            say(h, "Alice", "You already have 2 active listings.", "give Alice STONE 1", "cmd Alice ja sell 10");
            // The number in the message is the limit in force, not the count: the player has 2
            // active listings, but limit.1 gives a limit of 1.
            say(h, "Alice", "You already have 1 active listings.", "perm Alice justauction.limit.1 true",
                    "cmd Alice ja sell 10");
            // With limit.1 and limit.3 both granted, a third listing goes through, so the higher
            // limit applies.
            h.act("perm Alice justauction.limit.3 true");
            say(h, "Alice", "Listed", "cmd Alice ja sell 10");
            say(h, "Alice", "You already have 3 active listings.", "give Alice STONE 1", "cmd Alice ja sell 10");
            // The bypass permission lifts the limit completely.
            h.act("perm Alice justauction.bypass.limit true");
            say(h, "Alice", "Listed", "cmd Alice ja sell 10");
            // Without justauction.sell, the command is hidden as unknown.
            h.act("perm Alice justauction.sell false", "give Alice STONE 1");
            say(h, "Alice", "Unknown or incomplete command", "cmd Alice ja sell 10");
            // Four are active: two under the default limit, a third under limit.3 and a fourth
            // with the bypass.
            assertEquals(4, h.queryLong("SELECT COUNT(*) FROM ja_listings WHERE status = 'ACTIVE'"));
            // Three more fees of 5 after 95 leave 80.
            assertEquals("$80.00", h.money("Alice"));
        }
    }

    @Test
    void auctionAndBuyRefusals() throws Exception {
        try (Harness h = Harness.start(dir)) {
            h.act("join Alice", "join Bob", "join Carol", "give Alice GOLD_INGOT 1");
            // A buyout equal to the starting bid is refused; it must be strictly higher.
            say(h, "Alice", "The buyout must be above the starting bid of $100.00",
                    "cmd Alice ja auction 100 100");
            say(h, "Alice", "Auction #1 started: 1x Gold Ingot, starting bid $100.00, buyout $500.00, ends in 1d 0h",
                    "cmd Alice ja auction 100 500");
            // $500.00 is stored as 50000, so amounts are kept in cents.
            assertEquals(50000, h.queryLong("SELECT buyout FROM ja_listings WHERE id = 1 AND kind = 'AUCTION'"));
            say(h, "Alice", "Listed", "give Alice DIAMOND_SWORD 1", "cmd Alice ja sell 150");

            h.act("money Bob 149.99", "cmd Bob ja");
            h.awaitView("Bob", "Diamond Sword");
            h.act("click Bob 0");
            h.awaitView("Bob", "Confirm Purchase");
            // 149.99 is below 150; after the refusal, the menu goes back to the main view.
            say(h, "Bob", "You cannot afford $150.00.", "click Bob 11");
            h.awaitView("Bob", "Auction House");
            // The first buyer reopens the confirm menu for the same listing while the second buys
            // it, so confirming afterwards finds the listing gone.
            h.act("money Bob 1000", "click Bob 0", "cmd Carol ja");
            h.awaitView("Carol", "Diamond Sword");
            h.act("click Carol 0");
            h.awaitView("Carol", "Confirm Purchase");
            say(h, "Carol", "You bought", "click Carol 11");
            say(h, "Bob", "That listing is no longer available.", "click Bob 11");
            // The failed purchase took no money and gave no sword.
            assertEquals("$1,000.00", h.money("Bob"));
            assertFalse(inv(h, "Bob").contains("DIAMOND_SWORD"));
        }
    }

    @Test
    void adminRemove() throws Exception {
        try (Harness h = Harness.start(dir)) {
            h.act("join Alice", "join Bob", "join Admin op", "give Alice GOLD_INGOT 1");
            say(h, "Alice", "Auction #1 started", "cmd Alice ja auction 100");
            say(h, "Bob", "You bid $100.00", "cmd Bob ja bid 1 100");
            assertEquals("$900.00", h.money("Bob"));
            // Removing an auction that has a bid refunds the bidder and sends the item to the
            // seller's claims.
            say(h, "Admin", "Listing #1 of Alice removed; the item went to their claims.",
                    "cmd Admin ja admin remove 1");
            h.await("Bob", "Auction #1 was removed by an admin; your bid of $100.00 was refunded.");
            h.await("Alice", "An admin removed one of your listings");
            h.await(() -> h.money("Bob").equals("$1,000.00"), "Bob's refund");
            assertEquals(1, h.queryLong("SELECT COUNT(*) FROM ja_claims WHERE reason = 'ADMIN_REMOVED'"));

            say(h, "Alice", "Listed", "give Alice DIAMOND_SWORD 1", "cmd Alice ja sell 150");
            say(h, "Bob", "Unknown or incomplete command", "cmd Bob ja admin remove 2");
            say(h, "console", "Listing #2 of Alice removed", "cmd console ja admin remove 2");
            // The removed listing is marked CANCELLED, and a second ADMIN_REMOVED claim is added.
            assertEquals(1, h.queryLong("SELECT COUNT(*) FROM ja_listings WHERE id = 2 AND status = 'CANCELLED'"));
            assertEquals(2, h.queryLong("SELECT COUNT(*) FROM ja_claims WHERE reason = 'ADMIN_REMOVED'"));
            // A listing that is no longer active cannot be removed again.
            say(h, "console", "Listing #2 is not active.", "cmd console ja admin remove 2");
            say(h, "Admin", "There is no listing #99.", "cmd Admin ja admin remove 99");
        }
    }
}
