package me.fennoto.justauction.util;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.jspecify.annotations.Nullable;

/**
 * Asks the project's release page for the latest version. The page redirects to the release, whose
 * path ends in the version; a newer one than the running version is kept for the join notice.
 */
public final class UpdateChecker {

    private static final Duration TIMEOUT = Duration.ofSeconds(5);

    private final String current;
    private final Logger log;
    /**
     * Redirects are never followed, because the version is read from the 302's own Location
     * header. Following the redirect would lose that header.
     */
    private final HttpClient http = HttpClient.newBuilder()
            .followRedirects(HttpClient.Redirect.NEVER)
            .connectTimeout(TIMEOUT)
            .build();
    /**
     * check() writes these fields while other threads read them for join notices.
     */
    private volatile @Nullable String newerVersion;
    private volatile @Nullable String url;

    public UpdateChecker(final String current, final Logger log) {
        this.current = current;
        this.log = log;
    }

    /** Runs one check; any failure is logged at FINE and changes nothing. */
    public void check() {
        try {
            final HttpResponse<Void> response = http.send(HttpRequest.newBuilder(
                            URI.create(Banner.REPO + "/releases/latest")).timeout(TIMEOUT).GET().build(),
                    HttpResponse.BodyHandlers.discarding());
            // No Location header means no redirect, for example when no release exists. Nothing
            // changes in that case.
            final String location = response.headers().firstValue("Location").orElse(null);
            if (location == null) {
                log.fine("Update check: no release redirect (HTTP " + response.statusCode() + ")");
                return;
            }
            // For example, ".../releases/tag/v9.9.9" gives "v9.9.9", and dropping the "v" leaves
            // "9.9.9".
            final String path = URI.create(location).getPath();
            String latest = path.substring(path.lastIndexOf('/') + 1);
            if (latest.startsWith("v")) {
                latest = latest.substring(1);
            }
            // Only a strictly newer version is recorded. An equal, older or unreadable version
            // leaves both fields as they were.
            if (compare(latest, current) > 0) {
                // logged once per version: a repeated check of the same release stays quiet
                if (!latest.equals(newerVersion)) {
                    log.info("A newer version of JustAuction is available: " + latest + " (running "
                            + current + ") " + location);
                }
                // url is written before newerVersion, so a reader that sees the new version also
                // sees its url.
                url = location;
                newerVersion = latest;
            }
        } catch (final InterruptedException e) {
            // The interrupt flag is restored so the thread running the check still sees the
            // interrupt.
            Thread.currentThread().interrupt();
        } catch (final Exception e) {
            log.log(Level.FINE, "Update check failed", e);
        }
    }

    /** The newer release's version, or {@code null} while none is known. */
    public @Nullable String newerVersion() {
        return newerVersion;
    }

    /** The newer release's page, or {@code null}. */
    public @Nullable String url() {
        return url;
    }

    /**
     * Compares dot-separated versions by the leading digits of each part; a missing part counts as
     * 0, and a part without digits ends the comparison as equal, so it never reports an update.
     */
    static int compare(final String a, final String b) {
        final String[] x = a.split("\\.");
        final String[] y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            // For example, "1.10" vs "1.9" compares 10 with 9, which is positive. "1.2" vs "1.2.0"
            // is equal, since the missing part counts as 0.
            final Long p = i < x.length ? number(x[i]) : Long.valueOf(0);
            final Long q = i < y.length ? number(y[i]) : Long.valueOf(0);
            // For example, "1.x" vs "1.2" stops at the second part and returns 0.
            if (p == null || q == null) {
                return 0;
            }
            if (!p.equals(q)) {
                return Long.compare(p, q);
            }
        }
        return 0;
    }

    private static @Nullable Long number(final String part) {
        // The part is cut at its first non-digit, so "3rc1" gives "3" and "rc1" gives "", which
        // means null. Twenty or more digits overflow Long.valueOf, which throws; check() catches
        // that.
        final String digits = part.replaceFirst("\\D.*$", "");
        return digits.isEmpty() ? null : Long.valueOf(digits);
    }
}
