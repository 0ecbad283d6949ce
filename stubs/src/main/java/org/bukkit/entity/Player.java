// Stand-in for the Bukkit server API (not the real one): an online player, who reads chat and runs commands.
package org.bukkit.entity;

import net.kyori.adventure.text.Component;
import net.md_5.bungee.api.chat.BaseComponent;

import org.bukkit.OfflinePlayer;
import org.bukkit.command.CommandSender;

public interface Player extends OfflinePlayer, CommandSender {
    void sendMessage(Component message);
    Spigot spigot();
    void setDisplayName(String name);
    void setPlayerListName(String name);

    interface Spigot {
        void sendMessage(BaseComponent... components);
    }
}
