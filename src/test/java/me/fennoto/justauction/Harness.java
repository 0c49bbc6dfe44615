package me.fennoto.justauction;

import static org.junit.jupiter.api.Assertions.fail;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;

import standin.StandInServer;

/**
 * The stand-in server of stubs/ started on the plugin's build output (target/classes, with its
 * real resources) in a folder of the test's own, recording every line it prints.
 */
public final class Harness implements AutoCloseable {

    /**
     * Every wait gives up after 15 s and fails with all lines printed so far.
     */
    private static final long TIMEOUT_MS = 15_000;

    public final Path dir;
    public final Path data;
    /**
     * Server threads append here while the test iterates, so the list is copy-on-write.
     */
    public final List<String> lines = new CopyOnWriteArrayList<>();
    public final StandInServer server;

    private Harness(Path dir, Path plugin, boolean economy) {
        this.dir = dir;
        this.data = dir.resolve("plugins/JustAuction");
        this.server = StandInServer.start(dir, plugin, economy, lines::add);
    }

    /** Starts with the economy and waits for the plugin's startup; {@code config} are key, value pairs. */
    public static Harness start(Path dir, Object... config) throws Exception {
        Harness h = launch(dir, true, config);
        // A non-null context marks the end of the plugin's asynchronous startup.
        h.await(() -> h.plugin().context() != null, "startup");
        return h;
    }

    /** Starts without waiting for the asynchronous startup. */
    public static Harness launch(Path dir, boolean economy, Object... config) throws Exception {
        return launch(dir, Path.of("target/classes"), economy, config);
    }

    /** Starts on another classes folder (the plugin's classes still come from the class path). */
    public static Harness launch(Path dir, Path plugin, boolean economy, Object... config) throws Exception {
        writeConfig(dir.resolve("plugins/JustAuction"), config);
        return new Harness(dir, plugin, economy);
    }

    /**
     * The bundled config.yml with these keys changed; the update check and the click cooldown are
     * off unless set.
     */
    public static void writeConfig(Path data, Object... config) throws Exception {
        YamlConfiguration yaml = new YamlConfiguration();
        // The shipped defaults are read from the build output, so the resources must have been
        // built first.
        yaml.load(Path.of("target/classes/config.yml").toFile());
        // These keep tests off the network and stop rapid test clicks from being throttled. The
        // pairs below are applied afterwards and may turn either back on.
        yaml.set("update-check", false);
        yaml.set("gui.click-cooldown-ms", 0);
        // config must hold String key, value pairs. An odd count throws
        // ArrayIndexOutOfBoundsException, and a non-String key throws ClassCastException.
        for (int i = 0; i < config.length; i += 2) {
            yaml.set((String) config[i], config[i + 1]);
        }
        Files.createDirectories(data);
        yaml.save(data.resolve("config.yml").toFile());
    }

    public JustAuctionPlugin plugin() {
        return (JustAuctionPlugin) server.plugin();
    }

    public Context ctx() {
        return plugin().context();
    }

    public Player player(String name) {
        return server.player(name);
    }

    /** Runs actions one after another; returns the lines printed meanwhile. */
    public List<String> act(String... actions) {
        // Lines are counted from this index, so the result also holds anything other threads
        // printed meanwhile.
        int from = lines.size();
        for (String action : actions) {
            server.act(action);
        }
        return new ArrayList<>(lines.subList(from, lines.size()));
    }

    public <T> T sync(Callable<T> task) {
        return server.sync(task);
    }

    /** Waits for a printed line holding {@code text} and returns it. */
    public String await(String text) {
        return await("", text);
    }

    /** Waits for a line starting with {@code [player] } that holds {@code text}. */
    public String await(String player, String text) {
        // Every line ever printed is searched, so an older match returns at once. MarketTest.say
        // waits for new lines only.
        String start = player.isEmpty() ? "" : "[" + player + "] ";
        long end = System.currentTimeMillis() + TIMEOUT_MS;
        while (System.currentTimeMillis() < end) {
            for (String line : lines) {
                if (line.startsWith(start) && line.contains(text)) {
                    return line;
                }
            }
            pause();
        }
        return fail("no line " + start + "with '" + text + "' in:\n" + String.join("\n", lines));
    }

    public boolean saw(String text) {
        return lines.stream().anyMatch(l -> l.contains(text));
    }

    public void await(BooleanSupplier condition, String what) {
        long end = System.currentTimeMillis() + TIMEOUT_MS;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what + "; printed:\n" + String.join("\n", lines));
            }
            pause();
        }
    }

    /** The open menu's slots as printed by the {@code view} action. */
    public String view(String player) {
        return String.join("\n", act("view " + player));
    }

    /** Waits until the open menu shows {@code text}; returns the view. */
    public String awaitView(String player, String text) {
        String[] view = {""};
        // The array carries the last view out of the lambda so the matching view can be returned.
        await(() -> (view[0] = view(player)).contains(text), "'" + text + "' in the menu of " + player);
        return view[0];
    }

    /** The balance as the economy formats it, e.g. "$1,000.00". */
    public String money(String player) {
        String line = act("money " + player).stream().filter(l -> l.startsWith("money ")).findFirst().orElseThrow();
        // The balance is the text after the first ": " of the "money " line.
        return line.substring(line.indexOf(": ") + 2);
    }

    /** Runs SQL on the plugin's SQLite file. */
    public int sql(String sql, Object... args) throws SQLException {
        // Each call opens its own connection to the plugin's SQLite file, alongside the plugin's
        // own connection.
        try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + data.resolve("justauction.db"));
             PreparedStatement ps = c.prepareStatement(sql)) {
            for (int i = 0; i < args.length; i++) {
                ps.setObject(i + 1, args[i]);
            }
            return ps.executeUpdate();
        }
    }

    /** The first column of the first row, as a long. */
    public long queryLong(String sql, Object... args) throws SQLException {
        try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + data.resolve("justauction.db"));
             PreparedStatement ps = c.prepareStatement(sql)) {
            for (int i = 0; i < args.length; i++) {
                ps.setObject(i + 1, args[i]);
            }
            try (ResultSet rs = ps.executeQuery()) {
                // -1 is returned when the query gives no row.
                return rs.next() ? rs.getLong(1) : -1;
            }
        }
    }

    private static void pause() {
        try {
            Thread.sleep(25);
        } catch (InterruptedException e) {
            // The interrupt flag is restored so a waiting loop's caller can still see it.
            Thread.currentThread().interrupt();
        }
    }

    @Override
    public void close() {
        server.stop();
    }
}
