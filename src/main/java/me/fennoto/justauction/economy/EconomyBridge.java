package me.fennoto.justauction.economy;

import java.util.UUID;

/**
 * The economy operations JustAuction uses.
 *
 * <p>Money crosses this boundary in <b>minor units</b> (cents), never as a
 * {@code double}; implementations convert only when calling the economy plugin.
 */
public interface EconomyBridge {

    /** Whether the player can cover {@code minor} cents. */
    boolean has(UUID account, long minor);

    /** Takes {@code minor} cents. Returns whether it happened. */
    boolean withdraw(UUID account, long minor);

    /** Gives {@code minor} cents. Returns whether it happened. */
    boolean deposit(UUID account, long minor);

    /** Formatted for display ({@code "$12.50"}). */
    String format(long minor);
}
