/*
 * Runs the auction house's money and listing flows as chains of CompletableFutures: selling
 * fixed-price or timed listings, buying, bidding with outbid refunds, settling ended auctions,
 * cancelling, paying the refund ledger and recovering stuck reservations. Storage calls go through
 * ListingStore, wrapped by attempt, retry or guard so that failures become results instead of
 * escaping, while every economy call is sent through main onto the scheduler's global task. A
 * purchase journals its progress with setStage, 1 once the buyer is charged and 2 once the seller
 * is paid, and recover reads that stage to decide between reverting, refunding and completing. The
 * inFlight, refundsInFlight and selling sets stop this node from running two flows at once on the
 * same listing, refund entry or seller.
 */
package me.fennoto.justauction.service;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;
import java.util.function.LongSupplier;
import java.util.function.Supplier;
import java.util.logging.Level;
import java.util.logging.Logger;

import me.fennoto.justauction.Scheduler;
import me.fennoto.justauction.economy.EconomyBridge;
import me.fennoto.justauction.economy.Money;
import me.fennoto.justauction.model.ClaimReason;
import me.fennoto.justauction.model.Listing;
import me.fennoto.justauction.model.ListingKind;
import me.fennoto.justauction.model.ListingStatus;
import me.fennoto.justauction.model.Refund;
import me.fennoto.justauction.storage.ListingStore;

import org.jspecify.annotations.Nullable;

/**
 * The auction engine.
 *
 * <p>Every purchase moves through journalled stages so that a crash or a failed
 * deposit does not lose money. A purchase that dies mid-flight is finished by
 * {@link #recoverStuck} instead of being guessed at, and every compensation that
 * cannot be paid is written to the {@link RecoveryLog} so an operator can
 * reconcile the leftovers by hand.
 *
 * <p>This class holds the whole pipeline: selling, buying, bidding, auction
 * settlement, the refund ledger, cancellation and recovery.
 */
public final class AuctionService {

    /**
     * Total attempts retry makes, counting the first: a storage call that keeps failing is tried
     * three times, with two waits of RETRY_DELAY_MS between them, before its failure is passed on.
     */
    private static final int RETRIES = 3;
    /**
     * Pause in milliseconds before each retry, taken on CompletableFuture.delayedExecutor so no
     * thread blocks while waiting; three failed attempts add about 300 ms.
     */
    private static final long RETRY_DELAY_MS = 150;

    private final ListingStore store;
    private final EconomyBridge economy;
    private final Scheduler scheduler;
    private final RecoveryLog recovery;
    private final Logger log;
    /**
     * Current time as a long, compared with expiresAt and added to durations named in
     * milliseconds; it is read afresh at each step, so reservation, completion and claim times
     * reflect when that step ran.
     */
    private final LongSupplier clock;
    /**
     * Resolves a player's name from a UUID where a listing holds no bidder name, and for the buyer
     * when recovery completes a fixed-price sale.
     */
    private final Function<UUID, String> names;
    /**
     * Read with get() at the start of each operation rather than once, so prices, fees, durations
     * and limits follow the configuration in force when that call began; pay and the recovery
     * paths read it again to compute the fee.
     */
    private final Supplier<ServiceConfig> config;

    /** Listings whose purchase or settlement is currently being processed on this node. */
    private final Set<Long> inFlight = ConcurrentHashMap.newKeySet();

    /** Refund ledger entries currently being paid out. */
    private final Set<Long> refundsInFlight = ConcurrentHashMap.newKeySet();

    /**
     * Volatile so hooks set from one thread are seen by checks running in scheduler tasks;
     * defaulting to AuctionHooks.NONE lets every check be called without a null test.
     */
    private volatile AuctionHooks hooks = AuctionHooks.NONE;

    /** Sellers with a listing currently being created. */
    private final Set<UUID> selling = ConcurrentHashMap.newKeySet();

    /**
     * Only stores its collaborators; no storage or economy call happens until a public method
     * runs.
     */
    public AuctionService(ListingStore store, EconomyBridge economy, Scheduler scheduler,
                          RecoveryLog recovery, Logger log, LongSupplier clock,
                          Function<UUID, String> names, Supplier<ServiceConfig> config) {
        this.store = store;
        this.economy = economy;
        this.scheduler = scheduler;
        this.recovery = recovery;
        this.log = log;
        this.clock = clock;
        this.names = names;
        this.config = config;
    }

    public ListingStore store() {
        return store;
    }

    /**
     * Replaces the hooks used by every later allowList, allowPurchase, allowBid and sold call; a
     * flow already past its check keeps the decision it got.
     */
    public void hooks(AuctionHooks hooks) {
        this.hooks = hooks;
    }

    // ---- Selling -------------------------------------------------------------

    /**
     * Everything needed to approve a listing and exactly how to take the item.
     *
     * @param kind    fixed price or timed auction
     * @param buyout  instant-buy price of an auction, {@code null} for none
     */
    public record SellRequest(
            UUID seller, String sellerName,
            byte[] item, String material, int amount, String searchText,
            long price, int maxActive, ItemTaker taker,
            ListingKind kind, @Nullable Long buyout
    ) {
        /** A fixed-price listing. */
        public SellRequest(UUID seller, String sellerName, byte[] item, String material,
                           int amount, String searchText, long price, int maxActive,
                           ItemTaker taker) {
            // Defaults to ListingKind.FIXED with no buyout, so the short form always builds a
            // fixed-price listing.
            this(seller, sellerName, item, material, amount, searchText, price, maxActive,
                    taker, ListingKind.FIXED, null);
        }
    }

