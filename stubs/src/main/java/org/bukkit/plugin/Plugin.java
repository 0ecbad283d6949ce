// Stand-in for the Bukkit server API (not the real one): a loaded plug-in, found by its name.
package org.bukkit.plugin;

public interface Plugin {
    String getName();
}
