// Stand-in for Paper's services manager (no registry serves Paper): service providers by interface and priority.
package standin;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.RegisteredServiceProvider;
import org.bukkit.plugin.ServicePriority;
import org.bukkit.plugin.ServicesManager;
import org.jspecify.annotations.Nullable;

/** Registered providers per service class, highest priority first (equal ones in registration order). */
final class StandInServicesManager implements ServicesManager {

    private final Map<Class<?>, List<RegisteredServiceProvider<?>>> providers = new ConcurrentHashMap<>();

    /**
     * Unlike Bukkit's services manager, registering here fires no ServiceRegisterEvent.
     */
    @Override
    public <T> void register(Class<T> service, T provider, Plugin plugin, ServicePriority priority) {
        synchronized (providers) {
            List<RegisteredServiceProvider<?>> list = providers.computeIfAbsent(service, k -> new ArrayList<>());
            list.add(new RegisteredServiceProvider<>(service, provider, priority, plugin));
            list.sort(null); // stable: equal priorities keep registration order
        }
    }

    @Override
    public <T> @Nullable RegisteredServiceProvider<T> getRegistration(Class<T> service) {
        List<RegisteredServiceProvider<T>> list = getRegistrations(service);
        return list.isEmpty() ? null : list.get(0);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> List<RegisteredServiceProvider<T>> getRegistrations(Class<T> service) {
        synchronized (providers) {
            // The caller gets a mutable copy here, where Bukkit returns an immutable list.
            List<RegisteredServiceProvider<T>> out = new ArrayList<>();
            for (RegisteredServiceProvider<?> r : providers.getOrDefault(service, List.of())) {
                out.add((RegisteredServiceProvider<T>) r);
            }
            return out;
        }
    }

    @Override
    public <T> @Nullable T load(Class<T> service) {
        RegisteredServiceProvider<T> r = getRegistration(service);
        return r == null ? null : r.getProvider();
    }

    /**
     * Unlike Bukkit, unregistering here fires no ServiceUnregisterEvent.
     */
    @Override
    public void unregister(Class<?> service, Object provider) {
        synchronized (providers) {
            List<RegisteredServiceProvider<?>> list = providers.get(service);
            if (list != null) {
                list.removeIf(r -> r.getProvider() == provider);
            }
        }
    }

    @Override
    public void unregister(Object provider) {
        synchronized (providers) {
            providers.values().forEach(list -> list.removeIf(r -> r.getProvider() == provider));
        }
    }

    @Override
    public void unregisterAll(Plugin plugin) {
        synchronized (providers) {
            providers.values().forEach(list -> list.removeIf(r -> r.getPlugin() == plugin));
        }
    }
}
