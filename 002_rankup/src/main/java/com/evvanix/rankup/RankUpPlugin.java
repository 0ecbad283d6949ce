/*
 * Holds the plugin's shared state: the rank table read from the config's "ranks" section, each
 * player's rank and last name stored in ranks.yml under players.<uuid>, the Vault economy found
 * through the services manager, and the in-memory pending requests. onEnable loads the config,
 * ranks, data and economy before it registers the commands and the join listener, because all of
 * them read that state. Every setRank writes the data file at once. Pending requests live only in
 * memory and are dropped on disable.
 */
package com.evvanix.rankup;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;

import net.milkbowl.vault.economy.Economy;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.plugin.RegisteredServiceProvider;
import org.bukkit.plugin.java.JavaPlugin;

public class RankUpPlugin extends JavaPlugin {
    /**
     * The rewards are command lines run as the console, with placeholders filled in.
     */
    public record RankInfo(int id, String name, double price, List<String> rewards) {}
    public record PendingUp(int current, int target, double total, boolean bulk) {}
    public record BulkResult(int current, int target, double total, boolean possible) {}

    private Economy economy;
    private File dataFile;
    private YamlConfiguration data;
    /**
     * A TreeMap keeps ids in ascending order, which nextRank and calculateBulk depend on.
     */
    private final Map<Integer, RankInfo> ranks = new TreeMap<>();
    /**
     * Each player has at most one pending request, keyed by UUID.
     */
    private final Map<UUID, PendingUp> pending = new HashMap<>();

    @Override public void onEnable() {
        saveDefaultConfig();
        loadRanks();
        loadData();
        refreshEconomy();
        RankUpCommand command = new RankUpCommand(this);
        // requireNonNull makes enabling fail when a command is not declared for the plugin.
        Objects.requireNonNull(getCommand("rankup")).setExecutor(command);
        Objects.requireNonNull(getCommand("rankup")).setTabCompleter(command);
        AdminCommand admin = new AdminCommand(this);
        Objects.requireNonNull(getCommand("rankupadmin")).setExecutor(admin);
        Objects.requireNonNull(getCommand("rankupadmin")).setTabCompleter(admin);
        Objects.requireNonNull(getCommand("ranktop")).setExecutor(new TopCommandExecutor(this));
        Bukkit.getPluginManager().registerEvents(new RankEvents(), this);
        getLogger().info("RankUp enabled. Vault=" + (isVaultLoaded() ? "detected" : "NOT FOUND") + ", Economy=" + (economy == null ? "NOT FOUND" : economy.getName()));
    }
    @Override public void onDisable(){ saveData(); pending.clear(); }

    public void refreshEconomy() {
        // The field is cleared first, so a provider that has gone away is reported as missing.
        economy = null;
        RegisteredServiceProvider<Economy> reg = Bukkit.getServicesManager().getRegistration(Economy.class);
        if (reg != null) economy = reg.getProvider();
    }
    public boolean isVaultLoaded() { return Bukkit.getPluginManager().getPlugin("Vault") != null; }
    public Economy economy(){ return economy; }
    public Map<Integer, RankInfo> rankMap(){ return ranks; }

    public void loadRanks() {
        ranks.clear();
        ConfigurationSection sec = getConfig().getConfigurationSection("ranks");
        if (sec == null) { getLogger().warning("No ranks section in config.yml"); return; }
        for (String key : sec.getKeys(false)) {
            try {
                // Only integer keys become ranks. Other keys are logged and skipped.
                int id = Integer.parseInt(key);
                String name = sec.getString(key + ".name", "Rank " + id);
                double price = sec.getDouble(key + ".price", 0);
                List<String> rewards = sec.getStringList(key + ".rewards");
                ranks.put(id, new RankInfo(id, name, price, rewards));
            } catch (NumberFormatException ignored) { getLogger().warning("Invalid rank key: " + key); }
        }
        // Rank 0 is always present after loading, with price 0 and no rewards.
        if (!ranks.containsKey(0)) ranks.put(0, new RankInfo(0, "Rank 0", 0, List.of()));
    }

    private void loadData() {
        dataFile = new File(getDataFolder(), "ranks.yml");
        // On first run an empty file is created. An IOException here aborts enabling.
        if (!dataFile.exists()) { try { getDataFolder().mkdirs(); dataFile.createNewFile(); } catch (IOException e) { throw new RuntimeException(e); } }
        data = YamlConfiguration.loadConfiguration(dataFile);
    }
    public void saveData(){ if (data == null) return; try { data.save(dataFile); } catch (IOException e) { getLogger().severe("Could not save ranks.yml: " + e.getMessage()); } }
    /**
     * A player with no stored rank gets "starting-rank", which defaults to 0.
     */
    public int getRank(UUID id){ return data.getInt("players." + id + ".rank", getConfig().getInt("starting-rank", 0)); }
    public void setRank(UUID id, int rank, String name) { data.set("players." + id + ".rank", rank); if (name != null) data.set("players." + id + ".name", name); saveData(); }
    public String storedName(UUID id){ return data.getString("players." + id + ".name", "Unknown"); }
    /**
     * Keys that do not parse as UUIDs are skipped. With no players section the result is an empty
     * immutable set.
     */
    public Set<UUID> knownPlayers() { ConfigurationSection sec = data.getConfigurationSection("players"); if (sec == null) return Set.of(); Set<UUID> out = new HashSet<>(); for (String s : sec.getKeys(false)) { try { out.add(UUID.fromString(s)); } catch (IllegalArgumentException ignored) {} } return out; }

