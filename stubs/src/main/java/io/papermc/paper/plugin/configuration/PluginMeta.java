// Stand-in for Paper's io.papermc.paper.plugin.configuration.PluginMeta (no registry serves Paper): what paper-plugin.yml says about a plugin.
package io.papermc.paper.plugin.configuration;

import org.jspecify.annotations.Nullable;

/** A plugin's declared identity, read from its paper-plugin.yml. */
public interface PluginMeta {

    String getName();

    String getVersion();

    /** The fully qualified name of the plugin's JavaPlugin subclass. */
    String getMainClass();

    @Nullable String getDescription();

    /** "Name vVersion". */
    default String getDisplayName() {
        return getName() + " v" + getVersion();
    }
}
