// Stand-in for Paper's org.bukkit.configuration.Configuration (no registry serves Paper): a root section with defaults.
package org.bukkit.configuration;

import org.jspecify.annotations.Nullable;

/** The root of a configuration tree; it may carry a second configuration of defaults. */
public interface Configuration extends ConfigurationSection {

    /** Adds a default, creating the defaults configuration when there is none. */
    @Override
    void addDefault(String path, @Nullable Object value);

    /** Sets the configuration consulted by getters without a default argument. */
    void setDefaults(@Nullable Configuration defaults);

    @Nullable Configuration getDefaults();
}
