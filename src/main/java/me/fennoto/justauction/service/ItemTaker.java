package me.fennoto.justauction.service;

import java.util.concurrent.CompletableFuture;

/** Removes an item from a player, and can put it back. */
public interface ItemTaker {
    /** Remove the item from the player; {@code true} only if it was taken. */
    CompletableFuture<Boolean> take();

    /** Return the item to the player. */
    CompletableFuture<Boolean> restore();
}
