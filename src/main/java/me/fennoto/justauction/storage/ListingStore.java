/*
 * Declares the storage operations for listings, claims, refunds and trade history, each returning
 * a CompletableFuture instead of a direct value. Listings move through calls that insert, reserve,
 * stage, complete, cancel, bid on, abort and expire them. Claims hold items owed to a player, and
 * refunds hold amounts tied to a listing. Callers pass in the current time or a cutoff as a
 * millisecond long.
 */
package me.fennoto.justauction.storage;

import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import me.fennoto.justauction.model.Claim;
import me.fennoto.justauction.model.ClaimReason;
import me.fennoto.justauction.model.Listing;
import me.fennoto.justauction.model.ListingKind;
import me.fennoto.justauction.model.Page;
import me.fennoto.justauction.model.Refund;
import me.fennoto.justauction.model.Sort;
import me.fennoto.justauction.model.Transaction;

import org.jspecify.annotations.Nullable;

/**
 * The database boundary for listings, claims, refunds and history. Every call completes
 * asynchronously through a {@link CompletableFuture}.
 */
public interface ListingStore {

    /** Inserts a listing within the seller's active limit; empty if it was not inserted. */
    CompletableFuture<Optional<Listing>> insert(NewListing listing, int activeLimit);

    CompletableFuture<Optional<Listing>> get(long listingId);

    /**
     * search and seller are nullable, so either filter can be left out; offset and limit select
     * one page of the sorted results.
     */
    CompletableFuture<Page<Listing>> browse(@Nullable String search, @Nullable UUID seller,
                                            Sort sort, long nowMs, int offset, int limit);

    CompletableFuture<List<Listing>> activeOf(UUID seller);

    CompletableFuture<Boolean> reserve(long listingId, UUID buyer, long nowMs);

    CompletableFuture<Boolean> setStage(long listingId, int stage);

    CompletableFuture<Boolean> revert(long listingId);

    CompletableFuture<Optional<Long>> complete(long listingId, UUID buyer, String buyerName,
                                               long fee, long nowMs);

    CompletableFuture<CancelOutcome> cancel(long listingId, @Nullable UUID requester,
                                            boolean force, ClaimReason reason);

    /**
     * Takes the bid count the caller last saw along with the snipe window. The answer comes back
     * as a BidOutcome with the acceptance flag, previous bidder and bid, and resulting expiry.
     */
    CompletableFuture<BidOutcome> bid(long listingId, UUID bidder, String bidderName,
                                      long amount, int expectedBidCount, long now,
                                      long snipeWindowMs, boolean endNow);

    CompletableFuture<List<Listing>> dueAuctions(long nowMs, int limit);

    CompletableFuture<Boolean> reserveWinner(long listingId, long nowMs);

    CompletableFuture<Optional<Long>> abortSale(long listingId, long nowMs);

    CompletableFuture<List<Refund>> refundsBefore(long cutoffMs);

    CompletableFuture<Boolean> deleteRefund(long refundId);

    CompletableFuture<List<Expired>> expireDue(long nowMs, int limit);

    CompletableFuture<List<Listing>> reservedBefore(long cutoffMs);

    CompletableFuture<List<Claim>> claims(UUID owner);

    CompletableFuture<Integer> claimCount(UUID owner);

    /**
     * The item arrives as encoded bytes, stored with its material and amount and the reason it is
     * owed.
     */
    CompletableFuture<Long> addClaim(UUID owner, byte[] item, String material, int amount,
                                     ClaimReason reason, long nowMs);

    CompletableFuture<Optional<Claim>> takeClaim(long claimId, UUID owner);

    CompletableFuture<Integer> purgeClaims(long cutoffMs);

    CompletableFuture<List<Transaction>> history(UUID player, int limit);

    /** A listing before it has an id. */
    record NewListing(
        UUID seller, String sellerName,
        byte[] item, String material, int amount, String searchText,
        long price, long createdAt, long expiresAt,
        ListingKind kind, @Nullable Long buyout
    ) {
        /** A fixed-price listing. */
        public NewListing(UUID seller, String sellerName,
                          byte[] item, String material, int amount, String searchText,
                          long price, long createdAt, long expiresAt) {
            // The shorter constructor builds a fixed-price listing with no buyout.
            this(seller, sellerName, item, material, amount, searchText, price,
                createdAt, expiresAt, ListingKind.FIXED, null);
        }
    }

    /** What a cancel did. */
    record Cancelled(Listing listing, long claimId, long refundId) { }

    /**
     * The reasons a cancel can be refused.
     */
    enum CancelFailure { NOT_FOUND, NOT_ACTIVE, NOT_OWNER, HAS_BIDS }

    /**
     * Either part may be null, so callers have to check both.
     */
    record CancelOutcome(@Nullable Cancelled cancelled, @Nullable CancelFailure failure) { }

    /** A listing that expired and the claim created for its owner. */
    record Expired(UUID owner, long claimId, Listing listing) { }

    /** The result of a bid; {@link #rejected()} when it was not accepted. */
    record BidOutcome(boolean accepted, long refundId, @Nullable UUID previousBidder,
                      long previousBid, long expiresAt) {

        /**
         * A refused bid carries no refund, no previous bidder, and zero amounts and expiry, so
         * only accepted is meaningful.
         */
        public static BidOutcome rejected() {
            return new BidOutcome(false, 0, null, 0, 0);
        }
    }
}
