package me.fennoto.justauction.service;

import java.util.UUID;

import me.fennoto.justauction.model.Listing;

/**
 * Extension points for reacting to auction events and constraining what can be listed, bought,
 * or bid on. Every {@code allow*} method is a gate; {@link #sold} is a notification after the fact.
 */
public interface AuctionHooks {

    /**
     * A hook set that allows everything and ignores sold events.
     */
    AuctionHooks NONE = new AuctionHooks() {};

    /** May this request be listed? */
    default boolean allowList(AuctionService.SellRequest request) {
        return true;
    }

    /** May {@code buyer} buy {@code listing}? */
    default boolean allowPurchase(UUID buyer, String buyerName, Listing listing) {
        return true;
    }

    /** May {@code bidder} bid {@code amount} on {@code listing}? */
    default boolean allowBid(UUID bidder, String bidderName, Listing listing, long amount, boolean buyout) {
        return true;
    }

    /** A sale has completed: {@code buyer} paid {@code price}, of which {@code fee} was the fee. */
    default void sold(Listing listing, UUID buyer, String buyerName, long price, long fee) {}
}