    /**
     * Checks return at once without touching storage: price bounds first, then for auctions
     * whether they are enabled and whether the buyout is valid. A buyout must be strictly above
     * the starting price and no higher than maxPrice, so with price 100 a buyout of 100 gives
     * BAD_BUYOUT while 101 passes; a null buyout skips the check.
     */
    public CompletableFuture<Results.SellResult> sell(SellRequest r) {
        ServiceConfig c = config.get();
        if (r.price() < c.minPrice()) {
            return done(new Results.SellResult(Results.SellStatus.PRICE_TOO_LOW, null, 0L));
        }
        if (r.price() > c.maxPrice()) {
            return done(new Results.SellResult(Results.SellStatus.PRICE_TOO_HIGH, null, 0L));
        }
        if (r.kind() == ListingKind.AUCTION) {
            if (!c.auctionsEnabled()) {
                return done(new Results.SellResult(Results.SellStatus.AUCTIONS_DISABLED, null, 0L));
            }
            Long buyout = r.buyout();
            if (buyout != null && (buyout <= r.price() || buyout > c.maxPrice())) {
                return done(new Results.SellResult(Results.SellStatus.BAD_BUYOUT, null, 0L));
            }
        }
        // Only one listing per seller is created at a time.
        if (!selling.add(r.seller())) {
            // A second sell by a seller whose first one is still running gets BUSY at once instead
            // of waiting.
            return done(new Results.SellResult(Results.SellStatus.BUSY, null, 0L));
        }
        // The seller leaves selling on every completion, normal or exceptional; without this a
        // failed sale would leave that seller BUSY for every later attempt.
        return doSell(r, c).whenComplete((res, t) -> selling.remove(r.seller()));
    }

    /**
     * Reads the seller's active listings, refuses at maxActive, then in one scheduler task runs
     * allowList and takes the listing fee, and only after that asks the taker for the item. Each
     * path that fails after the fee was withdrawn calls refund to hand it back.
     */
    private CompletableFuture<Results.SellResult> doSell(SellRequest r, ServiceConfig c) {
        long fee = c.listingFee();
        // This count is a pre-check; store.insert also receives maxActive, and its empty result is
        // reported as LIMIT_REACHED in persist.
        return guard(() -> store.activeOf(r.seller()).thenCompose(active -> {
            if (active.size() >= r.maxActive()) {
                return done(new Results.SellResult(Results.SellStatus.LIMIT_REACHED, null, 0L));
            }
            // -1: blocked by a hook, 0: fee could not be taken, 1: fee paid or none due
            return main(() -> !hooks.allowList(r) ? -1
                    : (fee <= 0 || withdraw(r.seller(), fee) ? 1 : 0))
                    .thenCompose(code -> {
                        if (code < 0) {
                            return done(new Results.SellResult(Results.SellStatus.BLOCKED, null, 0L));
                        }
                        // Nothing was withdrawn on this path; the result carries the fee that was
                        // asked for so the caller can show it. A fee of 0 or less never reaches
                        // withdraw and always yields code 1.
                        if (code == 0) {
                            return done(new Results.SellResult(Results.SellStatus.CANNOT_AFFORD_FEE, null, fee));
                        }
                        // handle rather than thenCompose, so a taker that fails still reaches the
                        // refund branch; each branch yields a future, which thenCompose(f -> f)
                        // below flattens.
                        return r.taker().take().handle((taken, t) -> {
                            if (t != null) {
                                log.log(Level.SEVERE,
                                        "Taking the item from " + r.sellerName() + " failed", t);
                                // The fee that was taken is handed back.
                                return refund(r.seller(), fee, "listing fee")
                                        .thenApply(v -> sellError());
                            }
                            // The taker reported nothing to take, so nothing needs restoring and
                            // only the fee goes back.
                            if (!taken) {
                                return refund(r.seller(), fee, "listing fee")
                                        .thenApply(v -> new Results.SellResult(Results.SellStatus.ITEM_GONE, null, 0L));
                            }
                            return persist(r, c, fee);
                        }).thenCompose(f -> f);
                    });
        }), sellError());
    }

    /**
     * One clock reading gives both the start and the expiry: an auction lasts auctionDurationMs
     * and a fixed listing durationMs, so now 1000 with 60000 expires at 61000. A buyout is dropped
     * for fixed listings even if the request carried one.
     */
    private CompletableFuture<Results.SellResult> persist(SellRequest r, ServiceConfig c, long fee) {
        long now = clock.getAsLong();
        boolean auction = r.kind() == ListingKind.AUCTION;
        long duration = auction ? c.auctionDurationMs() : c.durationMs();
        ListingStore.NewListing n = new ListingStore.NewListing(r.seller(), r.sellerName(), r.item(), r.material(),
                r.amount(), r.searchText(), r.price(), now, now + duration, r.kind(),
                auction ? r.buyout() : null);
        // attempt turns a synchronous throw from insert into a failed future, so both kinds of
        // storage failure take the same rollback path.
        return attempt(() -> store.insert(n, r.maxActive())).handle((created, t) -> {
            if (t != null || created.isEmpty()) {
                if (t != null) {
                    log.log(Level.SEVERE,
                            "Saving listing of " + r.sellerName() + " failed, returning item", unwrap(t));
                }
                // An empty result without an exception means the store refused the insert and is
                // reported as LIMIT_REACHED; an exception is reported as ERROR. Either way the
                // item is returned first and the fee refunded after.
                Results.SellStatus status = t == null ? Results.SellStatus.LIMIT_REACHED : Results.SellStatus.ERROR;
                return returnItem(r).thenCompose(v -> refund(r.seller(), fee, "listing fee"))
                        .thenApply(v -> new Results.SellResult(status, null, 0L));
            }
            return done(new Results.SellResult(Results.SellStatus.SUCCESS, created.get(), fee));
        }).thenCompose(f -> f);
    }

