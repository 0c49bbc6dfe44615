package me.fennoto.justauction.storage;

import com.zaxxer.hikari.HikariConfig;
import com.zaxxer.hikari.HikariDataSource;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * HikariCP connection pool plus a bounded thread pool for the blocking JDBC calls.
 */
public final class Database implements AutoCloseable {

    private final DbConfig config;
    private final HikariDataSource dataSource;
    private final ExecutorService executor;

    public Database(DbConfig config) {
        this.config = config;

        HikariConfig hc = new HikariConfig();
        hc.setPoolName("JustAuction-DB");
        // The in-memory branch below lowers this to 1; the executor is sized from the final value.
        hc.setMaximumPoolSize(config.poolSize());
        switch (config.dialect()) {
            case SQLITE -> {
                // FK enforcement is per-connection in SQLite and off by default.
                // WAL lets reads proceed during a write; busy_timeout absorbs contention.
                String params = "?foreign_keys=on&busy_timeout=10000&transaction_mode=IMMEDIATE";
                // A null file selects an in-memory database.
                if (config.sqliteFile() == null) {
                    hc.setJdbcUrl("jdbc:sqlite::memory:" + params);
                    // An in-memory database is private to one connection; a pool would give
                    // each connection its own empty database. For the same reason the connection
                    // is never retired for age.
                    hc.setMaximumPoolSize(1);
                    hc.setMaxLifetime(0);
                } else {
                    // WAL and synchronous=NORMAL are added only for file databases.
                    hc.setJdbcUrl("jdbc:sqlite:" + config.sqliteFile().toAbsolutePath()
                        + params + "&journal_mode=WAL&synchronous=NORMAL");
                }
                hc.setDriverClassName("org.sqlite.JDBC");
            }
            case MARIADB -> {
                // A blank sslMode leaves the parameter out, so the driver default applies.
                hc.setJdbcUrl("jdbc:mariadb://" + config.host() + ":" + config.port()
                    + "/" + config.database()
                    + "?useUnicode=true&characterEncoding=utf8"
                    + (config.sslMode().isBlank() ? "" : "&sslMode=" + config.sslMode()));
                hc.setUsername(config.user());
                hc.setPassword(config.password());
                hc.setDriverClassName("org.mariadb.jdbc.Driver");
            }
        }
        dataSource = new HikariDataSource(hc);

        // Sized to the pool: one in-flight call per connection is as much as it can serve anyway.
        AtomicInteger n = new AtomicInteger();
        // Daemon threads do not keep the JVM alive if close is never called.
        executor = Executors.newFixedThreadPool(hc.getMaximumPoolSize(), r -> {
            Thread t = new Thread(r, "JustAuction-DB-" + n.incrementAndGet());
            t.setDaemon(true);
            return t;
        });
    }

    public DbConfig.Dialect dialect() {
        return config.dialect();
    }

    /** Runs JDBC work off the caller's thread and returns its result. */
    public <T> CompletableFuture<T> supply(SqlFunction<Connection, T> work) {
        // A SQLException is wrapped in a CompletionException, so it reaches callers as the
        // future's failure cause.
        return CompletableFuture.supplyAsync(() -> {
            try {
                return call(work);
            } catch (SQLException e) {
                throw new CompletionException(e);
            }
        }, executor);
    }

    /** Runs work on the current thread with a pooled connection. */
    public <T> T call(SqlFunction<Connection, T> work) throws SQLException {
        try (Connection c = dataSource.getConnection()) {
            return work.apply(c);
        }
    }

    /**
     * Runs {@code work} in one transaction and commits iff it returns normally.
     * Any {@link SQLException} or runtime exception rolls back and is rethrown.
     */
    public static <T> T transaction(Connection c, SqlFunction<Connection, T> work)
        throws SQLException {
        // The original auto-commit mode is restored afterward, so a pooled connection is returned
        // as it was handed out.
        boolean previous = c.getAutoCommit();
        c.setAutoCommit(false);
        try {
            T result = work.apply(c);
            c.commit();
            return result;
        } catch (SQLException | RuntimeException e) {
            try {
                c.rollback();
            } catch (SQLException suppressed) {
                // A failed rollback is attached to the original error rather than replacing it.
                e.addSuppressed(suppressed);
            }
            throw e;
        } finally {
            c.setAutoCommit(previous);
        }
    }

    @Override
    public void close() {
        // The executor is drained before the pool closes, so queued work can still get
        // connections. After 10 s the remaining tasks are interrupted.
        executor.shutdown();
        try {
            if (!executor.awaitTermination(10, TimeUnit.SECONDS)) {
                executor.shutdownNow();
            }
        } catch (InterruptedException e) {
            executor.shutdownNow();
            Thread.currentThread().interrupt();
        }
        dataSource.close();
    }
}
