// Stand-in for Paper's org.bukkit.configuration.MemorySection (no registry serves Paper): the in-memory ConfigurationSection with comments.
package org.bukkit.configuration;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.jspecify.annotations.Nullable;

/**
 * A section held in memory: an insertion-ordered map of keys to values or child sections, each
 * key with its block comments (the lines above it) and inline comments.
 */
public class MemorySection implements ConfigurationSection {
    /**
     * Paper reads the path separator from the root configuration's options; this stub has no
     * options and always splits paths at '.'.
     */
    public static final char SEPARATOR = '.';

    /** One key's value and comments. */
    protected static final class Entry {
        Object value;
        List<String> comments = Collections.emptyList();
        List<String> inlineComments = Collections.emptyList();

        Entry(Object value) {
            this.value = value;
        }
    }

    protected final Map<String, Entry> map = new LinkedHashMap<>();
    private final @Nullable Configuration root;
    private final @Nullable ConfigurationSection parent;
    private final String name;
    private final String fullPath;

    /** The root section; only a {@link Configuration} may call this. */
    protected MemorySection() {
        if (!(this instanceof Configuration configuration)) {
            throw new IllegalStateException("A root section must be a Configuration");
        }
        this.root = configuration;
        this.parent = null;
        this.name = "";
        this.fullPath = "";
    }

    /** A child section named {@code name} of {@code parent}. */
    protected MemorySection(ConfigurationSection parent, String name) {
        this.parent = Objects.requireNonNull(parent, "parent");
        this.root = parent.getRoot();
        this.name = Objects.requireNonNull(name, "name");
        this.fullPath = createPath(parent, name);
    }

    /** The path of {@code key} below {@code section}, from the root. */
    public static String createPath(ConfigurationSection section, @Nullable String key) {
        String base = section.getCurrentPath();
        if (key == null || key.isEmpty()) {
            return base;
        }
        return base.isEmpty() ? key : base + SEPARATOR + key;
    }

    // -- navigation --

    /** The section that holds the last key of {@code path}, or null when a parent is missing. */
    private @Nullable MemorySection holder(String path) {
        MemorySection section = this;
        int start = 0;
        int dot;
        while ((dot = path.indexOf(SEPARATOR, start)) != -1) {
            Entry e = section.map.get(path.substring(start, dot));
            if (e == null || !(e.value instanceof MemorySection child)) {
                return null;
            }
            section = child;
            start = dot + 1;
        }
        return section;
    }

    /** Like {@link #holder} but creates (or replaces values by) sections on the way. */
    private MemorySection holderCreating(String path) {
        MemorySection section = this;
        int start = 0;
        int dot;
        while ((dot = path.indexOf(SEPARATOR, start)) != -1) {
            String key = path.substring(start, dot);
            Entry e = section.map.get(key);
            if (e != null && e.value instanceof MemorySection child) {
                section = child;
            } else {
                section = section.putSection(key);
            }
            start = dot + 1;
        }
        return section;
    }

    private static String lastKey(String path) {
        return path.substring(path.lastIndexOf(SEPARATOR) + 1);
    }

    private @Nullable Entry entry(String path) {
        MemorySection section = holder(path);
        return section == null ? null : section.map.get(lastKey(path));
    }

    /** Puts a new empty child section at {@code key}, keeping the key's comments. */
    private MemorySection putSection(String key) {
        MemorySection child = new MemorySection(this, key);
        putValue(key, child);
        return child;
    }

    private void putValue(String key, Object value) {
        Entry e = map.get(key);
        if (e == null) {
            map.put(key, new Entry(value));
        } else {
            e.value = value;
        }
    }

    private @Nullable Object getDefault(String path) {
        Configuration r = getRoot();
        Configuration defaults = r == null ? null : r.getDefaults();
        return defaults == null ? null : defaults.get(createPath(this, path));
    }

    // -- structure --

    @Override
    public Set<String> getKeys(boolean deep) {
        // When the root's copyDefaults option is on, Paper's getKeys and getValues first add the
        // defaults' keys; this stub lists only this section's own entries.
        Set<String> keys = new LinkedHashSet<>();
        for (Map.Entry<String, Entry> e : map.entrySet()) {
            keys.add(e.getKey());
            if (deep && e.getValue().value instanceof MemorySection child) {
                for (String sub : child.getKeys(true)) {
                    keys.add(e.getKey() + SEPARATOR + sub);
                }
            }
        }
        return keys;
    }

