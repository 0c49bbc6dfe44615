package me.fennoto.justauction.storage;

import java.nio.file.Path;

import org.jspecify.annotations.Nullable;

/** Storage settings. */
public record DbConfig(
    Dialect dialect,
    @Nullable Path sqliteFile,
    String host,
    int port,
    String database,
    String user,
    String password,
    int poolSize,
    String sslMode
) {

    public enum Dialect {
        /** SQLite, in a file or in memory. */
        SQLITE,
        /** A MariaDB/MySQL server. */
        MARIADB
    }

    public static DbConfig sqlite(Path file, int poolSize) {
        // The MariaDB-only fields are blank and unused for SQLite.
        return new DbConfig(Dialect.SQLITE, file, "", 0, "", "", "", poolSize, "");
    }

    /** In-memory database on a single pooled connection. */
    public static DbConfig memory() {
        // A pool size of 1 is required here; Database also forces it for in-memory SQLite.
        return new DbConfig(Dialect.SQLITE, null, "", 0, "", "", "", 1, "");
    }
}
