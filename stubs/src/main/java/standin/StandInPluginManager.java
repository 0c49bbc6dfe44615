// Stand-in for Paper's plugin manager (no registry serves Paper): the plugin registry, enabling/disabling and the event bus.
package standin;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.RegisteredListener;
import org.bukkit.plugin.java.JavaPlugin;
import org.jspecify.annotations.Nullable;

/** Plugins by name, their enabling and disabling, and synchronous event dispatch. */
final class StandInPluginManager implements PluginManager {

    private final StandInServer server;
    private final Logger log;
    private final List<Plugin> plugins = new CopyOnWriteArrayList<>();
    private final Map<Plugin, PluginHandle> handles = new ConcurrentHashMap<>();
    private final Set<Class<?>> warnedOffThread = ConcurrentHashMap.newKeySet();

    StandInPluginManager(StandInServer server) {
        this.server = server;
        this.log = server.getLogger();
    }

    void add(Plugin plugin) {
        plugins.add(plugin);
    }

    void add(JavaPlugin plugin, PluginHandle handle) {
        handles.put(plugin, handle);
        plugins.add(plugin);
    }

    /** Marks the plugin enabled and calls onEnable; a failing onEnable disables it again. */
    void enable(JavaPlugin plugin) {
        PluginHandle handle = handles.get(plugin);
        if (handle == null || handle.isEnabled()) {
            return;
        }
        log.info("Enabling " + plugin.getPluginMeta().getDisplayName());
        handle.setEnabled(true);
        try {
            plugin.onEnable();
        } catch (Throwable t) {
            log.log(Level.SEVERE, "Error occurred while enabling " + plugin.getPluginMeta().getDisplayName()
                    + " (Is it up to date?)", t);
            disablePlugin(plugin);
        }
    }

    @Override
    public void disablePlugin(Plugin plugin) {
        if (!plugin.isEnabled()) {
            return;
        }
        PluginHandle handle = handles.get(plugin);
        if (handle != null) {
            log.info("Disabling " + plugin.getPluginMeta().getDisplayName());
            handle.setEnabled(false);
            try {
                ((JavaPlugin) plugin).onDisable();
            } catch (Throwable t) {
                log.log(Level.SEVERE, "Error occurred while disabling " + plugin.getPluginMeta().getDisplayName(), t);
            }
        } else if (plugin instanceof PseudoPlugin pseudo) {
            pseudo.setEnabled(false);
        }
        server.mainThread().cancelTasks(plugin);
        server.asyncPool().cancelTasks(plugin);
        server.getServicesManager().unregisterAll(plugin);
        HandlerList.unregisterAll(plugin);
    }

    /** Disables every plugin, last loaded first. */
    void disableAll() {
        List<Plugin> reversed = new ArrayList<>(plugins);
        java.util.Collections.reverse(reversed);
        reversed.forEach(this::disablePlugin);
    }

    @Override
    public void registerEvents(Listener listener, Plugin plugin) {
        if (!plugin.isEnabled()) {
            // Bukkit throws IllegalPluginAccessException in this case, while this stub throws
            // IllegalStateException, so a caller catching the Bukkit type will not catch this one.
            throw new IllegalStateException("Plugin " + plugin.getName() + " attempted to register " + listener
                    + " while not enabled");
        }
        Set<Method> methods = new LinkedHashSet<>(List.of(listener.getClass().getMethods()));
        methods.addAll(List.of(listener.getClass().getDeclaredMethods()));
        for (Method method : methods) {
            EventHandler handler = method.getAnnotation(EventHandler.class);
            if (handler == null || method.isBridge() || method.isSynthetic()) {
                continue;
            }
            if (method.getParameterCount() != 1 || !Event.class.isAssignableFrom(method.getParameterTypes()[0])
                    || Modifier.isStatic(method.getModifiers())) {
                log.severe(plugin.getName() + " attempted to register an invalid EventHandler method signature \""
                        + method.toGenericString() + "\" in " + listener.getClass());
                continue;
            }
            Class<? extends Event> type = method.getParameterTypes()[0].asSubclass(Event.class);
            method.setAccessible(true);
            handlerList(type).register(new RegisteredListener(listener, plugin, type, method,
                    handler.priority(), handler.ignoreCancelled()));
        }
    }

    /** The HandlerList from the static getHandlerList() of the event class or its nearest superclass having one. */
    private static HandlerList handlerList(Class<? extends Event> type) {
        for (Class<?> c = type; c != null && Event.class.isAssignableFrom(c) && c != Event.class; c = c.getSuperclass()) {
            try {
                Method getter = c.getDeclaredMethod("getHandlerList");
                if (Modifier.isStatic(getter.getModifiers())) {
                    getter.setAccessible(true);
                    return (HandlerList) getter.invoke(null);
                }
            } catch (NoSuchMethodException e) {
                // look in the superclass
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Cannot get the handler list of " + type.getName(), e);
            }
        }
        throw new IllegalArgumentException("Unable to find handler list for event " + type.getName()
                + ". Static getHandlerList method required!");
    }

    @Override
    public void callEvent(Event event) {
        // Paper throws IllegalStateException when a synchronous event is fired off the server
        // thread. This stub only logs a warning, once per event class because the set remembers
        // it, and then still hands the event to every listener on the calling thread.
        if (!event.isAsynchronous() && !server.mainThread().isMainThread()
                && warnedOffThread.add(event.getClass())) {
            log.warning(event.getEventName() + " was fired off the server thread (on "
                    + Thread.currentThread().getName() + "); Paper rejects that for synchronous events");
        }
        for (RegisteredListener listener : event.getHandlers().getRegisteredListeners()) {
            if (!listener.getPlugin().isEnabled()) {
                continue;
            }
            try {
                listener.callEvent(event);
            } catch (Throwable t) {
                log.log(Level.SEVERE, "Could not pass event " + event.getEventName() + " to "
                        + listener.getPlugin().getPluginMeta().getDisplayName(), t);
            }
        }
    }

    @Override
    public @Nullable Plugin getPlugin(String name) {
        for (Plugin p : plugins) {
            if (p.getName().equals(name)) {
                return p;
            }
        }
        return null;
    }

    @Override
    public Plugin[] getPlugins() {
        return plugins.toArray(Plugin[]::new);
    }

    @Override
    public boolean isPluginEnabled(String name) {
        return isPluginEnabled(getPlugin(name));
    }

    @Override
    public boolean isPluginEnabled(@Nullable Plugin plugin) {
        return plugin != null && plugins.contains(plugin) && plugin.isEnabled();
    }
}
