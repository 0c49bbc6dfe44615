package me.fennoto.justauction.model;

/** How a listing is sold. {@link #FIXED} is an instant buy; {@link #AUCTION} takes bids. */
public enum ListingKind {
    /**
     * Bought at once for the listed price.
     */
    FIXED,
    /**
     * Takes bids until it expires; the bid, when set, becomes the final price.
     */
    AUCTION
}
