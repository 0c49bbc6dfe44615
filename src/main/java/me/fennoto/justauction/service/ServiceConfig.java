/*
 * Holds the listing and auction rules; defaults() fills every value, and the five-argument
 * constructor fills the auction ones with the same numbers.
 */
package me.fennoto.justauction.service;

import java.math.BigDecimal;

/** Tunable rules for fixed-price listings and auctions. */
public record ServiceConfig(
    long durationMs,
    BigDecimal feePercent,
    long listingFee,
    long minPrice,
    long maxPrice,
    long auctionDurationMs,
    BigDecimal minIncrementPercent,
    long snipeWindowMs,
    boolean auctionsEnabled
) {

    /** Built-in defaults. */
    public static ServiceConfig defaults() {
        // 48 hours is 172,800,000 ms, 24 hours is 86,400,000 ms, and the 2-minute snipe window is
        // 120,000 ms; both percentages are 5.
        return new ServiceConfig(
            48L * 60 * 60 * 1000,
            new BigDecimal("5"),
            0L,
            100L,
            100_000_000_000L,
            24L * 60 * 60 * 1000,
            new BigDecimal("5"),
            2L * 60 * 1000,
            true
        );
    }

    /** The fixed-price settings; the auction settings take their defaults. */
    public ServiceConfig(long durationMs, BigDecimal feePercent, long listingFee,
                         long minPrice, long maxPrice) {
        this(durationMs, feePercent, listingFee, minPrice, maxPrice,
            24L * 60 * 60 * 1000, new BigDecimal("5"), 2L * 60 * 1000, true);
    }
}
