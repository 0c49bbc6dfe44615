// Stand-in for Paper's org.bukkit.configuration.file.YamlConfigurationOptions (no registry serves Paper): how a YamlConfiguration is saved.
package org.bukkit.configuration.file;

import org.jspecify.annotations.Nullable;

/** Options of one {@link YamlConfiguration}, applied when it is saved. */
public final class YamlConfigurationOptions {

    boolean copyDefaults;
    @Nullable String header;

    YamlConfigurationOptions() {
    }

    /** Whether saving writes the defaults that have no value of their own, as values. */
    public YamlConfigurationOptions copyDefaults(boolean value) {
        copyDefaults = value;
        return this;
    }

    /** Comment lines written at the top of the file, followed by a blank line; null for none. */
    public YamlConfigurationOptions header(@Nullable String value) {
        header = value;
        return this;
    }
}