    @Override
    public Map<String, Object> getValues(boolean deep) {
        Map<String, Object> values = new LinkedHashMap<>();
        for (Map.Entry<String, Entry> e : map.entrySet()) {
            values.put(e.getKey(), e.getValue().value);
            if (deep && e.getValue().value instanceof MemorySection child) {
                for (Map.Entry<String, Object> sub : child.getValues(true).entrySet()) {
                    values.put(e.getKey() + SEPARATOR + sub.getKey(), sub.getValue());
                }
            }
        }
        return values;
    }

    @Override
    public boolean contains(String path) {
        return contains(path, false);
    }

    @Override
    public boolean contains(String path, boolean ignoreDefault) {
        return (ignoreDefault ? get(path, null) : get(path)) != null;
    }

    @Override
    public boolean isSet(String path) {
        // Paper's isSet also counts defaults when the root's copyDefaults option is on; here only
        // this configuration's own values count.
        return get(path, null) != null;
    }

    @Override
    public String getCurrentPath() {
        return fullPath;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public @Nullable Configuration getRoot() {
        return root;
    }

    @Override
    public @Nullable ConfigurationSection getParent() {
        return parent;
    }

    // -- values --

    @Override
    public @Nullable Object get(String path) {
        return get(path, getDefault(path));
    }

    @Override
    public @Nullable Object get(String path, @Nullable Object def) {
        // Paper's get throws IllegalStateException when the section has no root; this stub reads
        // its map without that check.
        Objects.requireNonNull(path, "path");
        if (path.isEmpty()) {
            return this;
        }
        Entry e = entry(path);
        return e == null ? def : e.value;
    }

    @Override
    public void set(String path, @Nullable Object value) {
        Objects.requireNonNull(path, "path");
        if (path.isEmpty()) {
            throw new IllegalArgumentException("Cannot set the section itself");
        }
        if (value == null) {
            MemorySection section = holder(path);
            if (section != null) {
                section.map.remove(lastKey(path));
            }
            return;
        }
        MemorySection section = holderCreating(path);
        String key = lastKey(path);
        // Paper's set stores any value as given, but this stub turns a Map or another section into
        // a new child section built from a copy, so later changes to the source do not reach it.
        if (value instanceof MemorySection source) {
            section.putSection(key).copyFrom(source);
        } else if (value instanceof ConfigurationSection other) {
            section.createSection(key, other.getValues(false));
        } else if (value instanceof Map<?, ?> m) {
            section.createSection(key, m);
        } else {
            section.putValue(key, value);
        }
    }

    /** Copies the values and comments of {@code source} into this (empty) section. */
    private void copyFrom(MemorySection source) {
        // a snapshot, in case this section lies inside the source
        for (Map.Entry<String, Entry> e : new ArrayList<>(source.map.entrySet())) {
            Object value = e.getValue().value;
            if (value instanceof MemorySection child) {
                putSection(e.getKey()).copyFrom(child);
            } else {
                putValue(e.getKey(), value);
            }
            Entry mine = map.get(e.getKey());
            mine.comments = e.getValue().comments;
            mine.inlineComments = e.getValue().inlineComments;
        }
    }

    @Override
    public ConfigurationSection createSection(String path) {
        Objects.requireNonNull(path, "path");
        if (path.isEmpty()) {
            throw new IllegalArgumentException("Cannot create a section at an empty path");
        }
        return holderCreating(path).putSection(lastKey(path));
    }

    @Override
    public ConfigurationSection createSection(String path, Map<?, ?> values) {
        ConfigurationSection section = createSection(path);
        for (Map.Entry<?, ?> e : values.entrySet()) {
            String key = String.valueOf(e.getKey());
            if (e.getValue() instanceof Map<?, ?> m) {
                section.createSection(key, m);
            } else {
                section.set(key, e.getValue());
            }
        }
        return section;
    }

    @Override
    public @Nullable String getString(String path) {
        Object def = getDefault(path);
        return getString(path, def == null || def instanceof ConfigurationSection ? null : def.toString());
    }

    @Override
    public @Nullable String getString(String path, @Nullable String def) {
        Object value = get(path, def);
        return value == null || value instanceof ConfigurationSection ? def : value.toString();
    }

    @Override
    public boolean isString(String path) {
        return get(path) instanceof String;
    }

    @Override
    public int getInt(String path) {
        return getInt(path, getDefault(path) instanceof Number n ? n.intValue() : 0);
    }

    @Override
    public int getInt(String path, int def) {
        return get(path, def) instanceof Number n ? n.intValue() : def;
    }

    @Override
    public long getLong(String path) {
        return getLong(path, getDefault(path) instanceof Number n ? n.longValue() : 0L);
    }

    @Override
    public long getLong(String path, long def) {
        return get(path, def) instanceof Number n ? n.longValue() : def;
    }

    @Override
    public double getDouble(String path) {
        return getDouble(path, getDefault(path) instanceof Number n ? n.doubleValue() : 0.0);
    }

    @Override
    public double getDouble(String path, double def) {
        return get(path, def) instanceof Number n ? n.doubleValue() : def;
    }

    @Override
    public boolean getBoolean(String path) {
        return getBoolean(path, getDefault(path) instanceof Boolean b && b);
    }

    @Override
    public boolean getBoolean(String path, boolean def) {
        return get(path, def) instanceof Boolean b ? b : def;
    }

    @Override
    public boolean isList(String path) {
        return get(path) instanceof List;
    }

    @Override
    public @Nullable List<?> getList(String path) {
        return getList(path, getDefault(path) instanceof List<?> l ? l : null);
    }

    @Override
    public @Nullable List<?> getList(String path, @Nullable List<?> def) {
        return get(path, def) instanceof List<?> l ? l : def;
    }

    @Override
    public List<String> getStringList(String path) {
        List<?> list = getList(path);
        List<String> out = new ArrayList<>();
        if (list != null) {
            for (Object o : list) {
                if (o instanceof String || o instanceof Number || o instanceof Boolean || o instanceof Character) {
                    out.add(String.valueOf(o));
                }
            }
        }
        return out;
    }

    @Override
    public @Nullable ConfigurationSection getConfigurationSection(String path) {
        Object own = get(path, null);
        if (own != null) {
            return own instanceof ConfigurationSection section ? section : null;
        }
        // Only the defaults have it: an empty section is created here, so writes land in this
        // configuration and reads without a default argument still reach the defaults.
        return getDefault(path) instanceof ConfigurationSection ? createSection(path) : null;
    }

    @Override
    public boolean isConfigurationSection(String path) {
        return get(path) instanceof ConfigurationSection;
    }

    @Override
    public void addDefault(String path, @Nullable Object value) {
        Configuration r = getRoot();
        if (r == null) {
            throw new IllegalStateException("Cannot add a default without a root configuration");
        }
        r.addDefault(createPath(this, path), value);
    }

    // -- comments --

    @Override
    public List<String> getComments(String path) {
        Entry e = entry(path);
        return e == null ? Collections.emptyList() : e.comments;
    }

    @Override
    public List<String> getInlineComments(String path) {
        Entry e = entry(path);
        return e == null ? Collections.emptyList() : e.inlineComments;
    }

    @Override
    public void setComments(String path, @Nullable List<String> comments) {
        Entry e = entry(path);
        if (e != null) {
            e.comments = frozen(comments);
        }
    }

    @Override
    public void setInlineComments(String path, @Nullable List<String> comments) {
        Entry e = entry(path);
        if (e != null) {
            e.inlineComments = frozen(comments);
        }
    }

    /** An unmodifiable copy that may hold null entries (blank lines). */
    private static List<String> frozen(@Nullable List<String> lines) {
        return lines == null || lines.isEmpty() ? Collections.emptyList()
                : Collections.unmodifiableList(new ArrayList<>(lines));
    }

    @Override
    public String toString() {
        Configuration r = getRoot();
        return getClass().getSimpleName() + "[path='" + fullPath + "', root='"
                + (r == null ? null : r.getClass().getSimpleName()) + "']";
    }
}
