/*
 * Checks the notices a player gets on joining. A seller whose listing an admin removed is told on
 * the next join that claims are waiting. A local HTTPS server answers the release check with a
 * redirect to a higher version; the console logs it, and only the operator is told of it on
 * joining.
 */
package me.fennoto.justauction;

import static org.junit.jupiter.api.Assertions.assertFalse;

import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.file.Path;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Notices on join: waiting claims, and a newer release for admins. */
class JoinNoticeTest {

    @TempDir
    Path dir;

    @Test
    void playerWithClaimsIsToldOnJoin() throws Exception {
        try (Harness h = Harness.start(dir)) {
            h.act("join Alice", "give Alice DIAMOND 1", "cmd Alice ja sell 150");
            h.await("Alice", "Listed 1x Diamond");
            // The listing is removed while the seller is offline, so the item can only end up as a
            // claim.
            h.act("quit Alice", "cmd console ja admin remove 1");
            h.await("console", "Listing #1 of Alice removed");
            h.act("join Alice");
            h.await("Alice", "You have 1 item(s) waiting");
        }
    }

    @Test
    void adminIsToldOfNewerRelease() throws Exception {
        // surefire maps repo.example to 127.0.0.1 (jdk.net.hosts.file) and trusts update-server.p12's cert (update-trust.p12)
        char[] password = "changeit".toCharArray();
        // The PKCS12 key store supplies the certificate and key that the local HTTPS server
        // presents.
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = getClass().getResourceAsStream("/update-server.p12")) {
            keys.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        // Port 443 is bound so that the plugin's https address reaches this server without a port
        // number.
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/auction-plugin/releases/latest", ex -> {
            ex.getResponseHeaders().add("Location", "https://repo.example/auction-plugin/releases/tag/v9.9.9");
            // A 302 with length -1 sends no body; the checker reads only the Location header.
            ex.sendResponseHeaders(302, -1);
            ex.close();
        });
        server.start();
        // The update check is switched on here because the harness turns it off unless it is set.
        try (Harness h = Harness.start(dir, "update-check", true)) {
            h.await("A newer version of JustAuction is available: 9.9.9");
            h.act("join Bob", "join Admin op");
            h.await("Admin", "JustAuction 9.9.9 is available: https://repo.example/auction-plugin/releases/tag/v9.9.9");
            // The non-operator must not get the release notice.
            assertFalse(h.saw("[Bob] [AH] JustAuction"));
        } finally {
            // finally stops the server even when an assertion fails, which frees port 443.
            server.stop(0);
        }
    }
}
