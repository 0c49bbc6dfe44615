package me.fennoto.justauction.api.event;

import java.math.BigDecimal;
import java.util.UUID;

import org.bukkit.event.Cancellable;
import org.bukkit.inventory.ItemStack;
import org.jspecify.annotations.Nullable;

/**
 * Fired when a player bids on (or buys out) an auction. Cancellable.
 *
 * The {@link #getAmount() amount} is what the bidder is about to pay: the new bid
 * for a regular bid, or the buyout price when {@link #isBuyout()} is true.
 */
public final class AuctionBidEvent extends AuctionEvent implements Cancellable {
    /**
     * Fixed at construction; only the cancelled flag changes after the event is built, so
     * listeners all see the same bid details.
     */
    private final long listingId;
    private final UUID bidder;
    private final String bidderName;
    private final UUID seller;
    private final ItemStack item;
    private final BigDecimal amount;
    /**
     * Null means the listing had no bid before this one, so listeners must check it before
     * comparing against the amount.
     */
    private final @Nullable BigDecimal currentBid;
    private final boolean buyout;
    private boolean cancelled;

    public AuctionBidEvent(long listingId, UUID bidder, String bidderName, UUID seller,
                           ItemStack item, BigDecimal amount, @Nullable BigDecimal currentBid,
                           boolean buyout) {
        this.listingId = listingId;
        this.bidder = bidder;
        this.bidderName = bidderName;
        this.seller = seller;
        // Kept as passed; callers of getItem get a clone, so listener edits never reach this
        // stack.
        this.item = item;
        this.amount = amount;
        this.currentBid = currentBid;
        this.buyout = buyout;
    }

    /** Id of the auction being bid on. */
    public long getListingId() { return listingId; }

    /** Uuid of the bidder. */
    public UUID getBidder() { return bidder; }

    /** Name of the bidder. */
    public String getBidderName() { return bidderName; }

    /** Uuid of the seller whose listing is being bid on. */
    public UUID getSeller() { return seller; }

    /** A defensive clone of the item being bid on. */
    public ItemStack getItem() { return item.clone(); }

    /** The amount the bidder is about to pay (bid amount, or buyout price). */
    public BigDecimal getAmount() { return amount; }

    /** The listing's previous high bid, or null when there was no previous bid. */
    public @Nullable BigDecimal getCurrentBid() { return currentBid; }

    /** True when this bid buys the listing out. */
    public boolean isBuyout() { return buyout; }

    /**
     * Starts false; a listener that sets it true is expected to stop the bid, and a later listener
     * can set it back to false.
     */
    @Override public boolean isCancelled() { return cancelled; }
    @Override public void setCancelled(boolean cancel) { this.cancelled = cancel; }
}
