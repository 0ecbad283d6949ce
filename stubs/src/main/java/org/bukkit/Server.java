// Stand-in for the Bukkit server API (not the real one): the server that Bukkit's static calls reach.
package org.bukkit;

import java.util.Collection;
import java.util.UUID;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.ServicesManager;

public interface Server {
    OfflinePlayer getOfflinePlayer(String name);
    OfflinePlayer getOfflinePlayer(UUID id);
    Player getPlayer(UUID id);
    Collection<? extends Player> getOnlinePlayers();
    PluginManager getPluginManager();
    ServicesManager getServicesManager();
    CommandSender getConsoleSender();
    boolean dispatchCommand(CommandSender sender, String commandLine);
}
