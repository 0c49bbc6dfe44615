/*
 * Turns each auction-service hook call into one of this plugin's Bukkit events, fired
 * synchronously through the plugin manager after the stored item is decoded and minor-unit amounts
 * are converted to BigDecimal. The three allow methods return true unless a listener cancelled the
 * event, so listeners can veto listing, purchase and bidding; sold fires its event and ignores
 * cancellation.
 */
package me.fennoto.justauction;

import java.math.BigDecimal;
import java.util.UUID;

import me.fennoto.justauction.api.event.AuctionBidEvent;
import me.fennoto.justauction.api.event.ListingCreateEvent;
import me.fennoto.justauction.api.event.ListingPurchaseEvent;
import me.fennoto.justauction.api.event.ListingSoldEvent;
import me.fennoto.justauction.model.Listing;
import me.fennoto.justauction.service.AuctionHooks;
import me.fennoto.justauction.service.AuctionService;
import me.fennoto.justauction.util.ItemCodec;

import org.bukkit.Bukkit;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;

/**
 * Binds the service's listing-lifecycle hooks to this plugin's Bukkit events. Cancellable
 * events can veto listing, purchase and bidding; the sold event is informational only.
 */
final class BukkitHooks implements AuctionHooks {

	/** money crosses the seam as minor units; the events speak BigDecimal */
	private static BigDecimal money(long minor) {
		// Scale 2 moves the decimal point two places left: 12345 becomes 123.45 and 5 becomes
		// 0.05.
		return BigDecimal.valueOf(minor, 2);
	}

	private static boolean fire(Event event, boolean cancellable) {
		Bukkit.getPluginManager().callEvent(event);
		// With cancellable false, the short-circuit skips the cast, so the result is true whatever
		// the listeners did.
		return !cancellable || !((Cancellable) event).isCancelled();
	}

	@Override
	public boolean allowList(AuctionService.SellRequest r) {
		// A listing without a buyout passes null to the event, not a zero amount.
		return fire(new ListingCreateEvent(r.seller(), r.sellerName(), ItemCodec.decode(r.item()),
				r.kind(), money(r.price()), r.buyout() == null ? null : money(r.buyout())), true);
	}

	@Override
	public boolean allowPurchase(UUID buyer, String buyerName, Listing l) {
		return fire(new ListingPurchaseEvent(l.id(), buyer, buyerName, l.seller(),
				ItemCodec.decode(l.item()), money(l.price())), true);
	}

	@Override
	public boolean allowBid(UUID bidder, String bidderName, Listing l, long amount, boolean buyout) {
		return fire(new AuctionBidEvent(l.id(), bidder, bidderName, l.seller(), ItemCodec.decode(l.item()),
				money(amount), l.bid() == null ? null : money(l.bid()), buyout), true);
	}

	@Override
	public void sold(Listing l, UUID buyer, String buyerName, long price, long fee) {
		fire(new ListingSoldEvent(l.id(), l.kind(), l.seller(), buyer, buyerName,
				ItemCodec.decode(l.item()), money(price), money(fee)), false);
	}
}
