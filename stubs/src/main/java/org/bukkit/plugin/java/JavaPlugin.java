// Stand-in for Paper's org.bukkit.plugin.java.JavaPlugin (no registry serves Paper): base class of a plugin's main class.
package org.bukkit.plugin.java;

import io.papermc.paper.plugin.configuration.PluginMeta;
import io.papermc.paper.plugin.lifecycle.event.LifecycleEventManager;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.kyori.adventure.text.logger.slf4j.ComponentLogger;

import org.bukkit.Server;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;
import org.jspecify.annotations.Nullable;

import standin.PluginHandle;

/**
 * A plugin's main class. The server creates it with its public no-arg constructor while loading
 * the plugin (creating one any other way fails), then calls onLoad, onEnable and, when the plugin
 * is disabled, onDisable.
 */
public abstract class JavaPlugin implements Plugin {

    private final PluginHandle handle;
    private final File configFile;
    private volatile @Nullable FileConfiguration config;
    private volatile @Nullable ComponentLogger componentLogger;

    public JavaPlugin() {
        this.handle = PluginHandle.claim(getClass());
        this.configFile = new File(handle.dataFolder(), "config.yml");
    }

    public void onLoad() {
    }

    public void onEnable() {
    }

    public void onDisable() {
    }

    @Override
    public final String getName() {
        return handle.meta().getName();
    }

    @Override
    public final PluginMeta getPluginMeta() {
        return handle.meta();
    }

    /** A logger named after the plugin, printing to the server console. */
    @Override
    public final Logger getLogger() {
        return handle.logger();
    }

    /** A logger for components, named after the plugin; it prints to the same console as plain text. */
    public final ComponentLogger getComponentLogger() {
        ComponentLogger logger = componentLogger;
        if (logger == null) {
            logger = ComponentLogger.logger(getName());
            componentLogger = logger;
        }
        return logger;
    }

    @Override
    public final Server getServer() {
        return handle.server();
    }

    @Override
    public final boolean isEnabled() {
        return handle.isEnabled();
    }

    @Override
    public final File getDataFolder() {
        return handle.dataFolder();
    }

    /** Handlers registered here for LifecycleEvents.COMMANDS run after onEnable. */
    public final LifecycleEventManager<Plugin> getLifecycleManager() {
        return handle.lifecycle();
    }

    /** config.yml of the data folder, with the jar's config.yml as defaults; loaded on first use. */
    public FileConfiguration getConfig() {
        FileConfiguration c = config;
        if (c == null) {
            reloadConfig();
            c = config;
        }
        return c;
    }

    /** Reads config.yml again (an unreadable file logs an error and leaves only the defaults). */
    public void reloadConfig() {
        YamlConfiguration fresh = new YamlConfiguration();
        if (configFile.exists()) {
            try {
                fresh.load(configFile);
            } catch (IOException | InvalidConfigurationException e) {
                getLogger().log(Level.SEVERE, "Cannot load " + configFile, e);
            }
        }
        try (InputStream in = getResource("config.yml")) {
            if (in != null) {
                YamlConfiguration defaults = new YamlConfiguration();
                defaults.load(new InputStreamReader(in, StandardCharsets.UTF_8));
                fresh.setDefaults(defaults);
            }
        } catch (IOException | InvalidConfigurationException e) {
            getLogger().log(Level.SEVERE, "Cannot load the built-in config.yml", e);
        }
        config = fresh;
    }

    public void saveConfig() {
        try {
            getConfig().save(configFile);
        } catch (IOException e) {
            getLogger().log(Level.SEVERE, "Could not save config to " + configFile, e);
        }
    }

    /** Copies the jar's config.yml into the data folder unless a config.yml is already there. */
    public void saveDefaultConfig() {
        if (!configFile.exists()) {
            saveResource("config.yml", false);
        }
    }

    /** A file packed in the plugin (its jar or classes folder), or null when there is none. */
    public @Nullable InputStream getResource(String filename) {
        if (filename == null) {
            throw new IllegalArgumentException("Filename cannot be null");
        }
        URL url = handle.resource(filename);
        if (url == null) {
            return null;
        }
        try {
            URLConnection connection = url.openConnection();
            connection.setUseCaches(false);
            return connection.getInputStream();
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Copies a packed file to the same path under the data folder. A file already there is kept
     * (with a warning) unless {@code replace}.
     *
     * @throws IllegalArgumentException when the plugin does not contain the file
     */
    public void saveResource(String resourcePath, boolean replace) {
        if (resourcePath == null || resourcePath.isEmpty()) {
            throw new IllegalArgumentException("ResourcePath cannot be null or empty");
        }
        String path = resourcePath.replace('\\', '/');
        File target = new File(getDataFolder(), path);
        try (InputStream in = getResource(path)) {
            if (in == null) {
                throw new IllegalArgumentException("The embedded resource '" + path
                        + "' cannot be found in " + handle.source());
            }
            if (target.exists() && !replace) {
                getLogger().warning("Could not save " + target.getName() + " to " + target + " because "
                        + target.getName() + " already exists.");
                return;
            }
            Files.createDirectories(target.getParentFile().toPath());
            Files.copy(in, target.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            getLogger().log(Level.SEVERE, "Could not save " + target.getName() + " to " + target, e);
        }
    }

    @Override
    public String toString() {
        return getPluginMeta().getDisplayName();
    }
}
