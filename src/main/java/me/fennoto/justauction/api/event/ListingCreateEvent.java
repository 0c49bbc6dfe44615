package me.fennoto.justauction.api.event;

import java.math.BigDecimal;
import java.util.UUID;

import me.fennoto.justauction.model.ListingKind;

import org.bukkit.event.Cancellable;
import org.bukkit.inventory.ItemStack;
import org.jspecify.annotations.Nullable;

/**
 * Fired before a new listing is created. Cancellable.
 */
public final class ListingCreateEvent extends AuctionEvent implements Cancellable {
    /**
     * All fields except the cancelled flag are final, so listeners can read the proposed listing
     * but cannot alter its price or item.
     */
    private final UUID seller;
    private final String sellerName;
    private final ItemStack item;
    private final ListingKind kind;
    private final BigDecimal price;
    /**
     * Null when the listing has no buyout; always null for fixed-price listings.
     */
    private final @Nullable BigDecimal buyout;
    private boolean cancelled;

    public ListingCreateEvent(UUID seller, String sellerName, ItemStack item,
                              ListingKind kind, BigDecimal price, @Nullable BigDecimal buyout) {
        this.seller = seller;
        this.sellerName = sellerName;
        // Stored without copying; getItem hands out clones so listeners cannot change the listed
        // stack.
        this.item = item;
        this.kind = kind;
        this.price = price;
        this.buyout = buyout;
    }

    /** Uuid of the seller creating the listing. */
    public UUID getSeller() { return seller; }

    /** Name of the seller. */
    public String getSellerName() { return sellerName; }

    /** A defensive clone of the item being listed. */
    public ItemStack getItem() { return item.clone(); }

    /** Whether this is a fixed-price or an auction listing. */
    public ListingKind getKind() { return kind; }

    /** The listing's asking price, or its opening bid for auctions. */
    public BigDecimal getPrice() { return price; }

    /** The buyout price for an auction, null without a buyout or for fixed-price sales. */
    public @Nullable BigDecimal getBuyout() { return buyout; }

    /**
     * Cancellation is the only thing a listener can change here.
     */
    @Override public boolean isCancelled() { return cancelled; }
    @Override public void setCancelled(boolean cancel) { this.cancelled = cancel; }
}
