/*
 * Drives the plugin through a Harness with scripted actions ("join", "give", "cmd", "click",
 * "wait") and checks the text rendering of a player's open menu, where each slot is a line such as
 * "  0: 1 STONE ... | Price: $43.00 |". Menus fill in asynchronously, so every check goes through
 * until, which polls the view until all expected fragments are present and returns the text that
 * matched. Each test starts its own harness on a JUnit temp directory and closes it with
 * try-with-resources. The claim and fill helpers write claims straight into the store and pack
 * Alice's inventory, so the full-inventory branches can be reached.
 */
package me.fennoto.justauction;

import static me.fennoto.justauction.MarketTest.inv;
import static me.fennoto.justauction.MarketTest.say;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.Arrays;

import me.fennoto.justauction.model.ClaimReason;
import me.fennoto.justauction.util.ItemCodec;

import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Browse, search, my listings, claims and the live behaviour of menus. */
class MenusTest {

    @TempDir
    Path dir;

    /** Waits until the open menu of {@code who} shows every part; returns the view. */
    static String until(Harness h, String who, String... parts) {
        // A one-element array because a lambda cannot assign a local; it keeps the last view read,
        // so the caller gets the exact text that passed the check rather than a later one.
        String[] v = {""};
        // The method reference is rebuilt on each poll, so every check reads a fresh view and
        // stores it first; the joined parts name the wait if it times out.
        h.await(() -> Arrays.stream(parts).allMatch((v[0] = h.view(who))::contains),
                String.join(", ", parts) + " for " + who);
        return v[0];
    }

    /**
     * Builds the expected line for one stone at a slot: stone(0, "43.00") gives "\n  0: 1 STONE
     * "Stone" | Price: $43.00 |". The leading newline pins the match to the start of a slot line.
     */
    static String stone(int slot, String price) {
        return "\n  " + slot + ": 1 STONE \"Stone\" | Price: $" + price + " |";
    }

