package me.fennoto.justauction.service;

import java.util.List;

/** A Bukkit-free view of one stack and whatever it carries, as checked by {@link Blacklist}. */
public record ItemNode(String material, List<ItemNode> contents) {

    /**
     * Builds a leaf node with no contents; Blacklist never searches below one.
     */
    public static ItemNode of(String material) {
        return new ItemNode(material, List.of());
    }
}
