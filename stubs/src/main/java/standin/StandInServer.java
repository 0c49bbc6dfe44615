// Stand-in for the Paper server itself (no registry serves Paper): runs one plugin and scripted players, from stdin or from tests.
package standin;

import io.papermc.paper.plugin.lifecycle.event.registrar.ReloadableRegistrarEvent;
import io.papermc.paper.plugin.lifecycle.event.types.LifecycleEvents;
import io.papermc.paper.command.brigadier.Commands;
import io.papermc.paper.threadedregions.scheduler.AsyncScheduler;
import io.papermc.paper.threadedregions.scheduler.GlobalRegionScheduler;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;

import me.clip.placeholderapi.PlaceholderAPI;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.ServicePriority;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.jspecify.annotations.Nullable;

/**
 * A small working Paper server for one plugin: a 50 ms server thread, async workers, players driven
 * by action lines, an economy behind Vault and VaultUnlocked, PlaceholderAPI, Brigadier commands.
 * Everything it prints (player messages, console messages, log records, action results) goes to one
 * line consumer.
 *
 * <p>Command line: {@code java -jar standin-server.jar <plugin.jar> [--no-economy]}, actions on
 * standard input. Tests: {@link #start}, {@link #act}, {@link #sync}, {@link #player},
 * {@link #plugin}, {@link #stop}; one server at a time per JVM.
 */
public final class StandInServer implements Server {

    /**
     * A fixed value; Paper reports the Minecraft version it actually runs.
     */
    public static final String MINECRAFT_VERSION = "1.21.4";
    private static final long SYNC_TIMEOUT_SECONDS = 60;

    private final Path dir;
    private final Consumer<String> out;
    private final Logger logger = Logger.getLogger("Server");
    private final ConsoleLog consoleLog;
    private final MainThread mainThread;
    private final AsyncPool asyncPool;
    private final StandInPluginManager pluginManager;
    private final StandInServicesManager servicesManager = new StandInServicesManager();
    private final StandInCommands commands;
    private final Permissions permissions = new Permissions();
    private final ConsoleSender console = new ConsoleSender(this);
    private final @Nullable Ledger ledger;
    private final Actions actions = new Actions(this);
    private final List<StandInPlayer> online = new CopyOnWriteArrayList<>();
    /** Names of everyone who ever joined, by id; like the balances, kept in a file of the server folder. */
    private final Map<UUID, String> names = new ConcurrentHashMap<>();
    private final Path namesFile;
    private final Map<UUID, ItemStack[]> savedInventories = new ConcurrentHashMap<>();
    private final Map<UUID, Map<String, Boolean>> grants = new ConcurrentHashMap<>();
    private final List<PluginLoading.Loaded> loaded = new CopyOnWriteArrayList<>();
    private final AtomicBoolean stopped = new AtomicBoolean();

    private StandInServer(Path dir, boolean economy, Consumer<String> out) {
        this.dir = dir.toAbsolutePath();
        Object lock = new Object();
        this.out = line -> {
            synchronized (lock) {
                out.accept(line);
            }
        };
        this.consoleLog = new ConsoleLog(this.out);
        this.mainThread = new MainThread(logger);
        this.asyncPool = new AsyncPool(logger);
        this.pluginManager = new StandInPluginManager(this);
        this.commands = new StandInCommands(logger);
        this.ledger = economy ? new Ledger(this.dir.resolve("economy.properties")) : null;
        this.namesFile = this.dir.resolve("players.properties");
        PropertiesFile.read(namesFile).forEach((id, name) -> names.put(UUID.fromString((String) id), (String) name));
    }

    // ---------------------------------------------------------------- test and command-line API

    /**
     * Starts a server in {@code serverDir} (plugin data under {@code plugins/<name>/}) with the
     * plugin jar, or a classes folder holding paper-plugin.yml (its classes may also be on the
     * caller's class path: the plugin class loader asks its parent first). Returns once the plugin
     * is enabled and its commands are registered.
     *
     * @param economy whether to register the economy (false: as {@code --no-economy})
     * @param out receives every printed line, from any thread, one call at a time
     * @throws IllegalStateException when a server is already running or the plugin cannot load
     */
    public static StandInServer start(Path serverDir, Path pluginJarOrClassesDir, boolean economy,
            Consumer<String> out) {
        StandInServer server = new StandInServer(serverDir, economy, out);
        try {
            Bukkit.setServer(server);
        } catch (UnsupportedOperationException e) {
            server.mainThread.shutdown();
            server.asyncPool.shutdown();
            throw new IllegalStateException("A stand-in server is already running in this JVM; stop it first", e);
        }
        server.consoleLog.install();
        try {
            server.sync(() -> {
                server.boot(pluginJarOrClassesDir);
                return null;
            });
        } catch (RuntimeException | Error e) {
            server.logger.log(Level.SEVERE, "Could not load " + pluginJarOrClassesDir + ": " + e.getMessage());
            server.stop();
            if (e instanceof IllegalStateException ise) {
                throw ise;
            }
            throw new IllegalStateException("Could not load " + pluginJarOrClassesDir + ": " + e.getMessage(), e);
        }
        return server;
    }

