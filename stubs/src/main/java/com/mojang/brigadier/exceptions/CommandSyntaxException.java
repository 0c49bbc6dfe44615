// Stand-in for Mojang's com.mojang.brigadier.exceptions.CommandSyntaxException (no registry serves Brigadier): a command line that does not parse.
package com.mojang.brigadier.exceptions;

import org.jspecify.annotations.Nullable;

/** A parse or usage error, with the input and cursor position when known. */
public class CommandSyntaxException extends Exception {

    private final @Nullable String input;
    private final int cursor;

    public CommandSyntaxException(String message) {
        this(message, null, -1);
    }

    public CommandSyntaxException(String message, @Nullable String input, int cursor) {
        // getMessage omits the position and input context Brigadier appends.
        super(message, null, false, false);
        this.input = input;
        this.cursor = cursor;
    }

    /** The message without input or position. */
    public String getRawMessage() {
        return super.getMessage();
    }

    public @Nullable String getInput() {
        return input;
    }

    public int getCursor() {
        return cursor;
    }
}
