package me.fennoto.justauction.api.event;

import java.math.BigDecimal;
import java.util.UUID;

import me.fennoto.justauction.model.ListingKind;

import org.bukkit.inventory.ItemStack;

/**
 * Fired after a listing has been sold: a fixed-price listing that was bought, or an
 * auction that ended with a bidder. The seller's net payout is
 * {@link #getPrice()} minus {@link #getFee() fee}.
 */
public final class ListingSoldEvent extends AuctionEvent {
    /**
     * Not cancellable: the sale is already done when this fires, so listeners can only observe it.
     */
    private final long listingId;
    private final ListingKind kind;
    private final UUID seller;
    private final UUID buyer;
    private final String buyerName;
    private final ItemStack item;
    private final BigDecimal price;
    /**
     * Taken out of price, so a price of 100 with a fee of 5 pays the seller 95.
     */
    private final BigDecimal fee;

    public ListingSoldEvent(long listingId, ListingKind kind, UUID seller, UUID buyer,
                            String buyerName, ItemStack item, BigDecimal price, BigDecimal fee) {
        this.listingId = listingId;
        this.kind = kind;
        this.seller = seller;
        this.buyer = buyer;
        this.buyerName = buyerName;
        // Held as given; getItem returns clones, so listeners cannot alter the recorded item.
        this.item = item;
        this.price = price;
        this.fee = fee;
    }

    /** Id of the listing that was sold. */
    public long getListingId() { return listingId; }

    /** Whether it was a fixed-price listing or an auction. */
    public ListingKind getKind() { return kind; }

    /** Uuid of the seller. */
    public UUID getSeller() { return seller; }

    /** Uuid of the buyer who got the item. */
    public UUID getBuyer() { return buyer; }

    /** Name of the buyer. */
    public String getBuyerName() { return buyerName; }

    /** A defensive clone of the item that was sold. */
    public ItemStack getItem() { return item.clone(); }

    /** The final sale price. */
    public BigDecimal getPrice() { return price; }

    /** The auction-house fee taken from the price; the seller earns price minus fee. */
    public BigDecimal getFee() { return fee; }
}
