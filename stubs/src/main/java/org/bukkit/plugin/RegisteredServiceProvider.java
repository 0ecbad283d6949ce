// Stand-in for the Bukkit server API (not the real one): a registered provider of a service.
package org.bukkit.plugin;

public final class RegisteredServiceProvider<T> {
    private final T provider;

    public RegisteredServiceProvider(T provider) { this.provider = provider; }

    public T getProvider() { return provider; }
}