    /**
     * Runs one action line and waits for it: on the server thread, except {@code wait <seconds>}
     * (the caller sleeps while the server runs) and {@code stop}. Blank lines and {@code #}
     * comments do nothing.
     */
    public void act(String line) {
        String action = line.strip();
        if (action.isEmpty() || action.startsWith("#")) {
            return;
        }
        String[] words = action.split("\\s+");
        switch (words[0].toLowerCase(Locale.ROOT)) {
            case "stop" -> stop();
            case "wait" -> {
                Double seconds = words.length == 2 ? Actions.seconds(words[1]) : null;
                if (seconds == null) {
                    print("usage: wait <seconds> (0 to 3600, may be fractional)");
                    return;
                }
                try {
                    Thread.sleep(Math.round(seconds * 1000));
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
            default -> sync(() -> {
                try {
                    actions.run(action);
                } catch (RuntimeException e) {
                    print("action failed: " + action + " (" + e + ")");
                    logger.log(Level.SEVERE, "Action '" + action + "' failed", e);
                }
                return null;
            });
        }
    }

    /** Runs code on the server thread and returns its result (directly when already on it). */
    public <T> T sync(Callable<T> task) {
        if (mainThread.isMainThread()) {
            return call(task);
        }
        Future<T> future;
        try {
            future = mainThread.submit(task);
        } catch (RejectedExecutionException e) {
            throw new IllegalStateException("The server has stopped", e);
        }
        try {
            return future.get(SYNC_TIMEOUT_SECONDS, TimeUnit.SECONDS);
        } catch (ExecutionException e) {
            Throwable cause = e.getCause();
            if (cause instanceof RuntimeException r) {
                throw r;
            }
            if (cause instanceof Error err) {
                throw err;
            }
            throw new IllegalStateException(cause);
        } catch (TimeoutException e) {
            throw new IllegalStateException("The server thread did not finish the task within "
                    + SYNC_TIMEOUT_SECONDS + " s", e);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException("Interrupted while waiting for the server thread", e);
        }
    }

    private static <T> T call(Callable<T> task) {
        try {
            return task.call();
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** The online player with this name (ignoring case), or null. */
    public @Nullable Player player(String name) {
        return onlinePlayer(name);
    }

    /** The loaded plugin. */
    public Plugin plugin() {
        return loaded.get(0).plugin();
    }

    /** Disables the plugin, stops the threads and clears Bukkit's server; a second call does nothing. */
    public void stop() {
        if (!stopped.compareAndSet(false, true)) {
            return;
        }
        try {
            Runnable disable = () -> {
                logger.info("Stopping the server");
                pluginManager.disableAll();
            };
            if (mainThread.isMainThread()) {
                disable.run();
            } else {
                mainThread.submit(() -> {
                    disable.run();
                    return null;
                }).get(SYNC_TIMEOUT_SECONDS, TimeUnit.SECONDS);
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Disabling the plugins failed", e);
        } finally {
            asyncPool.shutdown();
            mainThread.shutdown();
            for (PluginLoading.Loaded l : loaded) {
                l.handle().close();
                try {
                    l.classLoader().close();
                } catch (java.io.IOException ignored) {
                    // nothing to release then
                }
            }
            PlaceholderAPI.unregisterAll();
            HandlerList.unregisterAll();
            logger.info("Stopped");
            consoleLog.uninstall();
            Bukkit.setServer(null);
        }
    }

    /** {@code java -jar standin-server.jar <plugin.jar> [--no-economy]}; actions on standard input. */
    public static void main(String[] args) throws Exception {
        Path plugin = null;
        boolean economy = true;
        for (String arg : args) {
            if (arg.equals("--no-economy")) {
                economy = false;
            } else if (plugin == null && !arg.startsWith("--")) {
                plugin = Path.of(arg);
            } else {
                plugin = null;
                break;
            }
        }
        if (plugin == null) {
            System.err.println("usage: java -jar standin-server.jar <plugin.jar> [--no-economy]");
            System.err.println("then actions on standard input, one a line: " + Actions.HELP);
            System.exit(2);
            return;
        }
        StandInServer server;
        try {
            server = start(Path.of(""), plugin, economy, System.out::println);
        } catch (IllegalStateException e) {
            System.out.println("Cannot start: " + e.getMessage());
            System.exit(1);
            return;
        }
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            if (line.strip().equalsIgnoreCase("stop")) {
                break;
            }
            server.act(line);
        }
        server.stop();
        System.out.flush();
        System.exit(0);
    }

    // ---------------------------------------------------------------- boot and players

    /** On the server thread: pseudo plugins, the economy, then the plugin (load, enable, commands). */
    private void boot(Path pluginSource) throws Exception {
        logger.info("Starting the stand-in server for Minecraft " + MINECRAFT_VERSION + " in " + dir);
        if (org.slf4j.LoggerFactory.getILoggerFactory().getClass().getSimpleName().startsWith("NOP")) {
            logger.warning("slf4j has no working binding, so ComponentLogger and library logs are lost: the class"
                    + " path needs slf4j-api 2.x next to slf4j-jdk14 2.x (slf4j-api 1.7 cannot find it)");
        }
        pluginManager.add(new PseudoPlugin(this, "Vault", "1.7.3"));
        pluginManager.add(new PseudoPlugin(this, "PlaceholderAPI", "2.11.6"));
        if (ledger != null) {
            PseudoPlugin owner = new PseudoPlugin(this, Ledger.NAME, "1.0");
            pluginManager.add(owner);
            servicesManager.register(net.milkbowl.vault.economy.Economy.class, ledger.v1(), owner, ServicePriority.Normal);
            servicesManager.register(net.milkbowl.vault2.economy.Economy.class, ledger.v2(), owner, ServicePriority.Normal);
        }
        PluginLoading.Loaded l = PluginLoading.load(this, pluginSource.toAbsolutePath());
        loaded.add(l);
        JavaPlugin plugin = l.plugin();
        permissions.declare(l.handle().standInMeta().permissions());
        pluginManager.add(plugin, l.handle());
        logger.info("Loading " + plugin.getPluginMeta().getDisplayName());
        plugin.onLoad();
        pluginManager.enable(plugin);
        if (plugin.isEnabled()) {
            Commands registrar = commands.registrar(plugin);
            ReloadableRegistrarEvent<Commands> event = () -> registrar;
            l.handle().lifecycleHandlers().fire(LifecycleEvents.COMMANDS, event);
        }
        logger.info("Done: " + (plugin.isEnabled() ? plugin.getName() + " is enabled" : plugin.getName()
                + " is disabled") + (ledger == null ? "; no economy" : "; economy " + Ledger.NAME));
    }

    /** A player joins (PlayerJoinEvent); a first-time player gets an account with $1,000.00. */
    StandInPlayer join(String name, boolean op) {
        UUID id = offlineId(name);
        StandInPlayer player = new StandInPlayer(this, name, id, op,
                grants.computeIfAbsent(id, k -> new ConcurrentHashMap<>()));
        ItemStack[] saved = savedInventories.remove(id);
        if (saved != null) {
            player.getInventory().setContents(saved);
        }
        if (!name.equals(names.put(id, name))) {
            Properties out = new Properties();
            names.forEach((known, knownName) -> out.setProperty(known.toString(), knownName));
            PropertiesFile.write(namesFile, out, "names of the players who joined the stand-in server");
        }
        if (ledger != null) {
            ledger.open(id, Ledger.START);
        }
        online.add(player);
        logger.info(name + " joined the game" + (op ? " (op)" : ""));
        // Only PlayerJoinEvent fires. Paper fires the pre-login and login events before it, but
        // this join cannot be denied.
        pluginManager.callEvent(new PlayerJoinEvent(player));
        return player;
    }

    /** The open menu closes, PlayerQuitEvent fires, then the player is removed and its tasks retire. */
    void quit(StandInPlayer player) {
        player.closeInventory();
        pluginManager.callEvent(new PlayerQuitEvent(player));
        online.remove(player);
        player.remove();
        savedInventories.put(player.getUniqueId(), player.getInventory().getContents());
        mainThread.retire(player);
        logger.info(player.getName() + " left the game");
    }

    /** The id an offline-mode server gives a name. */
    static UUID offlineId(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    @Nullable StandInPlayer onlinePlayer(String name) {
        for (StandInPlayer p : online) {
            if (p.getName().equalsIgnoreCase(name)) {
                return p;
            }
        }
        return null;
    }

    /** The id of a player who joined at some point (online first, then by exact name), or null. */
    @Nullable UUID knownPlayer(String name) {
        StandInPlayer p = onlinePlayer(name);
        if (p != null) {
            return p.getUniqueId();
        }
        for (Map.Entry<UUID, String> e : names.entrySet()) {
            if (e.getValue().equalsIgnoreCase(name)) {
                return e.getKey();
            }
        }
        return null;
    }

    // ---------------------------------------------------------------- output and internals

    /** Prints one line (or several, split at line breaks) to the output. */
    void print(String line) {
        for (String part : line.split("\\R", -1)) {
            out.accept(part);
        }
    }

    /** {@code [who] <plain text>}, one line per line of the message. */
    void printMessage(String who, Component message) {
        for (String part : PlainTextComponentSerializer.plainText().serialize(message).split("\\R", -1)) {
            out.accept("[" + who + "] " + part);
        }
    }

    Path pluginsFolder() {
        return dir.resolve("plugins");
    }

    MainThread mainThread() {
        return mainThread;
    }

    AsyncPool asyncPool() {
        return asyncPool;
    }

    Permissions permissions() {
        return permissions;
    }

    StandInCommands commands() {
        return commands;
    }

    @Nullable Ledger ledger() {
        return ledger;
    }

    // ---------------------------------------------------------------- org.bukkit.Server

    @Override
    public Logger getLogger() {
        return logger;
    }

    @Override
    public String getName() {
        // A fixed name; Paper returns "Paper".
        return "StandInServer";
    }

    @Override
    public String getVersion() {
        return "1.0.0 (MC: " + MINECRAFT_VERSION + ")";
    }

    @Override
    public boolean getOnlineMode() {
        return false; // ids come from names, see offlineId
    }

    @Override
    public BukkitScheduler getScheduler() {
        return mainThread;
    }

    @Override
    public StandInPluginManager getPluginManager() {
        return pluginManager;
    }

    @Override
    public StandInServicesManager getServicesManager() {
        return servicesManager;
    }

    @Override
    public @Nullable Player getPlayer(UUID id) {
        for (StandInPlayer p : online) {
            if (p.getUniqueId().equals(id)) {
                return p;
            }
        }
        return null;
    }

    @Override
    public @Nullable Player getPlayerExact(String name) {
        return onlinePlayer(name);
    }

    @Override
    public OfflinePlayer getOfflinePlayer(UUID id) {
        Player p = getPlayer(id);
        return p != null ? p : new Offline(id);
    }

    @Override
    public Collection<? extends Player> getOnlinePlayers() {
        // This is a snapshot. Paper returns a read-only live view that follows joins and quits.
        return List.copyOf(online);
    }

    @Override
    public Inventory createInventory(@Nullable InventoryHolder owner, int size, Component title) {
        if (size < 9 || size > 54 || size % 9 != 0) {
            throw new IllegalArgumentException("Chests must have a size that is a multiple of 9, between 9 and 54 slots (got "
                    + size + ")");
        }
        return new StandInInventory(owner, size, Objects.requireNonNull(title, "title"));
    }

    @Override
    public String getMinecraftVersion() {
        return MINECRAFT_VERSION;
    }

    @Override
    public GlobalRegionScheduler getGlobalRegionScheduler() {
        return mainThread;
    }

    @Override
    public AsyncScheduler getAsyncScheduler() {
        return asyncPool;
    }

    @Override
    public ConsoleCommandSender getConsoleSender() {
        return console;
    }

    /** A player by id, possibly offline; the name is known if they ever joined. */
    private final class Offline implements OfflinePlayer {

        private final UUID id;

        Offline(UUID id) {
            this.id = id;
        }

        @Override
        public @Nullable String getName() {
            Player p = getPlayer(id);
            return p != null ? p.getName() : names.get(id);
        }

        @Override
        public UUID getUniqueId() {
            return id;
        }

        @Override
        public boolean isOnline() {
            return getPlayer(id) != null;
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof OfflinePlayer other && other.getUniqueId().equals(id);
        }

        @Override
        public int hashCode() {
            return id.hashCode();
        }

        @Override
        public String toString() {
            return "OfflinePlayer{" + id + ", name=" + getName() + '}';
        }
    }
}
