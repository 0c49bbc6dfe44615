// Stand-in for Paper's org.bukkit.plugin.ServicesManager (no registry serves Paper): services plugins provide to each other.
package org.bukkit.plugin;

import java.util.List;

import org.jspecify.annotations.Nullable;

/** Providers of a service interface, registered by plugins; the highest priority one wins. */
public interface ServicesManager {

    <T> void register(Class<T> service, T provider, Plugin plugin, ServicePriority priority);

    /** The highest-priority registration of a service, or null when there is none. */
    <T> @Nullable RegisteredServiceProvider<T> getRegistration(Class<T> service);

    /** All registrations of a service, highest priority first. */
    <T> List<RegisteredServiceProvider<T>> getRegistrations(Class<T> service);

    /** The highest-priority provider of a service, or null. */
    <T> @Nullable T load(Class<T> service);

    void unregister(Class<?> service, Object provider);

    void unregister(Object provider);

    void unregisterAll(Plugin plugin);
}