    /** Puts a rolled-back item back into the seller's claims, or into the recovery log. */
    private CompletableFuture<Void> returnItem(SellRequest r) {
        // A null, false or exceptional result from restore all count as not restored, and handle
        // keeps the chain going to the claim fallback instead of failing.
        return r.taker().restore().handle((ok, t) -> ok != null && ok && t == null).thenCompose(restored -> {
            if (restored) {
                return done(null);
            }
            // Fallback: store the item as a RETURNED claim for the seller, and if that also fails,
            // recovery.writeItem keeps the serialized item for an operator. The handle ends with
            // null whether or not the claim was stored, so persist goes on to refund the fee.
            return attempt(() -> store.addClaim(r.seller(), r.item(), r.material(), r.amount(),
                    ClaimReason.RETURNED, clock.getAsLong()).thenApply(id -> null))
                    .handle((v, t) -> {
                        if (t != null) {
                            log.log(Level.SEVERE,
                                    "Cannot return item to " + r.sellerName() + ", writing recovery file", t);
                            recovery.writeItem(r.seller(), r.item(),
                                    "sell failed and claim storage unavailable");
                        }
                        return null;
                    });
        });
    }

    private static Results.SellResult sellError() {
        return new Results.SellResult(Results.SellStatus.ERROR, null, 0L);
    }

    // ---- Buying --------------------------------------------------------------

    public CompletableFuture<Results.BuyResult> buy(UUID buyer, String buyerName, long listingId) {
        // Checks on the listing as read, in order: missing, not ACTIVE or expired gives
        // NOT_AVAILABLE with no listing, then an auction (bids go through bid) and the buyer's own
        // listing are refused. These reads only pre-check; store.reserve below decides whether
        // this buyer gets the listing.
        return guard(() -> store.get(listingId).thenCompose(found -> {
            long now = clock.getAsLong();
            if (found.isEmpty()
                    || found.get().status() != ListingStatus.ACTIVE
                    || found.get().expiresAt() <= now) {
                return done(result(Results.BuyStatus.NOT_AVAILABLE, null, 0L));
            }
            Listing l = found.get();
            if (l.isAuction()) {
                return done(result(Results.BuyStatus.NOT_AVAILABLE, l, 0L));
            }
            if (l.seller().equals(buyer)) {
                return done(result(Results.BuyStatus.OWN_LISTING, l, 0L));
            }

            // Hook and balance check share one scheduler task: 0 blocked, 1 can afford, 2 cannot;
            // has only checks and takes no money.
            return main(() -> {
                if (!hooks.allowPurchase(buyer, buyerName, l)) {
                    return 0;
                }
                return has(buyer, l.price()) ? 1 : 2;
            }).thenCompose(code -> {
                if (code == 0) {
                    return done(result(Results.BuyStatus.BLOCKED, l, 0L));
                }
                if (code == 2) {
                    return done(result(Results.BuyStatus.INSUFFICIENT_FUNDS, l, 0L));
                }
                // The id enters inFlight before reserving so recoverStuck and settleDue skip it
                // while this node works on it; each exit below removes it again.
                inFlight.add(l.id());
                // A false reserve means the store did not grant this buyer the listing, so the
                // result is NOT_AVAILABLE with no money moved.
                return store.reserve(l.id(), buyer, clock.getAsLong()).thenCompose(reserved -> {
                    if (!reserved) {
                        inFlight.remove(l.id());
                        return done(result(Results.BuyStatus.NOT_AVAILABLE, l, 0L));
                    }
                    return pay(l, buyer, buyerName).whenComplete((res, t) -> inFlight.remove(l.id()));
                }).whenComplete((res, t) -> {
                    // Covers a reserve call that failed, where the inner whenComplete never ran;
                    // removing an id already removed does nothing.
                    if (t != null) {
                        inFlight.remove(l.id());
                    }
                });
            });
        }), result(Results.BuyStatus.ERROR, null, 0L));
    }

    /**
     * Moves a reserved listing to completion. The buyer is charged and the charge
     * journalled before the seller is paid, and any failure compensates the buyer.
     */
    private CompletableFuture<Results.BuyResult> pay(Listing l, UUID buyer, String buyerName) {
        // The fee comes from Money.fee on the price and the current feePercent, and the seller
        // gets the rest: if Money.fee returned 50 on a price of 1000, the payout would be 950.
        long fee = Money.fee(l.price(), config.get().feePercent());
        long payout = l.price() - fee;

        // A failed charge moves no money, so the reservation is only reverted and the buyer gets
        // PAYMENT_FAILED.
        return main(() -> withdraw(buyer, l.price())).thenCompose(charged -> {
            if (!charged) {
                return revertQuietly(l.id()).thenApply(v -> result(Results.BuyStatus.PAYMENT_FAILED, l, 0L));
            }
            // Stage 1 records the charge before any payout, so a crash from here on is resolved by
            // recover as a refund. If the stage cannot be written, compensate refunds the buyer at
            // once, passing 0 because the seller got nothing.
            return retry(() -> store.setStage(l.id(), 1)).handle((ok, t) -> {
                if (t != null || !ok) {
                    log.log(Level.SEVERE,
                            "Cannot journal charge of listing " + l.id() + ", compensating", t);
                    return compensate(l, buyer, 0L).thenApply(v -> result(Results.BuyStatus.ERROR, l, 0L));
                }
                return payoutAndComplete(l, buyer, buyerName, fee, payout);
            }).thenCompose(f -> f);
        });
    }

