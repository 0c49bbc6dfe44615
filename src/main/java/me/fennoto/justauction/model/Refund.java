package me.fennoto.justauction.model;

import java.util.UUID;

/** Money owed back to {@code player}, tied to the listing it came from. */
public record Refund(long id, UUID player, long amount, long listingId, long createdAt) {}
