package me.fennoto.justauction.service;

import java.util.UUID;

import me.fennoto.justauction.model.Listing;

import org.jspecify.annotations.Nullable;

/** Outcomes of auction operations. */
public final class Results {

    private Results() {}

    public enum SellStatus {
        SUCCESS,
        PRICE_TOO_LOW,
        PRICE_TOO_HIGH,
        LIMIT_REACHED,
        CANNOT_AFFORD_FEE,
        ITEM_GONE,
        /** Another operation is in flight. */
        BUSY,
        ERROR,
        AUCTIONS_DISABLED,
        BAD_BUYOUT,
        /** A hook refused the listing. */
        BLOCKED
    }

    public record SellResult(SellStatus status, @Nullable Listing listing, long listingFee) {}

    public enum BuyStatus {
        SUCCESS,
        NOT_AVAILABLE,
        OWN_LISTING,
        INSUFFICIENT_FUNDS,
        PAYMENT_FAILED,
        /** The seller could not be paid. */
        SELLER_PAYMENT_FAILED,
        DELAYED,
        /** A hook refused the purchase. */
        BLOCKED,
        ERROR
    }

    /** {@link #claimId} is the claim-storage row of the purchased item. */
    public record BuyResult(BuyStatus status, @Nullable Listing listing, long fee, long claimId) {
        public long sellerReceives() {
            // Takes the fee from the listing's final price; with no listing the result is 0.
            return listing == null ? 0 : listing.finalPrice() - fee;
        }

        /** The seller's take for a specific price. */
        public long sellerReceives(long price) {
            // Example: price 1000 with a fee of 50 gives the seller 950. The price is not checked
            // against the listing.
            return price - fee;
        }
    }

    public enum BidStatus {
        SUCCESS,
        NOT_AVAILABLE,
        OWN_LISTING,
        TOO_LOW,
        TOO_HIGH,
        ALREADY_HIGHEST,
        INSUFFICIENT_FUNDS,
        PAYMENT_FAILED,
        OUTBID,
        /** Buyout not enabled for this auction. */
        NO_BUYOUT,
        /** A hook refused the bid. */
        BLOCKED,
        ERROR
    }

    /**
     * @param settled the buyout's purchase result, if any
     * @param previousBidder who was outbid, if anyone; {@code null} otherwise
     * @param previousBid   their previous bid
     */
    public record BidResult(BidStatus status, @Nullable Listing listing, long amount, long minBid,
                            boolean boughtOut, @Nullable BuyResult settled, long expiresAt,
                            @Nullable UUID previousBidder, long previousBid) {}
}
