package me.fennoto.justauction.economy;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Locale;

/**
 * Money handling that never touches a {@code double} for arithmetic.
 *
 * <p>Every price in the system is {@code long} cents. Percentages are applied
 * with {@link BigDecimal}.
 */
public final class Money {

    private Money() {}

    /**
     * Parses {@code "12"}, {@code "12.5"} or {@code "12,50"} into cents, with an
     * optional {@code k}, {@code m} or {@code b} suffix.
     */
    public static long parse(String input) {
        // Comma is a decimal separator here; grouping ("1,000") is not supported.
        String s = input.strip().toLowerCase(Locale.ROOT).replace(',', '.');
        if (s.isEmpty()) {
            throw new NumberFormatException("empty");
        }
        // A k/m/b suffix multiplies the value; decimals combine with it.
        BigDecimal multiplier = BigDecimal.ONE;
        // Only the last character is checked, so a single suffix is allowed; "1kk" leaves "1k",
        // which the pattern then rejects.
        switch (s.charAt(s.length() - 1)) {
            case 'k' -> { multiplier = BigDecimal.valueOf(1_000L);         s = s.substring(0, s.length() - 1); }
            case 'm' -> { multiplier = BigDecimal.valueOf(1_000_000L);     s = s.substring(0, s.length() - 1); }
            case 'b' -> { multiplier = BigDecimal.valueOf(1_000_000_000L); s = s.substring(0, s.length() - 1); }
            default -> {}
        }
        // A leading dot (".50") and a trailing dot ("5.") are legal; a bare separator is not.
        if (!s.matches("\\d*\\.?\\d+|\\d+\\.")) {
            throw new NumberFormatException("not a number: " + input);
        }
        // Rounds to whole cents after applying the suffix, e.g. "1.2345k" is 1234.5, which becomes
        // 1234.50 and then 123450 cents.
        BigDecimal value = new BigDecimal(s).multiply(multiplier).setScale(2, RoundingMode.HALF_UP);
        BigDecimal minor = value.movePointRight(2);
        // Upper bound: Long.MAX_VALUE / 4 cents.
        if (minor.compareTo(BigDecimal.valueOf(Long.MAX_VALUE / 4)) > 0) {
            throw new NumberFormatException("too large");
        }
        return minor.longValueExact();
    }

    /** {@code price * percent / 100} in cents, rounded HALF_UP. */
    public static long fee(long price, BigDecimal percent) {
        // For a price of 1999 cents at 5%, 99.95 rounds HALF_UP to 100 cents. longValueExact
        // throws rather than truncating if the result overflows.
        return BigDecimal.valueOf(price)
                .multiply(percent)
                .movePointLeft(2)
                .setScale(0, RoundingMode.HALF_UP)
                .longValueExact();
    }

    /**
     * Minimum raise over {@code current}: {@code current * (1 + pct/100)} rounded
     * UP, with a step of never less than one cent, so an outbid is always strictly
     * higher.
     */
    public static long nextBid(long current, BigDecimal percent) {
        // CEILING rounds the step up, e.g. 101 cents at 5% gives 5.05, so the step is 6 and the
        // next bid is 107.
        long step = BigDecimal.valueOf(current)
                .multiply(percent)
                .movePointLeft(2)
                .setScale(0, RoundingMode.CEILING)
                .longValueExact();
        // A zero price or zero percent still gives a raise of 1 cent.
        return current + Math.max(1L, step);
    }

    /** Converts a decimal price from an economy plugin to cents, rounding HALF_UP. */
    public static long fromDecimal(BigDecimal amount) {
        // longValueExact throws if the amount does not fit in a long.
        return amount.setScale(2, RoundingMode.HALF_UP).movePointRight(2).longValueExact();
    }

    /** Cents to the 2-decimal double the economy API speaks. */
    public static double toDouble(long minor) {
        // The value is exact at scale 2 before the single lossy conversion to double.
        return BigDecimal.valueOf(minor, 2).doubleValue();
    }
}
