// Stand-in for Paper's plugin bookkeeping (no registry serves Paper): what the server knows about a loaded JavaPlugin.
package standin;

import io.papermc.paper.plugin.configuration.PluginMeta;
import io.papermc.paper.plugin.lifecycle.event.LifecycleEventManager;
import io.papermc.paper.plugin.lifecycle.event.handler.LifecycleEventHandler;
import io.papermc.paper.plugin.lifecycle.event.types.LifecycleEventType;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.plugin.Plugin;
import org.jspecify.annotations.Nullable;

/**
 * A loaded plugin's server-side state: meta, folder, logger, enabled flag, lifecycle handlers and
 * where its packed files are. The loader hands it to the plugin's constructor through
 * {@link #claim} (a thread-local set while the main class is instantiated).
 */
public final class PluginHandle {

    private static final ThreadLocal<PluginHandle> PENDING = new ThreadLocal<>();

    private final StandInServer server;
    private final StandInPluginMeta meta;
    private final Path source;
    private final File dataFolder;
    private final Logger logger;
    /** Looks only inside the plugin jar / classes folder (no parent), for getResource. */
    private final URLClassLoader resources;
    private final Lifecycle lifecycle;
    private volatile boolean enabled;

    PluginHandle(StandInServer server, StandInPluginMeta meta, Path source, File dataFolder, URL sourceUrl) {
        this.server = server;
        this.meta = meta;
        this.source = source;
        this.dataFolder = dataFolder;
        this.logger = Logger.getLogger(meta.getName());
        logger.setParent(server.getLogger());
        this.resources = new URLClassLoader(new URL[] {sourceUrl}, null);
        this.lifecycle = new Lifecycle(logger);
    }

    /** Called by JavaPlugin's constructor: the handle the loader prepared for this instance. */
    public static PluginHandle claim(Class<?> pluginClass) {
        PluginHandle handle = PENDING.get();
        if (handle == null) {
            throw new IllegalStateException(pluginClass.getName()
                    + " can only be created by the server while it loads the plugin");
        }
        PENDING.remove();
        return handle;
    }

    /** Makes this handle the one the next JavaPlugin constructor on this thread claims. */
    void offer() {
        PENDING.set(this);
    }

    static void clearOffer() {
        PENDING.remove();
    }

    public Server server() {
        return server;
    }

    public PluginMeta meta() {
        return meta;
    }

    StandInPluginMeta standInMeta() {
        return meta;
    }

    public Path source() {
        return source;
    }

    public File dataFolder() {
        return dataFolder;
    }

    public Logger logger() {
        return logger;
    }

    public LifecycleEventManager<Plugin> lifecycle() {
        return lifecycle;
    }

    Lifecycle lifecycleHandlers() {
        return lifecycle;
    }

    public boolean isEnabled() {
        return enabled;
    }

    void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /** A file packed in the plugin itself (not its libraries), or null. */
    public @Nullable URL resource(String name) {
        return resources.findResource(name);
    }

    void close() {
        try {
            resources.close();
        } catch (java.io.IOException ignored) {
            // nothing to release then
        }
    }

    /** The plugin's lifecycle handlers by event type. */
    static final class Lifecycle implements LifecycleEventManager<Plugin> {

        private final Logger logger;
        private final Map<LifecycleEventType<?, ?>, List<LifecycleEventHandler<?>>> handlers = new ConcurrentHashMap<>();

        Lifecycle(Logger logger) {
            this.logger = logger;
        }

        @Override
        public <E> void registerEventHandler(LifecycleEventType<? super Plugin, E> eventType,
                LifecycleEventHandler<? super E> eventHandler) {
            // Handlers are accepted at any time here, unlike Paper, which throws once the plugin
            // may no longer register lifecycle handlers.
            handlers.computeIfAbsent(eventType, k -> new CopyOnWriteArrayList<>()).add(eventHandler);
        }

        /** Runs the handlers of a type; one that throws is logged and the rest still run. */
        @SuppressWarnings("unchecked")
        <E> void fire(LifecycleEventType<?, E> type, E event) {
            for (LifecycleEventHandler<?> handler : handlers.getOrDefault(type, List.of())) {
                try {
                    ((LifecycleEventHandler<E>) handler).run(event);
                } catch (Throwable t) {
                    logger.log(Level.SEVERE, "Lifecycle handler for " + type.name() + " failed", t);
                }
            }
        }
    }
}
