/*
 * Tests how EconomySelector picks an economy provider from the services manager by backend name,
 * registering proxy Vault v1 and v2 economies while the test server runs, and checks
 * TimeFormat.left on durations from zero up to days.
 */
package me.fennoto.justauction.economy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.lang.reflect.Proxy;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import me.fennoto.justauction.Harness;
import me.fennoto.justauction.config.Messages;
import me.fennoto.justauction.util.TimeFormat;

import org.bukkit.Bukkit;
import org.bukkit.plugin.ServicePriority;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The economy backend choice, with Vault v1 / v2 stand-ins of the test's own; and the time-left format. */
class EconomySelectorTest {

    @TempDir
    Path dir;

    /**
     * A concurrent list, so records the handler adds during h.sync can be read afterwards on the
     * test thread without extra locking.
     */
    private final List<String> warnings = new CopyOnWriteArrayList<>();

    @Test
    void backendChoice() throws Exception {
        try (Harness h = Harness.launch(dir, false)) {
            h.await("No Vault economy provider found");
            Logger log = Logger.getAnonymousLogger();
            // Without parent handlers the records go only to the handler added below, not to the
            // console.
            log.setUseParentHandlers(false);
            log.addHandler(new Handler() {
                @Override public void publish(LogRecord r) { warnings.add(r.getMessage()); }
                @Override public void flush() { }
                @Override public void close() { }
            });
            // The order matters: with no provider auto gives null; with only v2, vault gives null
            // instead of falling back, while auto and an unknown name pick v2; once v1 is added,
            // auto and unknown names prefer it and vault2 still picks v2.
            h.sync(() -> {
                assertNull(EconomySelector.select("auto", "JustAuction", log));
                register(h, net.milkbowl.vault2.economy.Economy.class, "V2");
                assertNull(EconomySelector.select("vault", "JustAuction", log));
                assertEquals("V2 VaultUnlocked v2", pick("auto", log));
                assertEquals("V2 VaultUnlocked v2", pick("bogus", log));
                register(h, net.milkbowl.vault.economy.Economy.class, "V1");
                assertEquals("V1 Vault", pick("auto", log));
                assertEquals("V1 Vault", pick("vault", log));
                assertEquals("V2 VaultUnlocked v2", pick("vault2", log));
                assertEquals("V1 Vault", pick("Bogus", log));
                return null;
            });
            // Two warning records are expected, the second for 'Bogus'; the list is the failure
            // message, so a mismatch shows every record.
            assertEquals(2, warnings.size(), warnings.toString());
            assertEquals("economy.backend 'Bogus' is not valid (auto, vault, vault2); using auto", warnings.get(1));
        }
    }

    @Test
    void timeLeftShowsTheTwoLargestUnits() throws Exception {
        try (Harness h = Harness.launch(dir, false)) {
            Messages m = h.plugin().messages();
            assertEquals("expired", TimeFormat.left(m, 0));
            assertEquals("expired", TimeFormat.left(m, -1));
            // Units are truncated, not rounded: 1_999 ms shows 1s, and 86_700_000 ms, a day and
            // five minutes, shows 1d 0h because only the two largest units print.
            assertEquals("0m 1s", TimeFormat.left(m, 1_999));
            assertEquals("2m 5s", TimeFormat.left(m, 125_000));
            assertEquals("1h 2m", TimeFormat.left(m, 3_725_000));
            assertEquals("1d 0h", TimeFormat.left(m, 86_700_000));
            assertEquals("2d 3h", TimeFormat.left(m, 2 * 86_400_000 + 3 * 3_600_000 + 4 * 60_000));
        }
    }

    private static String pick(String backend, Logger log) {
        EconomySelector.Selected s = EconomySelector.select(backend, "JustAuction", log);
        return s.providerName() + " " + s.api();
    }

    /**
     * A dynamic proxy of the API interface answers getName and isEnabled, hashes and compares by
     * identity so the services manager can hold it, and returns null for every other method.
     */
    private static <T> void register(Harness h, Class<T> api, String name) {
        Object provider = Proxy.newProxyInstance(api.getClassLoader(), new Class<?>[] {api}, (p, m, a) ->
            switch (m.getName()) {
                case "getName" -> name;
                case "isEnabled" -> true;
                case "hashCode" -> System.identityHashCode(p);
                case "equals" -> p == a[0];
                default -> null;
            });
        Bukkit.getServicesManager().register(api, api.cast(provider), h.plugin(), ServicePriority.Normal);
    }
}