    @Test
    void browsePagesSortAndButtons() throws Exception {
        // no redraw by the refresh timer, which would hide a lost reload
        try (Harness h = Harness.start(dir, "gui.refresh-ticks", 72_000)) {
            h.act("join Alice", "join Bob", "give Alice STONE 1");
            // Listing 1 is one stone at $4.00. In the SQL below the price is ((i*7+3)%46+1)*100
            // hundredths; 7 is coprime to 46, so the 45 copies take every price from $1 to $46
            // except $4, and each of the 46 prices appears once. The newest copy, i=45, gives
            // 318%46 = 42, so $43.00 heads the default order.
            say(h, "Alice", "Listed", "cmd Alice ja sell 4");
            // 45 copies of listing 1, each newer; prices and end times are two other orders
            h.sql("INSERT INTO ja_listings (seller, seller_name, item, material, amount, search_text, price,"
                    + " status, created_at, expires_at, kind) WITH RECURSIVE n(i) AS (SELECT 1 UNION ALL"
                    + " SELECT i + 1 FROM n WHERE i < 45) SELECT seller, seller_name, item, material, amount,"
                    + " search_text, ((i * 7 + 3) % 46 + 1) * 100, status, created_at + i,"
                    + " expires_at - ((i * 11 + 5) % 46 + 1) * 60000, kind"
                    + " FROM ja_listings, n WHERE id = 1");
            // Listings 45 and 44 down fill slots 0 to 44 of page 1, so page 2 holds only the
            // oldest, listing 1 at $4.00; slot 53 is the next-page arrow.
            h.act("cmd Bob ja");
            String v = until(h, "Bob", "Page 1/2 (46 listings)", stone(0, "43.00"), "\n  53: 1 ARROW \"Next page\"");
            assertTrue(v.startsWith("view Bob: Auction House (54 slots)"), v);
            assertTrue(v.contains("\n  44: 1 STONE"), v);
            assertTrue(v.contains("| Seller: Alice | Ends in: 1d 23h | Click to buy"), v);
            assertFalse(v.contains("Previous page"), v);
            h.act("click Bob 53");
            v = until(h, "Bob", "Page 2/2", stone(0, "4.00"), "Previous page");
            // Page 2 has a single listing, so slot 1 is empty, and as the last page it has no next
            // arrow.
            assertFalse(v.contains("\n  1: ") || v.contains("Next page"), v);
            h.act("click Bob 45");
            until(h, "Bob", "Page 1/2", stone(0, "43.00"));
            // Slot 46 cycles the sort: Newest, Ending soon, Lowest price, Highest price, then
            // Newest again. Ending soon puts first the copy with the most minutes cut from its
            // end: (i*11+5)%46 is 45 at i=12, priced (87%46)+1 = $42.00; i=37 cuts 45 minutes and
            // costs $33.00.
            h.act("click Bob 46");
            until(h, "Bob", "Now: Ending soon", stone(0, "42.00"), stone(1, "33.00"));
            h.act("click Bob 46");
            // Each price from $1 to $46 occurs once, so lowest starts $1.00, $2.00 and highest
            // $46.00, $45.00.
            until(h, "Bob", "Now: Lowest price", stone(0, "1.00"), stone(1, "2.00"));
            h.act("click Bob 46");
            until(h, "Bob", "Now: Highest price", stone(0, "46.00"), stone(1, "45.00"));
            h.act("click Bob 46");
            // Back on Newest: i=45 at $43.00, then i=44 at (311%46)+1 = $36.00.
            until(h, "Bob", "Now: Newest", stone(0, "43.00"), stone(1, "36.00"));
            // the second click lands while the first one's page is still loading
            h.sync(() -> h.act("click Bob 46", "click Bob 46"));
            until(h, "Bob", "Now: Lowest price", stone(0, "1.00"), stone(1, "2.00"));

            // Slot 47 opens My Listings and 49 there returns; 48 opens Claims and 45 there
            // returns.
            h.act("click Bob 47");
            until(h, "Bob", "My Listings");
            h.act("click Bob 49");
            until(h, "Bob", "Auction House");
            h.act("click Bob 48");
            until(h, "Bob", "view Bob: Claims");
            h.act("click Bob 45");
            until(h, "Bob", "Auction House");

            h.act("cmd Alice ja");
            until(h, "Alice", "Your listing");
            // Clicking one's own listing only sends this message; the Auction House stays open.
            say(h, "Alice", "This is your own listing. Manage it in /ja mylistings.", "click Alice 0");
            assertTrue(h.view("Alice").contains("Auction House"));
        }
    }

    @Test
    void searchFiltersByEveryWord() throws Exception {
        try (Harness h = Harness.start(dir)) {
            h.act("join Alice", "join Bob");
            say(h, "Alice", "Listed", "give Alice DIAMOND_SWORD 1", "cmd Alice ja sell 10");
            say(h, "Alice", "Listed", "give Alice DIAMOND_PICKAXE 1", "cmd Alice ja sell 10");
            say(h, "Alice", "Listed", "give Alice STONE 1 <red>Lucky Rock", "cmd Alice ja sell 10");
            // Every word must match, ignoring case: "diamond sword" excludes the pickaxe, which
            // shares only "diamond".
            h.act("cmd Bob ja search diamond sword");
            String v = until(h, "Bob", "Search: diamond sword", "Diamond Sword", "(1 listings)");
            assertFalse(v.contains("Pickaxe") || v.contains("Lucky"), v);
            // Word order and case don't matter, and the name given with "<red>" markup is matched
            // as "Lucky Rock".
            h.act("cmd Bob ja search ROCK lucky");
            v = until(h, "Bob", "Search: ROCK lucky", "Lucky Rock", "(1 listings)");
            assertFalse(v.contains("Diamond"), v);
            // Slot 50 drops the search; the view then shows a "Search" button and all three
            // listings.
            h.act("click Bob 50");
            until(h, "Bob", "\"Search\"", "(3 listings)", "Diamond Sword", "Diamond Pickaxe", "Lucky Rock");
        }
    }

