package me.fennoto.justauction.config;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Applies the options added by a plugin update to an existing config.yml.
 * Existing values are kept, and a backup is written before any change.
 */
public final class ConfigUpdater {
    public static final String VERSION_KEY = "config-version";

    private ConfigUpdater() {
    }

    /** Merges new defaults into {@code plugin}'s config.yml; returns how many values were added. */
    public static int update(JavaPlugin plugin) {
        Path file = plugin.getDataFolder().toPath().resolve("config.yml");
        YamlConfiguration defaults = new YamlConfiguration();
        try (InputStream in = plugin.getResource("config.yml")) {
            if (in == null) {
                return 0;
            }
            defaults.load(new InputStreamReader(in, StandardCharsets.UTF_8));
        } catch (IOException | InvalidConfigurationException e) {
            plugin.getLogger().warning("Built-in config.yml is broken: " + e.getMessage());
            return 0;
        }
        YamlConfiguration user = new YamlConfiguration();
        try {
            user.load(file.toFile());
        } catch (IOException | InvalidConfigurationException e) {
            plugin.getLogger().warning("Cannot read config.yml for the update check: " + e.getMessage());
            return 0;
        }
        // A config without the version key counts as version 0, so it is always older than any
        // bundled config.
        int have = user.getInt(VERSION_KEY, 0);
        if (have >= defaults.getInt(VERSION_KEY, 1)) {
            return 0;
        }
        try {
            // The backup is written before merge and save, so a failure while saving still leaves
            // the previous file intact; a repeat update from the same version overwrites that
            // backup.
            Files.copy(file, file.resolveSibling("config.yml.bak-v" + have), StandardCopyOption.REPLACE_EXISTING);
            // If the copy throws, nothing is merged or saved and the file on disk stays as it was.
            int added = merge(user, defaults);
            user.save(file.toFile());
            plugin.getLogger().info("config.yml updated to version " + user.getInt(VERSION_KEY)
                    + ": " + added + " new option(s) added (backup: config.yml.bak-v" + have + ")");
            return added;
        } catch (IOException e) {
            plugin.getLogger().warning("Cannot update config.yml: " + e.getMessage()
                    + "; using built-in defaults for new options");
            return 0;
        }
    }

    /**
     * Adds missing keys and their provided comments, leaving existing values
     * (including the user's changed defaults) untouched.
     */
    public static int merge(YamlConfiguration user, YamlConfiguration defaults) {
        int added = 0;
        // Deep keys list parents before their children, so a created section exists before its
        // children are set.
        for (String key : defaults.getKeys(true)) {
            if (key.equals(VERSION_KEY)) {
                continue;
            }
            if (user.contains(key, true)) {
                continue; // present, possibly only as an implicit parent section of an existing child
            }
            // A section gets only an empty section and is not counted, so the returned total
            // counts leaf values only.
            if (defaults.isConfigurationSection(key)) {
                user.createSection(key);
            } else {
                user.set(key, defaults.get(key));
                added++;
            }
            // Comments are copied only for keys that were missing; comments the user has on
            // existing keys stay.
            user.setComments(key, defaults.getComments(key));
            user.setInlineComments(key, defaults.getInlineComments(key));
        }
        // The version is written even when no key was added, so the next start skips the update.
        user.set(VERSION_KEY, defaults.getInt(VERSION_KEY, 1));
        user.setComments(VERSION_KEY, defaults.getComments(VERSION_KEY));
        return added;
    }
}