    public RankInfo nextRank(int current){ for (Map.Entry<Integer, RankInfo> e : ranks.entrySet()) if (e.getKey() > current) return e.getValue(); return null; }

    /**
     * Takes ranks in ascending order while the running total stays affordable, and stops at the
     * first rank it cannot afford. Example: current rank 1, ranks 2:100, 3:200 and 4:50, balance
     * 320. It takes 2 (total 100) and 3 (total 300), then 4 would bring the total to 350, so it
     * stops with target 3 and total 300. Ranks with a negative price are skipped.
     */
    public BulkResult calculateBulk(Player p) {
        int current = getRank(p.getUniqueId()); int target = current; double total = 0; double balance = economy == null ? 0 : economy.getBalance(p);
        for (Map.Entry<Integer, RankInfo> e : ranks.entrySet()) {
            if (e.getKey() <= current) continue;
            double price = e.getValue().price(); if (price < 0) continue;
            if (total + price <= balance + 0.00000001) { total += price; target = e.getKey(); } else break;
        }
        return new BulkResult(current, target, total, target > current);
    }

    /**
     * Rank ids in the range with no RankInfo are skipped.
     */
    public void applyRewards(Player p, int fromRank, int toRank) { for (int r = fromRank; r <= toRank; r++) { RankInfo info = ranks.get(r); if (info == null) continue; for (String cmd : info.rewards()) Bukkit.dispatchCommand(Bukkit.getConsoleSender(), replace(cmd, p, r, info.name())); } }
    /**
     * Colour codes are translated before the placeholders are filled, so a '&' in a player name is
     * left as is.
     */
    private String replace(String text, Player p, int rank, String name){ return ChatColor.translateAlternateColorCodes('&', text).replace("{player}", p.getName()).replace("{uuid}", p.getUniqueId().toString()).replace("{rank}", Integer.toString(rank)).replace("{rank_name}", ChatColor.stripColor(ChatColor.translateAlternateColorCodes('&', name))); }

    public String fmt(String text, Player p) { int rank = getRank(p.getUniqueId()); RankInfo info = ranks.get(rank); String name = info == null ? Integer.toString(rank) : info.name(); return ChatColor.translateAlternateColorCodes('&', text).replace("{player}", p.getName()).replace("{rank}", Integer.toString(rank)).replace("{rank_here}", name); }

    public void updateName(Player p) {
        if (!getConfig().getBoolean("rank-suffix.enabled", true)) return;
        // A rank with no RankInfo shows its number instead of a name.
        int rank = getRank(p.getUniqueId()); RankInfo info = ranks.get(rank); String name = info == null ? Integer.toString(rank) : info.name();
        // The colour codes are translated after substitution, so codes inside the rank name also
        // take effect.
        String suffix = ChatColor.translateAlternateColorCodes('&', getConfig().getString("rank-suffix.format", " &7[{rank_here}]").replace("{rank_here}", name).replace("{rank}", Integer.toString(rank)));
        if (getConfig().getBoolean("rank-suffix.update-display-name", true)) p.setDisplayName(p.getName() + suffix);
        if (getConfig().getBoolean("rank-suffix.update-player-list-name", true)) p.setPlayerListName(p.getName() + suffix);
    }

    public PendingUp getPending(UUID id){ return pending.get(id); }
    /**
     * Passing null removes the entry instead of storing it.
     */
    public void setPending(UUID id, PendingUp value){ if (value == null) pending.remove(id); else pending.put(id, value); }
    public void reset(UUID id, String name){ setRank(id, getConfig().getInt("starting-rank", 0), name); Player p = Bukkit.getPlayer(id); if (p != null) updateName(p); }
    public void resetAll(){ for (UUID id : knownPlayers()) reset(id, storedName(id)); }
    /**
     * When the message key is missing, the key itself is sent as the text.
     */
    public void send(Player p, String key){ p.sendMessage(fmt(getConfig().getString("messages." + key, key), p)); }
    public String color(String s){ return ChatColor.translateAlternateColorCodes('&', s); }

    private class RankEvents implements Listener {
        /**
         * A first-time player gets the starting rank stored. A known player only has the stored
         * name refreshed. Both paths save the file and update the suffix.
         */
        @EventHandler public void join(PlayerJoinEvent e){ UUID id = e.getPlayer().getUniqueId(); if (!data.contains("players." + id)) setRank(id, getConfig().getInt("starting-rank", 0), e.getPlayer().getName()); else data.set("players." + id + ".name", e.getPlayer().getName()); saveData(); updateName(e.getPlayer()); }
    }
}
