/*
 * Tests Blacklist.findBlocked on ItemNode trees: blocked materials are found by either name at any
 * depth inside containers, and containers nested too deep are refused.
 */
package me.fennoto.justauction.service;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.junit.jupiter.api.Test;

class BlacklistTest {

    private static ItemNode box(ItemNode... contents) {
        return new ItemNode("SHULKER_BOX", List.of(contents));
    }

    @Test
    void findsBlockedMaterialsByEitherNameAndInsideContainers() {
        Blacklist list = new Blacklist(Set.of("minecraft:bedrock"), true);
        // The entry minecraft:bedrock matches the lowercase bedrock item and is reported as
        // BEDROCK.
        assertEquals(Optional.of("BEDROCK"), list.findBlocked(ItemNode.of("bedrock")));
        assertEquals(Optional.of("BEDROCK"),
                list.findBlocked(box(ItemNode.of("DIRT"), new ItemNode("BUNDLE", List.of(ItemNode.of("BEDROCK"))))));
        assertEquals(Optional.empty(), list.findBlocked(box(ItemNode.of("DIRT"))));
        // with the content check off only the item itself counts
        assertEquals(Optional.empty(), new Blacklist(Set.of("BEDROCK"), false).findBlocked(box(ItemNode.of("BEDROCK"))));
    }

    @Test
    void refusesNestingBeyondTheDepthCap() {
        Blacklist list = new Blacklist(Set.of(), true);
        ItemNode eight = ItemNode.of("DIRT");
        for (int i = 0; i < 8; i++) {
            eight = box(eight);
        }
        // Eight boxes around the dirt still pass; a ninth gives NESTING_TOO_DEEP, even with
        // nothing blacklisted.
        assertEquals(Optional.empty(), list.findBlocked(eight));
        assertEquals(Optional.of("NESTING_TOO_DEEP"), list.findBlocked(box(eight)));
    }
}
