/*
 * Checks that merging a defaults config into a user config adds only the keys the user lacks,
 * brings their block and inline comments along and writes the version key, while the user's own
 * values stay.
 */
package me.fennoto.justauction.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;

class ConfigUpdaterTest {

    @Test
    void mergeAddsOnlyMissingKeysWithTheirCommentsAndSetsTheVersion() throws Exception {
        YamlConfiguration defaults = new YamlConfiguration();
        defaults.loadFromString("""
                locale: en
                listing:
                  # hours a listing stays up
                  duration-hours: 48
                  blacklist:
                    materials: []
                gui:
                  sounds: true # play sounds
                config-version: 2
                """);
        YamlConfiguration user = new YamlConfiguration();
        user.loadFromString("""
                locale: cs
                listing:
                  blacklist:
                    materials: [BEDROCK]
                """);

        // The first merge returns 2 and a repeat of it returns 0, as the second pass finds nothing
        // missing.
        assertEquals(2, ConfigUpdater.merge(user, defaults));
        assertEquals("cs", user.getString("locale"));
        // The user's BEDROCK list is kept over the empty default list, just as cs is kept over en.
        assertEquals(List.of("BEDROCK"), user.getStringList("listing.blacklist.materials"));
        assertEquals(48, user.getInt("listing.duration-hours"));
        assertTrue(user.getBoolean("gui.sounds"));
        assertEquals(List.of("hours a listing stays up"), user.getComments("listing.duration-hours"));
        assertEquals(List.of("play sounds"), user.getInlineComments("gui.sounds"));
        assertEquals(2, user.getInt(ConfigUpdater.VERSION_KEY));
        assertEquals(0, ConfigUpdater.merge(user, defaults));
    }
}