    /** Pays the seller, journals it, then finalizes the sale. */
    private CompletableFuture<Results.BuyResult> payoutAndComplete(Listing l, UUID buyer,
                                                                   String buyerName,
                                                                   long fee, long payout) {
        // A payout of 0 or less counts as paid without calling deposit. A failed deposit means
        // only the buyer has paid, so compensate refunds them with sellerPaid 0.
        return main(() -> payout <= 0 || deposit(l.seller(), payout)).thenCompose(paid -> {
            if (!paid) {
                log.warning("Seller " + l.sellerName() + " could not be paid for listing " + l.id()
                        + "; refunding buyer");
                return compensate(l, buyer, 0L).thenApply(v -> result(Results.BuyStatus.SELLER_PAYMENT_FAILED, l, 0L));
            }
            // Stage 2 records that the seller was paid; if it cannot be saved, compensate takes
            // the payout back from the seller and refunds the buyer, so money does not move beyond
            // what the journal records.
            return retry(() -> store.setStage(l.id(), 2)).handle((ok, t) -> {
                if (t != null || !ok) {
                    log.log(Level.SEVERE,
                            "Cannot journal payout of listing " + l.id() + ", compensating", t);
                    return compensate(l, buyer, payout).thenApply(v -> result(Results.BuyStatus.ERROR, l, 0L));
                }
                // complete finalizes the sale and yields the claim value placed in the result; the
                // sold hook is queued on the scheduler without being awaited, so the buyer's
                // result does not wait on it.
                return retry(() -> store.complete(l.id(), buyer, buyerName, fee, clock.getAsLong()))
                        .handle((claim, t2) -> {
                            if (t2 == null && claim.isPresent()) {
                                scheduler.runGlobal(() -> hooks.sold(l, buyer, buyerName, l.finalPrice(), fee));
                                return new Results.BuyResult(Results.BuyStatus.SUCCESS, l, fee, claim.get());
                            }
                            // Paid but not finalized: the stage is 2 and recovery finishes it.
                            String msg = "Listing " + l.id() + " paid by " + buyerName + " (" + buyer
                                    + ") but the sale could not be finalized; it stays RESERVED at stage 2 "
                                    + "and will be completed by recovery";
                            // Nothing is reversed here because both sides have been paid; the
                            // DELAYED result still carries the fee, and the incident entry lets an
                            // operator follow the sale.
                            log.log(Level.SEVERE, msg, t2);
                            recovery.writeIncident(msg);
                            return result(Results.BuyStatus.DELAYED, l, fee);
                        });
            }).thenCompose(f -> f);
        });
    }

    /**
     * Undoes whatever the sale managed to do, in order: take back the seller's
     * payout, refund the buyer, mark the listing compensated, then release the
     * reservation (or abort the sale of an auction).
     */
    private CompletableFuture<Void> compensate(Listing l, UUID buyer, long sellerPaid) {
        // Clawback and refund run in one scheduler task; a failed clawback does not stop the
        // refund, and each failure is logged and written as an incident. The buyer gets
        // l.finalPrice() back, and markCompensated runs even if that deposit failed, so recovery
        // will not pay it again. Afterwards an auction is aborted and a fixed listing reverted,
        // both of which turn a storage failure into a log line.
        return main(() -> {
            if (sellerPaid > 0 && !withdraw(l.seller(), sellerPaid)) {
                String msg = "Could not take back " + sellerPaid + " minor units from seller "
                        + l.seller() + " after failed sale of listing " + l.id();
                log.severe(msg);
                recovery.writeIncident(msg);
            }
            if (!deposit(buyer, l.finalPrice())) {
                String msg = "Could not refund " + l.finalPrice() + " minor units to buyer " + buyer
                        + " for listing " + l.id();
                log.severe(msg);
                recovery.writeIncident(msg);
            }
            recovery.markCompensated(l.id());
            return null;
        }).thenCompose(v -> l.isAuction() ? abortQuietly(l.id()) : revertQuietly(l.id()));
    }

    /** Reverts a reservation to ACTIVE, retrying; a final failure is only logged. */
    private CompletableFuture<Void> revertQuietly(long id) {
        // retry makes three attempts before the failure reaches the handle below.
        return retry(() -> store.revert(id)).handle((ok, t) -> {
            // On failure the compensation mark stays, which is what makes recover at stage 1 only
            // revert instead of refunding a second time.
            if (t != null) {
                log.log(Level.SEVERE, "Cannot revert listing " + id + " to ACTIVE; recovery will retry", t);
            } else {
                // The reservation is gone, so a compensation mark must not carry over to the
                // listing's next sale.
                recovery.clearCompensated(id);
            }
            return null;
        });
    }

    /**
     * The claim slot is always 0 here; only the SUCCESS path fills it.
     */
    private static Results.BuyResult result(Results.BuyStatus status, Listing listing, long fee) {
        return new Results.BuyResult(status, listing, fee, 0L);
    }

    // ---- Cancel --------------------------------------------------------------

    public CompletableFuture<ListingStore.CancelOutcome> cancel(UUID actor, long listingId) {
        // Delegates entirely to the store with the actor, false and CANCELLED; unlike adminRemove,
        // it pays no refund the cancellation returns.
        return store.cancel(listingId, actor, false, ClaimReason.CANCELLED);
    }

