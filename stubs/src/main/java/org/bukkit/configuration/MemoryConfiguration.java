// Stand-in for Paper's org.bukkit.configuration.MemoryConfiguration (no registry serves Paper): an in-memory root configuration.
package org.bukkit.configuration;

import org.jspecify.annotations.Nullable;

/** A configuration held in memory, with optional defaults. */
public class MemoryConfiguration extends MemorySection implements Configuration {
    protected @Nullable Configuration defaults;

    public MemoryConfiguration() {
    }

    public MemoryConfiguration(@Nullable Configuration defaults) {
        this.defaults = defaults;
    }

    @Override
    public void addDefault(String path, @Nullable Object value) {
        if (defaults == null) {
            defaults = new MemoryConfiguration();
        }
        defaults.set(path, value);
    }

    @Override
    public void setDefaults(@Nullable Configuration defaults) {
        // Null clears the defaults here; Bukkit's MemoryConfiguration throws on null.
        this.defaults = defaults;
    }

    @Override
    public @Nullable Configuration getDefaults() {
        return defaults;
    }

    @Override
    public @Nullable ConfigurationSection getParent() {
        return null;
    }
}
