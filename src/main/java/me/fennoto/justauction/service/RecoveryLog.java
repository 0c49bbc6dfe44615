package me.fennoto.justauction.service;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.Instant;
import java.util.Base64;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A durable record of items that could not be delivered, incidents that need manual attention,
 * and listings already compensated.
 */
public interface RecoveryLog {

    /** Record an item that has no remaining home. */
    void writeItem(UUID owner, byte[] item, String why);

    /** Record something that could not be completed automatically. */
    void writeIncident(String message);

    /** Mark a listing as compensated. */
    void markCompensated(long listingId);

    /** Drop the mark once the compensated reservation is gone, so a later sale is not taken for it. */
    void clearCompensated(long listingId);

    /**
     * Answers from the ids held in memory; the File form loads them again at startup.
     */
    boolean isCompensated(long listingId);

    /** Keeps records in memory. */
    final class InMemory implements RecoveryLog {
        /**
         * These lists are public and can be read while other threads write to them.
         */
        public final List<String> incidents = new CopyOnWriteArrayList<>();
        public final List<UUID> lostItemOwners = new CopyOnWriteArrayList<>();
        private final Set<Long> compensated = ConcurrentHashMap.newKeySet();

        /**
         * Only the owner is recorded; the item bytes and the reason are dropped.
         */
        @Override public void writeItem(UUID owner, byte[] item, String why) { lostItemOwners.add(owner); }
        @Override public void writeIncident(String message) { incidents.add(message); }
        @Override public void markCompensated(long listingId) { compensated.add(listingId); }
        @Override public void clearCompensated(long listingId) { compensated.remove(listingId); }
        @Override public boolean isCompensated(long listingId) { return compensated.contains(listingId); }
    }

    /** Appends to files under a directory. Item stacks are written as base64. */
    final class File implements RecoveryLog {
        private final Path dir;
        /**
         * Protected by the synchronized methods on this object; a plain HashSet would not be
         * thread safe.
         */
        private final Set<Long> compensated = new HashSet<>();

        public File(Path dir) {
            this.dir = dir;
            // Reload the compensated listings so a restart does not forget them.
            try {
                Files.createDirectories(dir);
                Path file = dir.resolve("compensated.txt");
                if (Files.exists(file)) for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
                    // A line that is not a number fails the constructor instead of being skipped.
                    if (!line.isBlank()) compensated.add(Long.parseLong(line.strip()));
                }
            } catch (IOException | NumberFormatException e) {
                throw new IllegalStateException("cannot read recovery directory " + dir, e);
            }
        }

        /**
         * These methods are synchronized, so lines are not interleaved within this one instance.
         */
        @Override public synchronized void writeItem(UUID owner, byte[] item, String why) {
            append(dir.resolve("items.log"),
                    Instant.now() + " owner=" + owner + " why=" + why
                            + " item(base64 ItemStack.serializeAsBytes)=" + Base64.getEncoder().encodeToString(item));
        }

        @Override public synchronized void writeIncident(String message) {
            append(dir.resolve("incidents.log"), Instant.now() + " " + message);
        }

        @Override public synchronized void markCompensated(long listingId) {
            // The in-memory set changes even when the file write fails, so such a mark lasts only
            // until restart.
            compensated.add(listingId);
            append(dir.resolve("compensated.txt"), Long.toString(listingId));
        }

        @Override public synchronized void clearCompensated(long listingId) {
            // The file is written anew without the id, so a restart does not bring the mark back.
            if (compensated.remove(listingId)) {
                Path file = dir.resolve("compensated.txt");
                try {
                    Files.write(file, compensated.stream().map(String::valueOf).toList(), StandardCharsets.UTF_8);
                } catch (IOException e) {
                    System.err.println("[JustAuction] cannot write recovery file " + file + ": " + e);
                }
            }
        }

        @Override public synchronized boolean isCompensated(long listingId) {
            return compensated.contains(listingId);
        }

        /**
         * Write errors go to stderr and are otherwise ignored, so callers never see that a record
         * was lost.
         */
        private static void append(Path file, String line) {
            try {
                Files.writeString(file, line + System.lineSeparator(), StandardCharsets.UTF_8,
                        StandardOpenOption.CREATE, StandardOpenOption.APPEND);
            } catch (IOException e) {
                System.err.println("[JustAuction] cannot write recovery file " + file + ": " + e);
            }
        }
    }
}
