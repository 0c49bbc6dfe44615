// Stand-in for Paper's org.bukkit.configuration.ConfigurationSection (no registry serves Paper): a tree of values addressed by dotted paths.
package org.bukkit.configuration;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jspecify.annotations.Nullable;

/**
 * A section of a configuration: keys mapping to values or child sections, addressed by paths
 * such as {@code storage.mariadb.host}. Getters without a default argument fall back to the
 * root configuration's defaults; getters with one use only this configuration's own values.
 */
public interface ConfigurationSection {

    /** The keys of this section, in insertion order; with {@code deep}, also child keys as dotted paths after their parent. */
    Set<String> getKeys(boolean deep);

    /** The values of this section keyed like {@link #getKeys}. */
    Map<String, Object> getValues(boolean deep);

    /** Whether a value (own or default) exists at the path. */
    boolean contains(String path);

    /** Whether a value exists at the path; with {@code ignoreDefault}, only own values count. */
    boolean contains(String path, boolean ignoreDefault);

    /** Whether this configuration itself holds a value at the path. */
    boolean isSet(String path);

    /** The full path of this section from the root ("" for the root). */
    String getCurrentPath();

    /** The last key of this section's path ("" for the root). */
    String getName();

    @Nullable Configuration getRoot();

    @Nullable ConfigurationSection getParent();

    /** The value at the path, else the default, else null. */
    @Nullable Object get(String path);

    /** The own value at the path, else {@code def}. */
    @Nullable Object get(String path, @Nullable Object def);

    /** Sets a value, creating parent sections; null removes it, a Map becomes a section. */
    void set(String path, @Nullable Object value);

    /** Creates an empty section at the path, replacing any value there. */
    ConfigurationSection createSection(String path);

    /** Creates a section at the path filled from {@code map}. */
    ConfigurationSection createSection(String path, Map<?, ?> map);

    @Nullable String getString(String path);

    @Nullable String getString(String path, @Nullable String def);

    boolean isString(String path);

    int getInt(String path);

    int getInt(String path, int def);

    long getLong(String path);

    long getLong(String path, long def);

    double getDouble(String path);

    double getDouble(String path, double def);

    boolean getBoolean(String path);

    boolean getBoolean(String path, boolean def);

    boolean isList(String path);

    @Nullable List<?> getList(String path);

    @Nullable List<?> getList(String path, @Nullable List<?> def);

    /** The list at the path with its scalar entries as strings; an empty list when absent. */
    List<String> getStringList(String path);

    @Nullable ConfigurationSection getConfigurationSection(String path);

    boolean isConfigurationSection(String path);

    /** Adds a default value to the root configuration's defaults. */
    void addDefault(String path, @Nullable Object value);

    /**
     * The comment lines above the key (without "#"); a null entry is a blank line. Never null;
     * empty when there are none or the key does not exist.
     */
    List<String> getComments(String path);

    /** The comment after the key's value on the same line. Never null. */
    List<String> getInlineComments(String path);

    /** Sets the comments above an existing key; null means none. */
    void setComments(String path, @Nullable List<String> comments);

    /** Sets the inline comments of an existing key; null means none. */
    void setInlineComments(String path, @Nullable List<String> comments);
}
