/*
 * Tests the recovery of interrupted purchases. A refund written to ja_refunds while the plugin is
 * stopped is paid at the next start; listings forced into RESERVED at each stage are settled by
 * recoverStuck; and an economy that refuses the seller's deposit makes a purchase roll back.
 * Balances are read as formatted strings, starting from $1,000.00 as the rollback test shows.
 */
package me.fennoto.justauction;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

import me.fennoto.justauction.service.AuctionService.RecoveryAction;

import net.milkbowl.vault.economy.Economy;
import net.milkbowl.vault.economy.EconomyResponse;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.plugin.ServicePriority;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The refund ledger, recovery of stuck purchases and compensation of a failed payout. */
class RecoveryTest {

    @TempDir
    Path dir;

    @Test
    void refundLedgerIsPaidAtStartup() throws Exception {
        Harness first = Harness.start(dir);
        first.act("join Bob");
        String bob = id(first, "Bob");
        // The first server is closed before the row is inserted, so only the next start can pay
        // the refund.
        first.close();
        // The amount is in hundredths: 2500 is $25.00, taking Bob from $1,000.00 to $1,025.00.
        first.sql("INSERT INTO ja_refunds (player, amount, listing_id, created_at) VALUES (?, 2500, 1, 0)", bob);
        try (Harness h = Harness.start(dir)) {
            h.await("Paid 1 pending refund(s) from the ledger");
            h.act("join Bob");
            assertEquals("$1,025.00", h.money("Bob"));
            assertEquals(0, h.queryLong("SELECT COUNT(*) FROM ja_refunds"));
        }
    }

    @Test
    void stuckPurchasesByStage() throws Exception {
        try (Harness h = Harness.start(dir)) {
            h.act("join Alice", "join Bob");
            for (int i = 1; i <= 3; i++) {
                h.act("give Alice DIAMOND 1", "cmd Alice ja sell 100");
                h.await("Alice", "(#" + i + ")");
            }
            // Listing 1 gets stage 0, listing 2 stage 1 and listing 3 stage 2, all reserved for
            // Bob at time 0, which recoverStuck(0) then settles.
            for (int stage = 0; stage < 3; stage++) {
                h.sql("UPDATE ja_listings SET status = 'RESERVED', buyer = ?, stage = ?, reserved_at = 0 WHERE id = ?",
                        id(h, "Bob"), stage, stage + 1);
            }
            // Stage 0 is reverted to ACTIVE, stage 1 refunds Bob $100 and reverts, stage 2
            // completes as a SOLD listing with a transaction for listing 3 and a PURCHASE claim.
            // Bob was never charged here, so the refund alone raises him to $1,100.00.
            List<RecoveryAction> done = h.ctx().service.recoverStuck(0).join();
            assertEquals(List.of(RecoveryAction.REVERTED, RecoveryAction.REFUNDED_AND_REVERTED,
                    RecoveryAction.COMPLETED), done);
            assertEquals(2, h.queryLong("SELECT COUNT(*) FROM ja_listings WHERE id < 3 AND status = 'ACTIVE'"));
            assertEquals(1, h.queryLong("SELECT COUNT(*) FROM ja_listings WHERE id = 3 AND status = 'SOLD'"));
            assertEquals("$1,100.00", h.money("Bob"));
            assertEquals(3, h.queryLong("SELECT listing_id FROM ja_transactions WHERE buyer = ?", id(h, "Bob")));
            assertEquals(1, h.queryLong("SELECT COUNT(*) FROM ja_claims WHERE reason = 'PURCHASE' AND owner = ?",
                    id(h, "Bob")));
            // listing 2, refunded once and back on sale, is charged to a buyer again and stuck
            h.sql("UPDATE ja_listings SET status = 'RESERVED', buyer = ?, stage = 1, reserved_at = 0 WHERE id = 2",
                    id(h, "Bob"));
            // The stage-1 recovery pays the refund again, so Bob reaches $1,200.00.
            assertEquals(List.of(RecoveryAction.REFUNDED_AND_REVERTED), h.ctx().service.recoverStuck(0).join());
            assertEquals("$1,200.00", h.money("Bob"));
        }
    }

    @Test
    void failedSellerPaymentRefundsBuyer() throws Exception {
        try (Harness h = Harness.start(dir)) {
            h.act("join Alice", "join Bob", "give Alice DIAMOND_SWORD 1", "cmd Alice ja sell 150");
            h.await("Alice", "Listed 1x Diamond Sword");
            UUID alice = h.player("Alice").getUniqueId();
            // On the server thread, wraps the current Vault economy and registers the wrapper at
            // Highest priority, so later Economy lookups get the wrapper.
            h.sync(() -> {
                Economy real = Bukkit.getServicesManager().load(Economy.class);
                Bukkit.getServicesManager().register(Economy.class, new RefusingSeller(real, alice), h.plugin(),
                        ServicePriority.Highest);
                return null;
            });
            h.act("cmd Bob ja");
            h.awaitView("Bob", "Diamond Sword");
            h.act("click Bob 0");
            h.awaitView("Bob", "Confirm Purchase");
            // Confirming makes the seller's deposit fail and the buyer get refunded: both balances
            // end at $1,000.00, the listing is ACTIVE again and no transaction is recorded.
            h.act("click Bob 11");
            h.await("Bob", "The seller could not be paid; you were refunded.");
            // count wraps the checked exception, which the await lambda cannot throw.
            h.await(() -> count(h, "SELECT COUNT(*) FROM ja_listings WHERE status = 'ACTIVE'") == 1, "listing ACTIVE");
            assertEquals("$1,000.00", h.money("Bob"));
            assertEquals("$1,000.00", h.money("Alice"));
            assertEquals(0, h.queryLong("SELECT COUNT(*) FROM ja_transactions"));
        }
    }

    /** A Vault economy that refuses every deposit to the seller. */
    private record RefusingSeller(Economy real, UUID seller) implements Economy {
        public boolean isEnabled() {
            return true;
        }

        public String getName() {
            return real.getName();
        }

        public String format(double amount) {
            return real.format(amount);
        }

        public double getBalance(OfflinePlayer p) {
            return real.getBalance(p);
        }

        public boolean has(OfflinePlayer p, double amount) {
            return real.has(p, amount);
        }

        public EconomyResponse withdrawPlayer(OfflinePlayer p, double amount) {
            return real.withdrawPlayer(p, amount);
        }

        /**
         * For the seller returns FAILURE with the amount and a zero balance; every other call goes
         * to the wrapped economy.
         */
        public EconomyResponse depositPlayer(OfflinePlayer p, double amount) {
            return p.getUniqueId().equals(seller)
                    ? new EconomyResponse(amount, 0, EconomyResponse.ResponseType.FAILURE, "refused")
                    : real.depositPlayer(p, amount);
        }
    }

    private static String id(Harness h, String name) {
        return h.player(name).getUniqueId().toString();
    }

    private static long count(Harness h, String sql) {
        try {
            return h.queryLong(sql);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
