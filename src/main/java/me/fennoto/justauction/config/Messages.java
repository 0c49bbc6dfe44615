package me.fennoto.justauction.config;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.MiniMessage;
import net.kyori.adventure.text.minimessage.tag.resolver.Placeholder;
import net.kyori.adventure.text.minimessage.tag.resolver.TagResolver;

import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * MiniMessage text lookup with three layers: the user's pack, the pack bundled
 * for the configured locale, and the English pack as the last resort - so a
 * missing key degrades to English (and is reported once) instead of breaking
 * the plugin.
 */
public final class Messages {
    private static final MiniMessage MM = MiniMessage.miniMessage();

    private final YamlConfiguration user;
    private final YamlConfiguration bundledLocale;
    private final YamlConfiguration bundledEnglish;
    private final Logger log;
    private final Set<String> reportedMissing = ConcurrentHashMap.newKeySet();

    private Messages(YamlConfiguration user, YamlConfiguration bundledLocale, YamlConfiguration bundledEnglish, Logger log) {
        this.user = user;
        this.bundledLocale = bundledLocale;
        this.bundledEnglish = bundledEnglish;
        this.log = log;
    }

    /** Loads the pack for {@code locale}, materialising the bundled packs in the data folder. */
    public static Messages load(JavaPlugin plugin, String locale) {
        // Everything except lowercase letters and underscores is dropped, so "cs-CZ" becomes
        // "cscz" and the locale can never reach a path outside the data folder.
        String safe = locale.toLowerCase(Locale.ROOT).replaceAll("[^a-z_]", "");
        // Copy the bundled packs to disk so admins can read and edit them.
        for (String bundled : List.of("en", "cs")) {
            File f = new File(plugin.getDataFolder(), "messages_" + bundled + ".yml");
            // Existing copies are never overwritten, so an admin's edits to these files survive
            // restarts.
            if (!f.exists()) {
                plugin.saveResource("messages_" + bundled + ".yml", false);
            }
        }
        File file = new File(plugin.getDataFolder(), "messages_" + safe + ".yml");
        YamlConfiguration user = new YamlConfiguration();
        // A missing or unreadable user file leaves an empty layer, so lookups fall through to the
        // bundled packs.
        if (file.exists()) {
            try {
                user.load(file);
            } catch (IOException | InvalidConfigurationException e) {
                plugin.getLogger().warning("Cannot read " + file.getName() + ": " + e.getMessage()
                        + "; using built-in text");
            }
        } else {
            plugin.getLogger().warning("messages_" + safe + ".yml not found; using English");
        }
        // For an unknown locale the bundled locale layer is empty, and text comes from the user
        // file or English.
        return new Messages(user, bundled(plugin, safe), bundled(plugin, "en"), plugin.getLogger());
    }

    private static YamlConfiguration bundled(JavaPlugin plugin, String locale) {
        YamlConfiguration yaml = new YamlConfiguration();
        try (InputStream in = plugin.getResource("messages_" + locale + ".yml")) {
            if (in != null) {
                yaml.load(new InputStreamReader(in, StandardCharsets.UTF_8));
            }
        } catch (IOException | InvalidConfigurationException e) {
            plugin.getLogger().warning("Built-in messages_" + locale + ".yml is broken: " + e.getMessage());
        }
        return yaml;
    }

    /** The raw MiniMessage string for a key, before placeholders are applied. */
    public String raw(String key) {
        // The first layer holding a string wins: user pack, then bundled locale, then English.
        for (YamlConfiguration source : List.of(user, bundledLocale, bundledEnglish)) {
            String value = source.getString(key);
            if (value != null) {
                return value;
            }
        }
        // The set makes the warning appear once per key even under concurrent lookups; the
        // placeholder text is still returned on every call.
        if (reportedMissing.add(key)) {
            log.warning("Missing message key: " + key);
        }
        // The key is shown in red instead of failing, so a missing text is visible in game.
        return "<red>[" + key + "]";
    }

    public List<String> rawList(String key) {
        for (YamlConfiguration source : List.of(user, bundledLocale, bundledEnglish)) {
            // A list is checked before a single string, and a lone string is returned as a
            // one-line list, so either YAML shape works.
            if (source.isList(key)) {
                return source.getStringList(key);
            }
            if (source.isString(key)) {
                return List.of(source.getString(key, ""));
            }
        }
        if (reportedMissing.add(key)) {
            log.warning("Missing message key: " + key);
        }
        return List.of("<red>[" + key + "]");
    }

    public Component get(String key, TagResolver... resolvers) {
        return render(raw(key), resolvers);
    }

    public List<Component> list(String key, TagResolver... resolvers) {
        return rawList(key).stream().map(line -> render(line, resolvers)).toList();
    }

    /**
     * Every message may reference the "prefix" message as {@code <prefix>}.
     * Passing it as a parsed (not unparsed) placeholder lets the prefix keep its
     * own styling.
     */
    private Component render(String text, TagResolver... resolvers) {
        // The prefix is looked up on every render, so a missing prefix key renders as its red
        // placeholder inside each message.
        TagResolver prefix = Placeholder.parsed("prefix", raw("prefix"));
        return MM.deserialize(text, TagResolver.resolver(prefix, TagResolver.resolver(resolvers)));
    }

    // -- placeholder helpers; text values are inserted unparsed so they cannot add tags --

    public static TagResolver text(String name, String value) {
        return Placeholder.unparsed(name, value);
    }

    public static TagResolver comp(String name, Component value) {
        return Placeholder.component(name, value);
    }
}