    public CompletableFuture<ListingStore.CancelOutcome> adminRemove(long listingId) {
        // Passes no actor, true and ADMIN_REMOVED; when the outcome has a refund entry (refundId
        // not 0), the listing's bidder is paid their bid through payRefund before the outcome is
        // returned. A failed deposit leaves that entry for processRefunds.
        return store.cancel(listingId, null, true, ClaimReason.ADMIN_REMOVED).thenCompose(outcome -> {
            ListingStore.Cancelled c = outcome.cancelled();
            if (c != null && c.refundId() != 0L) {
                return payRefund(c.refundId(), c.listing().bidder(), c.listing().bid(), c.listing().id())
                        .thenApply(v -> outcome);
            }
            return done(outcome);
        });
    }

    // ---- Recovery ------------------------------------------------------------

    public enum RecoveryAction { REVERTED, REFUNDED_AND_REVERTED, COMPLETED, SKIPPED }

    /**
     * Resolves purchases abandoned in RESERVED state.
     *
     * <p>The persisted stage says exactly how far the sale got, so the action is
     * decided rather than guessed: money taken but no payout yet means the buyer
     * is refunded; the payout happened but the sale was not finalized, so the
     * sale is finalized; nothing was taken, so the listing simply goes back on
     * sale.
     *
     * <p>Listings this node is processing itself are skipped.
     */
    public CompletableFuture<List<RecoveryAction>> recoverStuck(long olderThanMs) {
        // Only reservations older than the cutoff are considered: now 100000 with olderThanMs
        // 30000 looks before 70000, leaving recent purchases alone. Listings are recovered one
        // after another on a single chain, so actions come back in order.
        long cutoff = clock.getAsLong() - olderThanMs;
        return store.reservedBefore(cutoff).thenCompose(stuck -> {
            CompletableFuture<List<RecoveryAction>> chain = done(new ArrayList<>());
            for (Listing l : stuck) {
                // Skipped listings add no entry, so the returned list can be shorter than what
                // reservedBefore found.
                if (inFlight.contains(l.id())) {
                    continue;
                }
                chain = chain.thenCompose(acc -> recover(l).thenApply(a -> {
                    acc.add(a);
                    return acc;
                }));
            }
            return chain;
        });
    }

    /**
     * A reservation with no buyer cannot have moved money, so it is simply reverted; auctions go
     * to recoverAuction and fixed listings are decided by their journalled stage.
     */
    private CompletableFuture<RecoveryAction> recover(Listing l) {
        UUID buyer = l.buyer();
        if (buyer == null) {
            return revertQuietly(l.id()).thenApply(v -> RecoveryAction.REVERTED);
        }
        if (l.isAuction()) {
            return recoverAuction(l, buyer);
        }
        switch (l.stage()) {
            case 0:
                // Nothing was charged; simply put the listing back on sale.
                log.warning("Recovery: listing " + l.id() + " was reserved but not charged, putting it back on sale");
                return revertQuietly(l.id()).thenApply(v -> RecoveryAction.REVERTED);
            case 1:
                if (recovery.isCompensated(l.id())) {
                    // The refund was already paid; just clear the stale reservation.
                    return revertQuietly(l.id()).thenApply(v -> RecoveryAction.REVERTED);
                }
                // The buyer paid, the seller was not. Refund the buyer.
                log.warning("Recovery: listing " + l.id() + " charged " + buyer
                        + " but never paid the seller; refunding");
                // The refund is the listing price, the amount pay withdrew; if the deposit fails
                // nothing is marked or reverted, so the listing stays RESERVED at stage 1, returns
                // SKIPPED, and the next pass tries again.
                return main(() -> deposit(buyer, l.price())).thenCompose(ok -> {
                    if (!ok) {
                        recovery.writeIncident("Recovery could not refund " + l.price()
                                + " to " + buyer + " for listing " + l.id());
                        return done(RecoveryAction.SKIPPED);
                    }
                    // The mark is written before the revert, so if the revert fails the next pass
                    // only reverts instead of refunding twice.
                    recovery.markCompensated(l.id());
                    return revertQuietly(l.id()).thenApply(v -> RecoveryAction.REFUNDED_AND_REVERTED);
                });
            default:
                // Fully paid: finish the sale.
                log.warning("Recovery: listing " + l.id() + " was fully paid, completing the sale for " + buyer);
                // Stage 2 or above: the fee is computed again from the current feePercent and the
                // buyer's name looked up through names; a failed complete gives SKIPPED and the
                // listing waits for the next pass.
                long fee = Money.fee(l.price(), config.get().feePercent());
                return retry(() -> store.complete(l.id(), buyer, names.apply(buyer), fee, clock.getAsLong()))
                        .handle((claim, t) -> t == null && claim.isPresent()
                                ? RecoveryAction.COMPLETED : RecoveryAction.SKIPPED);
        }
    }

