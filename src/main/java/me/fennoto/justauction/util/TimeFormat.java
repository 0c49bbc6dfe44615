package me.fennoto.justauction.util;

import me.fennoto.justauction.config.Messages;

/**
 * Renders a remaining-time duration with the configured {@code time.*} unit words.
 */
public final class TimeFormat {

    private TimeFormat() {
    }

    /**
     * Formats {@code millis} of time left, emitting only the two largest units that carry it:
     * days + hours from a day up, hours + minutes from an hour up, otherwise minutes + seconds.
     * Zero or less renders the {@code time.expired} word.
     */
    public static String left(final Messages m, final long millis) {
        if (millis <= 0) {
            return m.raw("time.expired");
        }
        // Milliseconds under a full second are cut off, so 1999 ms shows as 1 second.
        final long s = millis / 1000;
        final long d = s / 86_400;
        final long h = (s % 86_400) / 3_600;
        final long min = (s % 3_600) / 60;
        final long sec = s % 60;

        final StringBuilder out = new StringBuilder();
        if (d > 0) {
            out.append(unit(m, "time.days", d)).append(' ');
        }
        // Hours are shown even when zero once days are present: 1 day 0 h 5 min gives "1 day 0
        // hours".
        if (d > 0 || h > 0) {
            out.append(unit(m, "time.hours", h)).append(' ');
        }
        // Minutes appear only below a day, and seconds only below an hour. So 3,725 s gives "1
        // hour 2 minutes" and 125 s gives "2 minutes 5 seconds".
        if (d == 0) {
            out.append(unit(m, "time.minutes", min)).append(' ');
        }
        if (d == 0 && h == 0) {
            out.append(unit(m, "time.seconds", sec));
        }
        // Strip removes the trailing space left when the line ends with a unit other than seconds.
        return out.toString().strip();
    }

    private static String unit(final Messages m, final String key, final long n) {
        // Every "{n}" in the configured word is replaced with the count.
        return m.raw(key).replace("{n}", Long.toString(n));
    }
}
