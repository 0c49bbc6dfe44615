/*
 * Prints a styled startup banner to the console. print turns each Info field into a named
 * MiniMessage placeholder, converting numbers to text and updateCheck to "on" or "off", and also
 * adds the repo constant. It then renders each fixed template line against those placeholders.
 */
package me.fennoto.justauction.util;

import net.kyori.adventure.text.logger.slf4j.ComponentLogger;
import net.kyori.adventure.text.minimessage.MiniMessage;
import net.kyori.adventure.text.minimessage.tag.resolver.Placeholder;
import net.kyori.adventure.text.minimessage.tag.resolver.TagResolver;

/**
 * The MiniMessage banner printed to the console.
 */
public final class Banner {

    /** Public repo URL, shown in the banner footer. */
    public static final String REPO = "https://repo.example/auction-plugin";

    /**
     * One shared parser, reused for every line of every print call.
     */
    private static final MiniMessage MM = MiniMessage.miniMessage();

    private Banner() {
    }

    /** Everything the banner shows. */
    public record Info(
            String version,
            String minecraft,
            String economyApi,
            String economy,
            String storage,
            int schema,
            String locale,
            int activeListings,
            long startupMs,
            boolean updateCheck) {
    }

    /** Prints the banner through the component logger, one line at a time. */
    public static void print(final ComponentLogger log, final Info i) {
        // Unparsed placeholders insert values as literal text, so a tag-like string in a value
        // such as the economy name is shown as typed, not styled.
        final TagResolver r = TagResolver.resolver(
                Placeholder.unparsed("version", i.version()),
                Placeholder.unparsed("mc", i.minecraft()),
                Placeholder.unparsed("api", i.economyApi()),
                Placeholder.unparsed("economy", i.economy()),
                Placeholder.unparsed("storage", i.storage()),
                Placeholder.unparsed("schema", Integer.toString(i.schema())),
                Placeholder.unparsed("locale", i.locale()),
                Placeholder.unparsed("active", Integer.toString(i.activeListings())),
                Placeholder.unparsed("ms", Long.toString(i.startupMs())),
                Placeholder.unparsed("updates", i.updateCheck() ? "on" : "off"),
                Placeholder.unparsed("repo", REPO));
        // Each line is parsed on its own, so every line restates its colours because styling never
        // carries over. The empty strings give a blank line above and below.
        final String[] lines = {
                "",
                "<dark_gray>  ┌─ <gold><bold>JustAuction</bold> <gray>v<version> <dark_gray>· <gray>Paper <mc>",
                "<dark_gray>  │",
                "<dark_gray>  │  <gray>Economy   <green><api> <dark_gray>→ <white><economy>",
                "<dark_gray>  │  <gray>Storage   <aqua><storage> <dark_gray>(schema v<schema>)",
                "<dark_gray>  │  <gray>Language  <white><locale>   <gray>Updates <white><updates>",
                "<dark_gray>  │  <gray>Listings  <yellow><active> <gray>active",
                "<dark_gray>  │",
                "<dark_gray>  └─ <green>Ready in <ms> ms <dark_gray>·"
                        + " <blue><underlined><repo></underlined>",
                ""
        };
        for (final String line : lines) {
            // One log record per line keeps the box lines aligned under the logger's prefix.
            log.info(MM.deserialize(line, r));
        }
    }
}
