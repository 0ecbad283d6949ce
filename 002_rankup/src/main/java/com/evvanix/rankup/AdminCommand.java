/*
 * Runs the admin command. A permission check on "rankup.admin" comes first, then the first
 * argument picks reload, status, reset or resetall, each handing off to the plugin, and anything
 * else prints usage. Tab completion offers the four subcommand names and, after "reset", the names
 * of online players.
 */
package com.evvanix.rankup;

import java.util.List;
import java.util.stream.Collectors;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

public class AdminCommand implements CommandExecutor, TabCompleter {
    private final RankUpPlugin plugin;
    public AdminCommand(RankUpPlugin plugin) { this.plugin = plugin; }

    @Override public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // The permission check comes before any argument parsing, so a sender without the node
        // does not see the usage text either.
        if (!sender.hasPermission("rankup.admin")) { sender.sendMessage(plugin.color("&cYou don't have permission.")); return true; }
        if (args.length < 1) { usage(sender); return true; }
        switch (args[0].toLowerCase()) {
            // The order matters: loadRanks reads getConfig, so the config must be re-read first.
            // refreshEconomy then picks up an economy provider that registered or changed since
            // startup.
            case "reload" -> { plugin.reloadConfig(); plugin.loadRanks(); plugin.refreshEconomy(); plugin.getLogger().info("Configuration reloaded by " + sender.getName()); sender.sendMessage(plugin.color("&aRankUp reloaded.")); }
            // The economy lookup is refreshed before reporting, so the output reflects the current
            // service registration. The provider class line is printed only when a provider
            // exists.
            case "status" -> { plugin.refreshEconomy(); sender.sendMessage(plugin.color("&a&lRankUp status")); sender.sendMessage(plugin.color("&7Vault installed: &f" + (plugin.isVaultLoaded() ? "Yes" : "No"))); sender.sendMessage(plugin.color("&7Economy provider: &f" + (plugin.economy() == null ? "None" : plugin.economy().getName()))); sender.sendMessage(plugin.color("&7Economy enabled: &f" + (plugin.economy() != null && plugin.economy().isEnabled()))); if (plugin.economy() != null) sender.sendMessage(plugin.color("&7Provider class: &f" + plugin.economy().getClass().getName())); }
            // The player is looked up by name, which also works for players who are offline.
            // plugin.reset stores the configured starting rank and updates the name suffix if that
            // player is online.
            case "reset" -> { if (args.length < 2) { sender.sendMessage(plugin.color("&cUsage: /rankupadmin reset <player>")); return true; } OfflinePlayer t = Bukkit.getOfflinePlayer(args[1]); plugin.reset(t.getUniqueId(), t.getName()); sender.sendMessage(plugin.color("&aReset &f" + t.getName() + " &ato rank 0.")); }
            // This covers only the players found under "players" in the data file.
            case "resetall" -> { plugin.resetAll(); sender.sendMessage(plugin.color("&aReset all known players to the starting rank.")); }
            default -> usage(sender);
        }
        return true;
    }
    private void usage(CommandSender s){ s.sendMessage(plugin.color("&e/rankupadmin reload &7- reload config")); s.sendMessage(plugin.color("&e/rankupadmin status &7- economy status")); s.sendMessage(plugin.color("&e/rankupadmin reset <player> &7- reset player")); s.sendMessage(plugin.color("&e/rankupadmin resetall &7- reset all players")); }
    @Override public List<String> onTabComplete(CommandSender s, Command c, String a, String[] args) {
        // The typed prefix is lowercased before matching, so "RE" offers reload, reset and
        // resetall.
        if (args.length == 1) return List.of("reload", "status", "reset", "resetall").stream().filter(x -> x.startsWith(args[0].toLowerCase())).toList();
        // Only online players are suggested, matched by prefix without regard to case and sorted
        // by name.
        if (args.length == 2 && args[0].equalsIgnoreCase("reset")) return Bukkit.getOnlinePlayers().stream().map(Player::getName).filter(x -> x.toLowerCase().startsWith(args[1].toLowerCase())).sorted().collect(Collectors.toList());
        return List.of();
    }
}
