package me.fennoto.justauction.model;

import java.util.UUID;

import org.jspecify.annotations.Nullable;

/**
 * A listing in the auction house. Immutable.
 * <p>
 * The item is stored as an opaque byte blob; the material name is stored too.
 *
 * @param buyer   the buyer, if any; {@code null} otherwise.
 * @param bidder  the current high bidder; {@code null} when nobody has bid.
 */
public record Listing(
        long id,
        UUID seller,
        String sellerName,
        byte[] item,
        String material,
        int amount,
        long price,
        ListingStatus status,
        @Nullable UUID buyer,
        int stage,
        long createdAt,
        long expiresAt,
        ListingKind kind,
        @Nullable Long buyout,
        @Nullable Long bid,
        @Nullable UUID bidder,
        @Nullable String bidderName,
        int bidCount
) {
    /**
     * Only AUCTION listings take bids; a FIXED listing is bought outright at its price.
     */
    public boolean isAuction() {
        return kind == ListingKind.AUCTION;
    }

    /** The price a buyer actually pays: the current bid if there is one, the listed price otherwise. */
    public long finalPrice() {
        // Once anyone has bid, the bid wins over the listed price, so an auction settles at its
        // highest bid. Example: price 100, bid 250 gives 250.
        return bid != null ? bid : price;
    }
}