    /**
     * Recovery for an auction that has a winner: the stage decides between
     * finishing the sale, aborting it and settling it again.
     */
    private CompletableFuture<RecoveryAction> recoverAuction(Listing l, UUID winner) {
        // The fee is taken from finalPrice, as in settle, and the name falls back to names when
        // bidderName is null.
        long fee = Money.fee(l.finalPrice(), config.get().feePercent());
        String name = l.bidderName() != null ? l.bidderName() : names.apply(winner);
        if (l.stage() >= 2) {
            // Fully paid; finish the sale.
            log.warning("Recovery: auction " + l.id() + " was fully paid, completing the sale for " + winner);
            return retry(() -> store.complete(l.id(), winner, name, fee, clock.getAsLong()))
                    .handle((claim, t) -> t == null && claim.isPresent()
                            ? RecoveryAction.COMPLETED : RecoveryAction.SKIPPED);
        }
        // Compensated below stage 2 means the winner was already refunded, so the auction is only
        // aborted.
        if (recovery.isCompensated(l.id())) {
            return abortQuietly(l.id()).thenApply(v -> RecoveryAction.REFUNDED_AND_REVERTED);
        }
        // The winner paid, the seller was not. payoutAndComplete journals both
        // steps and compensates the winner itself if the payout cannot land.
        log.warning("Recovery: auction " + l.id() + " ended with a winner but the seller was not paid; settling again");
        // Only the payout half is redone, because placeBid withdrew the winner's money when the
        // bid was placed. SELLER_PAYMENT_FAILED means payoutAndComplete already compensated the
        // winner; other statuses such as ERROR or DELAYED become SKIPPED.
        return payoutAndComplete(l, winner, name, fee, l.finalPrice() - fee).thenApply(res -> switch (res.status()) {
            case SUCCESS -> RecoveryAction.COMPLETED;
            case SELLER_PAYMENT_FAILED -> RecoveryAction.REFUNDED_AND_REVERTED;
            default -> RecoveryAction.SKIPPED;
        });
    }

    private CompletableFuture<Void> abortQuietly(long id) {
        // After three failed attempts the log line is the only trace, and the future still
        // completes with null.
        return retry(() -> store.abortSale(id, clock.getAsLong())).handle((claim, t) -> {
            if (t != null) {
                log.log(Level.SEVERE, "Cannot abort auction " + id + "; recovery will retry", t);
            }
            return null;
        });
    }

    // ---- Bidding -------------------------------------------------------------

    /** The lowest bid currently accepted on an auction. */
    public long minBid(Listing l) {
        // With no bid yet the starting price itself is accepted; after a bid, Money.nextBid
        // derives the minimum from the current bid and minIncrementPercent.
        return l.bid() == null ? l.price() : Money.nextBid(l.bid(), config.get().minIncrementPercent());
    }

    public CompletableFuture<Results.BidResult> bid(UUID bidder, String bidderName, long listingId, long requested,
                                                    boolean buyoutRequested) {
        // Only an ACTIVE, unexpired auction can be bid on, and the seller cannot bid on their own.
        return guard(() -> store.get(listingId).thenCompose(found -> {
            long now = clock.getAsLong();
            if (found.isEmpty()
                    || !found.get().isAuction()
                    || found.get().status() != ListingStatus.ACTIVE
                    || found.get().expiresAt() <= now) {
                return done(bidFail(Results.BidStatus.NOT_AVAILABLE, null, 0L, 0L));
            }
            Listing l = found.get();
            if (l.seller().equals(bidder)) {
                return done(bidFail(Results.BidStatus.OWN_LISTING, l, requested, 0L));
            }
            long minBid = minBid(l);
            long amount = requested;
            boolean buyout = buyoutRequested;
            // An explicit buyout uses the buyout price whatever was requested, and a plain bid at
            // or above it becomes a buyout: with buyout 500, a request of 600 is charged 500 and
            // ends the auction, while 499 stays a normal bid.
            if (buyout) {
                if (l.buyout() == null) {
                    return done(bidFail(Results.BidStatus.NO_BUYOUT, l, requested, minBid));
                }
                amount = l.buyout();
            } else if (l.buyout() != null && requested >= l.buyout()) {
                // A bid reaching the buyout price is a buyout.
                amount = l.buyout();
                buyout = true;
            }
            // The current highest bidder may not raise their own bid but may still buy out.
            if (!buyout && bidder.equals(l.bidder())) {
                return done(bidFail(Results.BidStatus.ALREADY_HIGHEST, l, amount, minBid));
            }
            // maxPrice is checked on the final amount, after any switch to the buyout price.
            if (amount > config.get().maxPrice()) {
                return done(bidFail(Results.BidStatus.TOO_HIGH, l, amount, minBid));
            }
            // A buyout is above the current bid by definition, even where the minimum bid is not.
            if (!buyout && amount < minBid) {
                return done(bidFail(Results.BidStatus.TOO_LOW, l, amount, minBid));
            }
            return placeBid(bidder, bidderName, l, amount, minBid, buyout);
        }), bidFail(Results.BidStatus.ERROR, null, 0L, 0L));
    }

