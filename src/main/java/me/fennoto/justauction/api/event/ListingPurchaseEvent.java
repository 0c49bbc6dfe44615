package me.fennoto.justauction.api.event;

import java.math.BigDecimal;
import java.util.UUID;

import org.bukkit.event.Cancellable;
import org.bukkit.inventory.ItemStack;

/**
 * Fired when a player purchases a fixed-price listing. Cancellable.
 *
 * {@link #getItem()} is a defensive clone, so changing it has no effect on the listing.
 */
public final class ListingPurchaseEvent extends AuctionEvent implements Cancellable {
    /**
     * Every field except cancelled is final; a listener can veto the purchase but not change its
     * price or buyer.
     */
    private final long listingId;
    private final UUID buyer;
    private final String buyerName;
    private final UUID seller;
    private final ItemStack item;
    private final BigDecimal price;
    private boolean cancelled;

    public ListingPurchaseEvent(long listingId, UUID buyer, String buyerName, UUID seller,
                                ItemStack item, BigDecimal price) {
        this.listingId = listingId;
        this.buyer = buyer;
        this.buyerName = buyerName;
        this.seller = seller;
        // Held as given; each getItem call returns a fresh clone, so edits to it never reach the
        // listing.
        this.item = item;
        this.price = price;
    }

    /** Id of the listing being purchased. */
    public long getListingId() { return listingId; }

    /** Uuid of the buyer. */
    public UUID getBuyer() { return buyer; }

    /** Name of the buyer. */
    public String getBuyerName() { return buyerName; }

    /** Uuid of the seller whose listing is being purchased. */
    public UUID getSeller() { return seller; }

    /** A defensive clone of the item being purchased. */
    public ItemStack getItem() { return item.clone(); }

    /** The listing's asking price. */
    public BigDecimal getPrice() { return price; }

    /**
     * A cancelled purchase is meant to leave the listing unsold.
     */
    @Override public boolean isCancelled() { return cancelled; }
    @Override public void setCancelled(boolean cancel) { this.cancelled = cancel; }
}