    @Test
    void myListingsCancel() throws Exception {
        try (Harness h = Harness.start(dir)) {
            h.act("join Alice", "join Bob");
            say(h, "Alice", "Listed", "give Alice DIAMOND_SWORD 1", "cmd Alice ja sell 10");
            say(h, "Alice", "started", "give Alice GOLD_INGOT 1", "cmd Alice ja auction 10");
            say(h, "Alice", "Listed", "give Alice STONE 1", "cmd Alice ja sell 10");
            // Bob bids on listing 2, the auction, which stops it from being cancelled.
            say(h, "Bob", "You bid", "cmd Bob ja bid 2 10");
            h.act("cmd Alice ja mylistings");
            // The auction with bids is at slot 0, the sword at 1 and the stone at 2.
            String v = until(h, "Alice", "My Listings", "\n  0: 1 GOLD_INGOT", "\n  2: 1 STONE");
            assertTrue(v.contains("Has bids; cannot be cancelled\n  1: 1 DIAMOND_SWORD"), v);
            assertTrue(v.contains("Ends in: 1d 23h | Click to cancel\n  2:"), v);
            say(h, "Alice", "An auction with bids cannot be cancelled.", "click Alice 0");
            say(h, "Alice", "Your listing of 1x Diamond Sword was cancelled.", "click Alice 1");
            // A cancelled item returns to the seller's inventory when there is room; the stone
            // then moves up to slot 1.
            h.await(() -> inv(h, "Alice").contains("DIAMOND_SWORD"), "the sword back in Alice's inventory");
            until(h, "Alice", "\n  1: 1 STONE");
            // With all 36 storage slots full, cancelling the stone sends it to claims with reason
            // CANCELLED, and only the auction with bids stays active.
            fill(h, 36);
            say(h, "Alice", "Your inventory is full; the item is waiting in /ja claims.", "click Alice 1");
            assertEquals(1, h.queryLong("SELECT COUNT(*) FROM ja_claims WHERE reason = 'CANCELLED' AND material = 'STONE'"));
            assertEquals(1, h.queryLong("SELECT COUNT(*) FROM ja_listings WHERE status = 'ACTIVE'"));
        }
    }

    @Test
    void claimAllAndClaimsMenu() throws Exception {
        try (Harness h = Harness.start(dir)) {
            h.act("join Alice");
            // With no claims the command reports nothing waiting.
            say(h, "Alice", "Nothing is waiting for you.", "cmd Alice ja claim");
            claim(h, Material.DIAMOND, ClaimReason.PURCHASE);
            claim(h, Material.EMERALD, ClaimReason.PURCHASE);
            say(h, "Alice", "Collected 2 item(s).", "cmd Alice ja claim");
            assertTrue(inv(h, "Alice").contains("EMERALD"));
            // Filling 35 slots leaves slot 35 free, so of the next three claims only the first
            // fits, landing in slot 35; the other two stay in ja_claims.
            fill(h, 35);
            claim(h, Material.GOLD_INGOT, ClaimReason.PURCHASE);
            claim(h, Material.IRON_INGOT, ClaimReason.EXPIRED);
            claim(h, Material.COAL, ClaimReason.ADMIN_REMOVED);
            say(h, "Alice", "Collected 1 item(s); 2 did not fit and are still waiting.", "cmd Alice ja claim");
            assertTrue(inv(h, "Alice").contains("35: 1 GOLD_INGOT"));

            // The Claims menu lists the two waiting items in order with their reasons, plus a
            // Collect all button with their count.
            h.act("cmd Alice ja claims");
            String v = until(h, "Alice", "view Alice: Claims", "Collect all\" | 2 item(s) waiting");
            assertTrue(v.contains("\n  0: 1 IRON_INGOT \"Iron Ingot\" | Reason: Expired | Click to collect"), v);
            assertTrue(v.contains("\n  1: 1 COAL \"Coal\" | Reason: Removed by an admin | Click to collect"), v);
            // Emptying slot 20 lets a single collect succeed, putting the iron in slot 20 and
            // moving the coal to slot 0.
            say(h, "Alice", "There is no room in your inventory.", "click Alice 0");
            h.sync(() -> {
                h.player("Alice").getInventory().setItem(20, null);
                return null;
            });
            say(h, "Alice", "Collected.", "click Alice 0");
            until(h, "Alice", "\n  0: 1 COAL", "1 item(s) waiting");
            assertTrue(inv(h, "Alice").contains("20: 1 IRON_INGOT"));
            // A new claim makes two waiting; freeing slots 21 and 22 lets slot 49, Collect all,
            // take both and empty the table, and 45 leads back.
            claim(h, Material.DIAMOND, ClaimReason.CANCELLED);
            h.act("cmd Alice ja claims");
            until(h, "Alice", "2 item(s) waiting");
            h.sync(() -> {
                h.player("Alice").getInventory().setItem(21, null);
                h.player("Alice").getInventory().setItem(22, null);
                return null;
            });
            say(h, "Alice", "Collected 2 item(s).", "click Alice 49");
            assertEquals(0, h.queryLong("SELECT COUNT(*) FROM ja_claims"));
            h.act("click Alice 45");
            until(h, "Alice", "Auction House");
        }
    }