    /** Takes the bid from the bidder, saves it and refunds whoever was outbid. */
    private CompletableFuture<Results.BidResult> placeBid(UUID bidder, String bidderName, Listing l, long amount,
                                                          long minBid, boolean buyout) {
        // One scheduler task runs hook, balance and withdrawal: 0 blocked, 1 cannot afford, 2
        // withdraw failed, 3 money taken. The bid is paid up front, so each failure after code 3
        // refunds it.
        return main(() -> {
            if (!hooks.allowBid(bidder, bidderName, l, amount, buyout)) {
                return 0;
            }
            if (!has(bidder, amount)) {
                return 1;
            }
            return withdraw(bidder, amount) ? 3 : 2;
        }).thenCompose(code -> {
            switch (code) {
                case 0:
                    return done(bidFail(Results.BidStatus.BLOCKED, l, amount, minBid));
                case 1:
                    return done(bidFail(Results.BidStatus.INSUFFICIENT_FUNDS, l, amount, minBid));
                case 2:
                    return done(bidFail(Results.BidStatus.PAYMENT_FAILED, l, amount, minBid));
                default: {
                    long snipe = config.get().snipeWindowMs();
                    // The store receives the bid count read with the listing, the current time and
                    // the snipe window; its outcome reports whether the bid was accepted, the new
                    // expiry and any previous bidder to refund.
                    return attempt(() -> store.bid(l.id(), bidder, bidderName, amount, l.bidCount(),
                            clock.getAsLong(), snipe, buyout)).handle((outcome, t) -> {
                        if (t != null) {
                            log.log(Level.SEVERE,
                                    "Saving bid on auction " + l.id() + " failed, refunding " + bidderName,
                                    unwrap(t));
                            return refund(bidder, amount, "bid")
                                    .thenApply(v -> bidFail(Results.BidStatus.ERROR, l, amount, minBid));
                        }
                        // A rejected bid gets its amount refunded and is reported as OUTBID.
                        if (!outcome.accepted()) {
                            return refund(bidder, amount, "bid")
                                    .thenApply(v -> bidFail(Results.BidStatus.OUTBID, l, amount, minBid));
                        }
                        // The outbid player is paid from the ledger entry the store returned;
                        // payRefund does nothing when there is no entry.
                        return payRefund(outcome.refundId(), outcome.previousBidder(), outcome.previousBid(),
                                l.id()).thenCompose(v -> {
                            // A buyout is settled at once with settle, whose BuyResult is attached
                            // to the bid result; settle yields null when it settled nothing, such
                            // as when the winner reservation was not granted.
                            if (!buyout) {
                                return done(new Results.BidResult(Results.BidStatus.SUCCESS, l, amount, minBid,
                                        false, null, outcome.expiresAt(), outcome.previousBidder(),
                                        outcome.previousBid()));
                            }
                            // A buyout ends the auction at once.
                            return settle(l.id()).thenApply(settled -> new Results.BidResult(
                                    Results.BidStatus.SUCCESS, l, amount, minBid, true, settled,
                                    outcome.expiresAt(), outcome.previousBidder(), outcome.previousBid()));
                        });
                    }).thenCompose(f -> f);
                }
            }
        });
    }

    /**
     * Failure results carry no settlement, no expiry and no previous bidder.
     */
    private static Results.BidResult bidFail(Results.BidStatus status, Listing l, long amount, long minBid) {
        return new Results.BidResult(status, l, amount, minBid, false, null, 0L, null, 0L);
    }

    // ---- Refund ledger -------------------------------------------------------

    /**
     * Pays one refund ledger entry and deletes it. An unpaid entry stays in the
     * ledger and is retried later.
     */
    private CompletableFuture<Void> payRefund(long refundId, UUID player, long amount, long listingId) {
        // A zero id or missing player means there is no ledger entry to pay.
        if (refundId == 0L || player == null) {
            return done(null);
        }
        // An entry already being paid on this node is skipped, so adminRemove, placeBid and
        // processRefunds cannot deposit it twice at once; the id leaves the set on every
        // completion, so a later pass can retry an unpaid entry.
        if (!refundsInFlight.add(refundId)) {
            return done(null);
        }
        // The deposit comes before the delete, so a paid entry whose delete fails stays in the
        // ledger and would be paid again, which is why that case is written as an incident.
        return main(() -> deposit(player, amount)).thenCompose(ok -> {
            if (!ok) {
                log.warning("Could not refund " + amount + " minor units to " + player + " (auction " + listingId
                        + "); it stays in the refund ledger and is retried");
                return done((Void) null);
            }
            return retry(() -> store.deleteRefund(refundId)).handle((deleted, t) -> {
                if (t != null) {
                    String msg = "Refund " + refundId + " of " + amount + " to " + player
                            + " was paid but could not be deleted from the ledger; delete it by hand or it is paid again";
                    log.log(Level.SEVERE, msg, t);
                    recovery.writeIncident(msg);
                }
                return null;
            });
        }).whenComplete((v, t) -> refundsInFlight.remove(refundId));
    }

    /** Pays ledger refunds older than the given age; returns how many were processed. */
    public CompletableFuture<Integer> processRefunds(long olderThanMs) {
        // The count includes every entry handed to payRefund, whether paid, left after a failed
        // deposit or skipped as in flight: three pending entries give 3 even if one deposit
        // failed. Entries are paid one after another on a single chain.
        return store.refundsBefore(clock.getAsLong() - olderThanMs).thenCompose(pending -> {
            CompletableFuture<Integer> chain = done(0);
            for (Refund r : pending) {
                chain = chain.thenCompose(n -> payRefund(r.id(), r.player(), r.amount(), r.listingId())
                        .thenApply(v -> n + 1));
            }
            return chain;
        });
    }

    // ---- Auction settlement --------------------------------------------------

    /** Settles up to {@code limit} ended auctions that have a winner. */
    public CompletableFuture<List<Results.BuyResult>> settleDue(int limit) {
        // Ended auctions come from dueAuctions, capped by limit, and are settled one at a time;
        // null results are left out of the list, and guard turns an unexpected failure into an
        // empty list.
        return guard(() -> store.dueAuctions(clock.getAsLong(), limit).thenCompose(due -> {
            CompletableFuture<List<Results.BuyResult>> chain = done(new ArrayList<>());
            for (Listing l : due) {
                if (inFlight.contains(l.id())) {
                    continue;
                }
                chain = chain.thenCompose(acc -> settle(l.id()).thenApply(res -> {
                    if (res != null) {
                        acc.add(res);
                    }
                    return acc;
                }));
            }
            return chain;
        }), new ArrayList<>());
    }

