// Stand-in for Paper's org.bukkit.configuration.file.FileConfiguration (no registry serves Paper): a configuration loaded from and saved to text.
package org.bukkit.configuration.file;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Objects;

import org.bukkit.configuration.Configuration;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.MemoryConfiguration;
import org.jspecify.annotations.Nullable;

/** A configuration with a text form: files are read and written as UTF-8. */
public abstract class FileConfiguration extends MemoryConfiguration {

    protected FileConfiguration() {
    }

    protected FileConfiguration(@Nullable Configuration defaults) {
        super(defaults);
    }

    /** Writes {@link #saveToString()} to the file, creating its parent directories. */
    public void save(File file) throws IOException {
        Objects.requireNonNull(file, "file");
        File parent = file.getAbsoluteFile().getParentFile();
        if (parent != null) {
            Files.createDirectories(parent.toPath());
        }
        Files.writeString(file.toPath(), saveToString(), StandardCharsets.UTF_8);
    }

    public void save(String file) throws IOException {
        save(new File(Objects.requireNonNull(file, "file")));
    }

    /** This configuration as text. */
    public abstract String saveToString();

    /** Replaces all values with those read from the file; a missing file throws FileNotFoundException. */
    public void load(File file) throws FileNotFoundException, IOException, InvalidConfigurationException {
        Objects.requireNonNull(file, "file");
        try (Reader reader = new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8)) {
            load(reader);
        }
    }

    /** Replaces all values with those read from the reader (which is read to its end but not closed). */
    public void load(Reader reader) throws IOException, InvalidConfigurationException {
        Objects.requireNonNull(reader, "reader");
        // Unlike Bukkit, which closes the reader once it has read it, this stub leaves the reader
        // open for the caller to close.
        StringWriter text = new StringWriter();
        (reader instanceof BufferedReader b ? b : new BufferedReader(reader)).transferTo(text);
        loadFromString(text.toString());
    }

    public void load(String file) throws FileNotFoundException, IOException, InvalidConfigurationException {
        load(new File(Objects.requireNonNull(file, "file")));
    }

    /** Replaces all values with those parsed from {@code contents}. */
    public abstract void loadFromString(String contents) throws InvalidConfigurationException;
}
