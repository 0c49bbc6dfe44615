package me.fennoto.justauction.storage;

import java.sql.SQLException;

/** A block of JDBC work that may throw. */
@FunctionalInterface
public interface SqlFunction<T, R> {

    /**
     * Unlike java.util.function.Function, this can throw SQLException, so JDBC lambdas need no
     * wrapping.
     */
    R apply(T connection) throws SQLException;
}
