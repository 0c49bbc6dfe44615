package me.fennoto.justauction.model;

import java.util.UUID;

/**
 * An item waiting in claim storage for {@code owner}.
 * <p>
 * The {@code item} blob is the serialized stack. {@code material} and {@code amount} are stored
 * alongside it so they can be read without decoding the blob.
 */
public record Claim(
        long id,
        UUID owner,
        byte[] item,
        String material,
        int amount,
        ClaimReason reason,
        long createdAt
) {}
