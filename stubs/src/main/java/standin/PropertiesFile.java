// Part of the stand-in server (no registry serves Paper): the small files it keeps in the server folder.
package standin;

import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

/** Reads and writes the stand-in's state files (balances, player names) as properties. */
final class PropertiesFile {

    private PropertiesFile() {
    }

    /** The file's entries; none when it does not exist. */
    static Properties read(Path file) {
        Properties saved = new Properties();
        if (Files.exists(file)) {
            try (Reader in = Files.newBufferedReader(file)) {
                saved.load(in);
            } catch (IOException e) {
                throw new UncheckedIOException("Cannot read " + file, e);
            }
        }
        return saved;
    }

    static void write(Path file, Properties entries, String comment) {
        try (Writer w = Files.newBufferedWriter(file)) {
            entries.store(w, comment);
        } catch (IOException e) {
            throw new UncheckedIOException("Cannot write " + file, e);
        }
    }
}
