// Stand-in for Mojang's com.mojang.brigadier.arguments.LongArgumentType (no registry serves Brigadier): a whole-number argument with bounds.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

/** A long between a minimum and a maximum (inclusive); anything else is a syntax error. */
public final class LongArgumentType implements ArgumentType<Long> {

    private final long minimum;
    private final long maximum;

    private LongArgumentType(long minimum, long maximum) {
        this.minimum = minimum;
        this.maximum = maximum;
    }

    public static LongArgumentType longArg() {
        return longArg(Long.MIN_VALUE);
    }

    public static LongArgumentType longArg(long min) {
        return longArg(min, Long.MAX_VALUE);
    }

    public static LongArgumentType longArg(long min, long max) {
        return new LongArgumentType(min, max);
    }

    public static long getLong(CommandContext<?> context, String name) {
        return context.getArgument(name, Long.class);
    }

    public long getMinimum() {
        return minimum;
    }

    public long getMaximum() {
        return maximum;
    }

    @Override
    public Long parse(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        long value = reader.readLong();
        if (value < minimum) {
            reader.setCursor(start);
            throw new CommandSyntaxException("Long must not be less than " + minimum + ", found " + value,
                    reader.getString(), start);
        }
        if (value > maximum) {
            reader.setCursor(start);
            throw new CommandSyntaxException("Long must not be more than " + maximum + ", found " + value,
                    reader.getString(), start);
        }
        return value;
    }
}
