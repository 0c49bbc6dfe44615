package me.fennoto.justauction.model;

/**
 * Where a listing is in its life.
 * <ul>
 *   <li>{@link #ACTIVE} -- for sale.</li>
 *   <li>{@link #RESERVED} -- a buyer is mid-purchase.</li>
 *   <li>{@link #SOLD} -- sold.</li>
 *   <li>{@link #CANCELLED} -- withdrawn by the seller or an admin.</li>
 *   <li>{@link #EXPIRED} -- ran out without selling.</li>
 * </ul>
 */
public enum ListingStatus {
    ACTIVE,
    /**
     * Sits between ACTIVE and SOLD while a purchase is in progress.
     */
    RESERVED,
    /**
     * SOLD, CANCELLED and EXPIRED are the ending states; no value here leads back from them.
     */
    SOLD,
    CANCELLED,
    EXPIRED
}
