package me.fennoto.justauction.model;

/** Why an item is sitting in claim storage rather than in a player's hands. */
public enum ClaimReason {
    /** Bought or won. */
    PURCHASE,
    /** The listing expired without selling. */
    EXPIRED,
    /** The listing was cancelled. */
    CANCELLED,
    /** An admin removed the listing. */
    ADMIN_REMOVED,
    /** Could not be delivered and was put back into claim storage. */
    RETURNED
}