    @Test
    void liveMenus() throws Exception {
        // With a 1000 ms click cooldown, of two clicks closer than that only the first counts, as
        // the back-to-back sort clicks below show.
        try (Harness h = Harness.start(dir, "gui.refresh-ticks", 20, "gui.click-cooldown-ms", 1000)) {
            h.act("join Alice", "join Bob", "cmd Bob ja");
            until(h, "Bob", "Auction House", "(0 listings)");
            say(h, "Alice", "Listed", "give Alice DIAMOND_SWORD 1", "cmd Alice ja sell 10");
            until(h, "Bob", "(1 listings)", "\n  0: 1 DIAMOND_SWORD");
            // the next redraw is one refresh period (1 s) away, far from the default 5 s
            long start = System.currentTimeMillis();
            say(h, "Alice", "Listed", "give Alice STONE 1", "cmd Alice ja sell 10");
            until(h, "Bob", "(2 listings)");
            // The second listing must show within 3.5 s, which a redraw every second meets.
            assertTrue(System.currentTimeMillis() - start < 3500);
            // Waiting past the cooldown makes the first sort click count while the immediate
            // second is ignored, so the sort moves one step, Newest to Ending soon, not two.
            h.act("click Bob 51", "wait 1.1", "click Bob 46", "click Bob 46", "wait 1.5");
            until(h, "Bob", "Now: Ending soon");
            h.act("click Bob 0");
            until(h, "Bob", "Confirm Purchase");
            // Slots 13 and 15 of the confirm menu, spaced past the cooldown, lead back to the
            // Auction House, and Bob's inventory report must then be exactly one line long.
            h.act("click Bob 13", "wait 1.1", "click Bob 15");
            until(h, "Bob", "Auction House");
            assertEquals(1, h.act("inv Bob").size(), inv(h, "Bob"));
        }
    }

    /**
     * Inserts a claim of one item of the given material for Alice straight into the store; join()
     * blocks until the write finishes, so the next command sees it.
     */
    private static void claim(Harness h, Material m, ClaimReason reason) {
        h.ctx().service.store().addClaim(h.player("Alice").getUniqueId(), ItemCodec.encode(new ItemStack(m)),
                m.name(), 1, reason, System.currentTimeMillis()).join();
    }

    /** Fills the first {@code slots} storage slots of Alice with dirt. */
    private static void fill(Harness h, int slots) {
        // Runs on the server thread and resets every storage slot 0 to 35, so slots from slots on
        // are emptied, while full 64-stacks of dirt leave no room for other items to merge into.
        h.sync(() -> {
            PlayerInventory inv = h.player("Alice").getInventory();
            for (int i = 0; i < 36; i++) {
                inv.setItem(i, i < slots ? new ItemStack(Material.DIRT, 64) : null);
            }
            return null;
        });
    }
}
