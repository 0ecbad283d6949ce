// Stand-in for the Bukkit server API (not the real one): one provider per service class, such as Vault's Economy.
package org.bukkit.plugin;

import java.util.HashMap;
import java.util.Map;

public final class ServicesManager {
    private final Map<Class<?>, RegisteredServiceProvider<?>> services = new HashMap<>();

    /** Replaces any earlier provider of the service. */
    public <T> void register(Class<T> service, T provider) { services.put(service, new RegisteredServiceProvider<>(provider)); }

    @SuppressWarnings("unchecked")
    public <T> RegisteredServiceProvider<T> getRegistration(Class<T> service) { return (RegisteredServiceProvider<T>) services.get(service); }
}
