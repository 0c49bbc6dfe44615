/*
 * Checks that reload rereads the config and messages while the server runs, so a new locale and a
 * new minimum price take effect. Also checks that a user file in the data folder overrides one
 * bundled Czech message, while other keys still come from the pack. An unknown key yields a red
 * placeholder, and it is logged only when fetched through get.
 */
package me.fennoto.justauction;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;

import me.fennoto.justauction.config.Messages;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** /ja reload, the language packs and their three layers. */
class LanguageReloadTest {

    @TempDir
    Path dir;

    @Test
    void reloadAppliesConfigAndMessages() throws Exception {
        try (Harness h = Harness.start(dir)) {
            h.act("join Alice op", "join Bob", "give Alice DIAMOND 1");
            // Rewriting the file changes nothing until reload, so the sale of 150 below still
            // passes the old minimum.
            Harness.writeConfig(h.data, "locale", "cs", "listing.min-price", 500);
            h.act("cmd Bob ja reload");
            // Without the permission, reload is hidden as an unknown command.
            h.await("Bob", "Unknown or incomplete command: ja reload");
            h.act("cmd Alice ja sell 150");
            h.await("Alice", "Listed 1x Diamond for $150.00");
            h.act("give Alice DIAMOND 1", "cmd console ja reload");
            h.await("console", "[Aukce] Konfigurace a zprávy znovu načteny.");
            h.act("cmd Alice ja sell 150");
            // After reload, the new minimum of 500 refuses 150, and the refusal is in Czech.
            h.await("Alice", "Cena musí být alespoň $500.00");
            Harness.writeConfig(h.data, "locale", "en");
            h.act("cmd Alice ja reload");
            h.await("Alice", "[AH] Configuration and messages reloaded.");
        }
    }

    @Test
    void czechPackUserOverrideAndMissingKey() throws Exception {
        Path data = dir.resolve("plugins/JustAuction");
        Files.createDirectories(data);
        // Only sell.success is overridden; the price refusal below still comes from the bundled
        // Czech pack.
        Files.writeString(data.resolve("messages_cs.yml"), "sell:\n  success: \"<prefix>Upraveno: <amount>x <item>\"\n");
        try (Harness h = Harness.start(dir, "locale", "cs")) {
            h.act("join Alice", "give Alice DIAMOND 2", "cmd Alice ja sell 0.5");
            h.await("Alice", "[Aukce] Cena musí být alespoň $1.00");
            h.act("cmd Alice ja sell 150");
            h.await("Alice", "[Aukce] Upraveno: 2x Diamond");
            Messages m = h.plugin().messages();
            // raw returns the placeholder without logging, so the one logged line must come from
            // get.
            assertEquals("<red>[no.such.key]", m.raw("no.such.key"));
            m.get("no.such.key");
            assertEquals(1, h.lines.stream().filter(l -> l.contains("Missing message key: no.such.key")).count());
        }
    }
}
