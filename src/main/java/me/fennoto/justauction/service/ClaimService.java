package me.fennoto.justauction.service;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.logging.Level;
import java.util.logging.Logger;

import me.fennoto.justauction.Scheduler;
import me.fennoto.justauction.model.Claim;
import me.fennoto.justauction.model.ClaimReason;
import me.fennoto.justauction.storage.ListingStore;
import me.fennoto.justauction.util.Inventories;
import me.fennoto.justauction.util.ItemCodec;

import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/**
 * Delivers claim storage back to a player's inventory.
 * <ol>
 *   <li>Check that the item fits before taking anything.</li>
 *   <li>Take the claim row from the store before touching the inventory.</li>
 * </ol>
 * All inventory work happens on the owner's thread via {@link Scheduler#runForEntity}.
 */
public final class ClaimService {

    /**
     * remaining counts the claim that failed and every claim after it that was not attempted.
     */
    public record GiveAllResult(int delivered, int remaining) {}

    private final ListingStore store;
    private final Scheduler scheduler;
    private final Logger log;

    public ClaimService(ListingStore store, Scheduler scheduler, Logger log) {
        this.store = store;
        this.scheduler = scheduler;
        this.log = log;
    }

    /**
     * Hand one claim to the player. Completes with {@code true} if the item reached them,
     * {@code false} if it did not (already taken, no room, or an error).
     */
    public CompletableFuture<Boolean> give(Player player, Claim claim) {
        // The room check has to run on the player's thread. If the player is gone, the retired
        // callback answers false and nothing is taken.
        CompletableFuture<Boolean> fits = new CompletableFuture<>();
        scheduler.runForEntity(player,
                () -> {
                    try {
                        fits.complete(Inventories.canFit(player.getInventory(), ItemCodec.decode(claim.item())));
                    } catch (RuntimeException e) {
                        fits.completeExceptionally(e);
                    }
                },
                () -> fits.complete(false));
        // The fit check must come before takeClaim; a claim taken with no room would only bounce
        // back as a RETURNED row with a new id.
        return fits.thenCompose(ok -> {
            if (!ok) return CompletableFuture.completedFuture(false);
            return store.takeClaim(claim.id(), player.getUniqueId())
                    .thenCompose(taken -> {
                        // An empty result means the row was already taken or is not this player's,
                        // so nothing is handed over.
                        if (taken.isEmpty()) return CompletableFuture.completedFuture(false);
                        return handOver(player, taken.get());
                    });
        }).exceptionally(t -> {
            log.log(Level.SEVERE, "Claim " + claim.id() + " delivery failed; the item stays in claim storage", t);
            return false;
        });
    }

    /** Gives the stack to the player's inventory, falling back to the store if it cannot be delivered. */
    private CompletableFuture<Boolean> handOver(Player player, Claim claim) {
        CompletableFuture<Boolean> done = new CompletableFuture<>();
        scheduler.runForEntity(player, () -> {
            ItemStack item = ItemCodec.decode(claim.item());
            // Room may have changed since the check, so addItem can still leave a part behind.
            Map<Integer, ItemStack> leftover = player.getInventory().addItem(item);
            if (leftover.isEmpty()) {
                done.complete(true);
                return;
            }
            // A single stack is added, so at most one leftover entry can come back.
            ItemStack rest = leftover.values().iterator().next();
            putBack(claim.owner(), rest, done);
        }, () -> putBack(claim.owner(), ItemCodec.decode(claim.item()), done));
        return done;
    }

    /**
     * Stores an undelivered stack back in claim storage as {@link ClaimReason#RETURNED}, and completes
     * {@code done} with {@code false}. If that fails, the failure is logged.
     */
    private void putBack(UUID owner, ItemStack item, CompletableFuture<Boolean> done) {
        // The item comes back as a new row, so its id differs from the claim that was taken.
        store.addClaim(owner, ItemCodec.encode(item), item.getType().name(), item.getAmount(),
                        ClaimReason.RETURNED, System.currentTimeMillis())
                .whenComplete((id, t) -> {
                    if (t != null) {
                        log.log(Level.SEVERE, "Could not return an undeliverable item to claim storage for " + owner, t);
                    }
                    // Completes false even when writing back worked, because the player did not
                    // get the item. Completing every time keeps giveAll from stalling.
                    done.complete(false);
                });
    }

    /** Hand over as much claim storage as fits. Claims are given one at a time, stopping at the first failure. */
    public CompletableFuture<GiveAllResult> giveAll(Player player) {
        // Claims are given in the order the store returns them.
        return store.claims(player.getUniqueId())
                .thenCompose(claims -> step(player, claims, 0, 0));
    }

    private CompletableFuture<GiveAllResult> step(Player player, List<Claim> claims, int index, int delivered) {
        if (index >= claims.size()) {
            return CompletableFuture.completedFuture(new GiveAllResult(delivered, 0));
        }
        // Each give runs only after the previous one has finished, so the fit checks see the
        // inventory with the earlier items already in it.
        return give(player, claims.get(index)).thenCompose(ok -> {
            if (!ok) return CompletableFuture.completedFuture(
                    new GiveAllResult(delivered, claims.size() - index));
            return step(player, claims, index + 1, delivered + 1);
        });
    }
}
