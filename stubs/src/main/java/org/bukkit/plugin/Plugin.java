// Stand-in for Paper's org.bukkit.plugin.Plugin (no registry serves Paper): a loaded plugin as the server and other plugins see it.
package org.bukkit.plugin;

import io.papermc.paper.plugin.configuration.PluginMeta;

import java.io.File;
import java.util.logging.Logger;

import org.bukkit.Server;

/** A loaded plugin. */
public interface Plugin {

    String getName();

    Logger getLogger();

    Server getServer();

    boolean isEnabled();

    PluginMeta getPluginMeta();

    /** The plugin's description as the older API gives it, from its {@link #getPluginMeta() meta}. */
    default PluginDescriptionFile getDescription() {
        // Only the version is carried over, unlike Paper's full description.
        return new PluginDescriptionFile(getPluginMeta().getVersion());
    }

    /** The plugin's folder, {@code plugins/<name>} in the server folder. */
    File getDataFolder();
}