    /** Reserves an auction for its highest bidder and pays the seller; {@code null} if nothing was settled. */
    private CompletableFuture<Results.BuyResult> settle(long id) {
        return guard(() -> store.get(id).thenCompose(found -> {
            // Reads the listing fresh so the winner and finalPrice are those in storage now; an
            // auction without a bidder has nothing to settle.
            if (found.isEmpty() || !found.get().isAuction() || found.get().bidder() == null) {
                return done(null);
            }
            Listing l = found.get();
            inFlight.add(id);
            // A false reserveWinner returns null without touching money. The winner paid at bid
            // time, so settlement goes straight to payoutAndComplete, where a failed payout
            // refunds the winner and aborts the auction.
            return store.reserveWinner(id, clock.getAsLong()).thenCompose(reserved -> {
                if (!reserved) {
                    inFlight.remove(id);
                    return done(null);
                }
                UUID winner = l.bidder();
                long fee = Money.fee(l.finalPrice(), config.get().feePercent());
                return payoutAndComplete(l, winner, l.bidderName() != null ? l.bidderName() : names.apply(winner),
                        fee, l.finalPrice() - fee).whenComplete((res, t) -> inFlight.remove(id));
            }).whenComplete((res, t) -> {
                // Covers a failed reserveWinner call, where the inner whenComplete never ran.
                if (t != null) {
                    inFlight.remove(id);
                }
            });
        }), null);
    }

    // ---- Internals -----------------------------------------------------------

    /** Runs money work on the main thread and returns its result to any thread. */
    private <T> CompletableFuture<T> main(Supplier<T> work) {
        // The future is completed from the scheduler task, and any throw from the work, not only
        // RuntimeException, becomes an exceptional completion; non-async stages chained on it then
        // run on the completing thread.
        CompletableFuture<T> f = new CompletableFuture<>();
        scheduler.runGlobal(() -> {
            try {
                f.complete(work.get());
            } catch (Throwable t) {
                f.completeExceptionally(t);
            }
        });
        return f;
    }

    /**
     * A failed deposit here is logged and written as an incident but not retried; an amount of 0
     * or less, such as a zero listing fee, skips the scheduler entirely.
     */
    private CompletableFuture<Void> refund(UUID player, long amount, String what) {
        if (amount <= 0) {
            return done(null);
        }
        return main(() -> {
            if (!deposit(player, amount)) {
                String msg = "Could not refund " + what + " of " + amount + " minor units to " + player;
                log.severe(msg);
                recovery.writeIncident(msg);
            }
            return null;
        });
    }

    // Money calls are isolated so a throwing economy provider can never stall a
    // listing mid-flight. These run on the main thread.

    private boolean has(UUID p, long amount) {
        // A throwing provider counts as lacking the money, so callers report INSUFFICIENT_FUNDS.
        try {
            return economy.has(p, amount);
        } catch (RuntimeException e) {
            log.log(Level.SEVERE, "Economy has() threw", e);
            return false;
        }
    }

    private boolean withdraw(UUID p, long amount) {
        try {
            // A throw counts as a failed withdrawal, so callers treat the player as not charged.
            return economy.withdraw(p, amount);
        } catch (RuntimeException e) {
            log.log(Level.SEVERE, "Economy withdraw() threw", e);
            return false;
        }
    }

    private boolean deposit(UUID p, long amount) {
        try {
            // A throw takes the same path as a false return: compensation, an incident or a ledger
            // retry, depending on the caller.
            return economy.deposit(p, amount);
        } catch (RuntimeException e) {
            log.log(Level.SEVERE, "Economy deposit() threw", e);
            return false;
        }
    }

    /** Runs a storage operation, reporting a synchronous throw as a failed future. */
    private static <T> CompletableFuture<T> attempt(Supplier<CompletableFuture<T>> op) {
        // Only RuntimeException is converted; the future op returns is passed through as it is,
        // failed or not.
        try {
            return op.get();
        } catch (RuntimeException e) {
            return CompletableFuture.failedFuture(e);
        }
    }

    /** Retries a storage operation a few times before giving up. */
    private <T> CompletableFuture<T> retry(Supplier<CompletableFuture<T>> op) {
        return retry(op, RETRIES);
    }

    /**
     * Each failed attempt schedules the next after RETRY_DELAY_MS and forwards its result into
     * out; with 3 attempts the calls run as 3, 2, 1, and the last failure completes out with the
     * unwrapped cause.
     */
    private <T> CompletableFuture<T> retry(Supplier<CompletableFuture<T>> op, int attempts) {
        CompletableFuture<T> out = new CompletableFuture<>();
        attempt(op).whenComplete((value, t) -> {
            if (t == null) {
                out.complete(value);
            } else if (attempts <= 1) {
                out.completeExceptionally(unwrap(t));
            } else {
                CompletableFuture.delayedExecutor(RETRY_DELAY_MS, TimeUnit.MILLISECONDS)
                        .execute(() -> retry(op, attempts - 1).whenComplete((v2, t2) -> {
                            if (t2 == null) {
                                out.complete(v2);
                            } else {
                                out.completeExceptionally(unwrap(t2));
                            }
                        }));
            }
        });
        return out;
    }

    /** Converts an unexpected exception into the given fallback instead of escaping. */
    private <T> CompletableFuture<T> guard(Supplier<CompletableFuture<T>> flow, T fallback) {
        // Only a failed future or a synchronous throw from flow is caught; result statuses such as
        // ERROR pass through, and the logged failure has its CompletionException wrapper removed.
        return attempt(flow).exceptionally(t -> {
            log.log(Level.SEVERE, "Unexpected failure in auction flow", unwrap(t));
            return fallback;
        });
    }

    private static <T> CompletableFuture<T> done(T value) {
        return CompletableFuture.completedFuture(value);
    }

    private static Throwable unwrap(Throwable t) {
        // Dependent stages wrap exceptions in CompletionException; removing that layer makes logs
        // and retry failures show the storage or economy exception itself.
        return t instanceof CompletionException && t.getCause() != null
                ? t.getCause() : t;
    }
}
