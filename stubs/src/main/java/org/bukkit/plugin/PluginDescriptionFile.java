// Stand-in for Paper's org.bukkit.plugin.PluginDescriptionFile (no registry serves Paper): a plugin's description as the older API gives it.
package org.bukkit.plugin;

/** What a plugin declares about itself; here only its version. */
public final class PluginDescriptionFile {

    private final String version;

    public PluginDescriptionFile(String version) {
        this.version = version;
    }

    public String getVersion() {
        return version;
    }
}
