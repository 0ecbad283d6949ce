/*
 * Prints up to 100 players from the data file, highest stored rank first. Each name comes from the
 * stored name, or else from the server's offline-player record, or else the UUID itself.
 */
package com.evvanix.rankup;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.bukkit.OfflinePlayer;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;

public class TopCommandExecutor implements CommandExecutor {
    private final RankUpPlugin plugin;
    public TopCommandExecutor(RankUpPlugin plugin){ this.plugin = plugin; }
    @Override public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        List<UUID> players = new ArrayList<>(plugin.knownPlayers());
        // The comparator swaps its arguments to sort in descending order. getRank reads the data
        // file on each comparison.
        players.sort((a,b) -> Integer.compare(plugin.getRank(b), plugin.getRank(a)));
        sender.sendMessage(plugin.color("&a&lTop 100 Ranks"));
        int place = 1;
        // A stored name that is blank or "Unknown" is replaced by the server's name for that UUID,
        // or by the UUID string if the server has none.
        for (UUID id : players) { if (place > 100) break; String name = plugin.storedName(id); if (name == null || name.isBlank() || name.equals("Unknown")) { OfflinePlayer off = plugin.getServer().getOfflinePlayer(id); name = off.getName() == null ? id.toString() : off.getName(); } sender.sendMessage(plugin.color("&e#" + place + " &f" + name + " &7- &aRank " + plugin.getRank(id))); place++; }
        if (players.isEmpty()) sender.sendMessage(plugin.color("&7No ranked players yet."));
        return true;
    }
}
