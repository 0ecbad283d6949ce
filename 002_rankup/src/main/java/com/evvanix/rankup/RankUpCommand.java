/*
 * Runs the player-facing rank-up as two steps. A plain /rankup or /rankup all checks the economy
 * and the balance, stores a PendingUp in the plugin and sends clickable buttons that run /rankup
 * confirm or /rankup cancel. Confirm clears the pending entry, checks the balance again and
 * withdraws the price. Only after a successful withdrawal does it store the new rank, run the
 * rewards for each rank passed and update the name suffix. The "check" subcommand works from the
 * console, while every other path needs a Player. Message text comes from the config's messages
 * section, with built-in fallbacks.
 */
package com.evvanix.rankup;

import java.util.List;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.event.ClickEvent;
import net.kyori.adventure.text.format.NamedTextColor;
import net.milkbowl.vault.economy.EconomyResponse;

import org.bukkit.ChatColor;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

public class RankUpCommand implements CommandExecutor, TabCompleter {
    private final RankUpPlugin plugin;

    public RankUpCommand(RankUpPlugin plugin) { this.plugin = plugin; }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // "check" is handled before the Player test so the console and command blocks can use it.
        if (args.length > 0 && args[0].equalsIgnoreCase("check")) {
            if (args.length < 2) { sender.sendMessage(color("&cUsage: /rankup check <player>")); return true; }
            OfflinePlayer target = plugin.getServer().getOfflinePlayer(args[1]);
            // A player with no stored entry gets the configured starting rank, not an error.
            int rank = plugin.getRank(target.getUniqueId());
            RankUpPlugin.RankInfo info = plugin.rankMap().get(rank);
            // A rank id with no RankInfo in the table is shown as "Rank n" instead of a name.
            sender.sendMessage(plugin.color("&a" + target.getName() + " &7is rank &a" + rank + " &7(" + (info == null ? "Rank " + rank : ChatColor.stripColor(plugin.color(info.name()))) + ")"));
            return true;
        }
        if (!(sender instanceof Player player)) { sender.sendMessage("Only players can use this command."); return true; }
        if (args.length > 0 && args[0].equalsIgnoreCase("all")) { requestAll(player); return true; }
        if (args.length > 0 && args[0].equalsIgnoreCase("confirm")) { return handleConfirm(player); }
        if (args.length > 0 && args[0].equalsIgnoreCase("cancel")) { return handleCancel(player); }
        // No argument, or any argument not matched above, asks for a single rank-up.
        requestSingle(player); return true;
    }

    private void requestSingle(Player p) {
        if (!economyOk(p)) return;
        // nextRank returns the smallest configured id above the current one, so gaps are skipped:
        // with ranks 0, 1 and 5 and current rank 1, the target is 5.
        int cur = plugin.getRank(p.getUniqueId()); RankUpPlugin.RankInfo next = plugin.nextRank(cur);
        if (next == null) { plugin.send(p, "max-rank"); return; }
        double bal = plugin.economy().getBalance(p);
        // The 1e-8 margin absorbs floating-point rounding, so a balance equal to the price counts
        // as enough.
        if (bal + 0.00000001 < next.price()) { p.sendMessage(plugin.color(plugin.getConfig().getString("messages.not-enough", "&cYou need {price} but only have {balance}.").replace("{price}", plugin.economy().format(next.price())).replace("{balance}", plugin.economy().format(bal)))); return; }
        // No money moves here. The request is only recorded, and it replaces any earlier pending
        // request for this player.
        plugin.setPending(p.getUniqueId(), new RankUpPlugin.PendingUp(cur, next.id(), next.price(), false));
        p.sendMessage(plugin.color(plugin.getConfig().getString("messages.confirm-single", "&eWould you like to rank up from &f{current}&e to &f{target}&e for &f{price}&e?").replace("{current}", rankLabel(cur)).replace("{target}", rankLabel(next.id())).replace("{price}", plugin.economy().format(next.price())))); sendButtons(p);
    }

    private void requestAll(Player p) {
        if (!economyOk(p)) return;
        // calculateBulk works out, from the current balance, the highest rank the player can reach
        // in one go.
        RankUpPlugin.BulkResult result = plugin.calculateBulk(p);
        if (!result.possible()) {
            // A bulk attempt fails for one of two reasons: no higher rank exists, which gets the
            // max-rank message, or the next rank alone is too expensive, which gets that rank's
            // price.
            RankUpPlugin.RankInfo next = plugin.nextRank(result.current());
            if (next == null) plugin.send(p, "max-rank");
            else p.sendMessage(plugin.color(plugin.getConfig().getString("messages.not-enough", "&cYou need {price} but only have {balance}.").replace("{price}", plugin.economy().format(next.price())).replace("{balance}", plugin.economy().format(plugin.economy().getBalance(p)))));
            return;
        }
        // The bulk total is saved so that confirm charges exactly this sum and checks the balance
        // against it.
        plugin.setPending(p.getUniqueId(), new RankUpPlugin.PendingUp(result.current(), result.target(), result.total(), true));
        p.sendMessage(plugin.color(plugin.getConfig().getString("messages.confirm-all", "&eWould you like to rank up from &f{current}&e to &f{target}&e for a total of &f{price}&e?").replace("{current}", rankLabel(result.current())).replace("{target}", rankLabel(result.target())).replace("{price}", plugin.economy().format(result.total())))); sendButtons(p);
    }

    /**
     * When the provider is missing or disabled, the lookup is retried once, because an economy can
     * register after this plugin has enabled.
     */
    private boolean economyOk(Player p) {
        if (plugin.economy() == null || !plugin.economy().isEnabled()) {
            plugin.refreshEconomy();
        }
        if (plugin.economy() == null || !plugin.economy().isEnabled()) { p.sendMessage(plugin.color(plugin.getConfig().getString("messages.no-economy", "&cNo Vault economy provider is available."))); return false; }
        return true;
    }
    private String rankLabel(int rank){ RankUpPlugin.RankInfo i = plugin.rankMap().get(rank); return i == null ? Integer.toString(rank) : ChatColor.stripColor(plugin.color(i.name())); }

    private void sendButtons(Player p) {
        String confirmLabel = plugin.getConfig().getString("messages.confirm-button", "&a&l[CONFIRM]");
        String cancelLabel = plugin.getConfig().getString("messages.cancel-button", "&c&l[CANCEL]");

        // Legacy colour codes are stripped from the configured label, and the component colour
        // sets green or red instead.
        Component confirm = Component.text(ChatColor.stripColor(plugin.color(confirmLabel)), NamedTextColor.GREEN)
                .clickEvent(ClickEvent.runCommand("/rankup confirm"));
        Component separator = Component.text("   ");
        Component cancel = Component.text(ChatColor.stripColor(plugin.color(cancelLabel)), NamedTextColor.RED)
                .clickEvent(ClickEvent.runCommand("/rankup cancel"));

        p.sendMessage(Component.empty().append(confirm).append(separator).append(cancel));
    }

    public boolean handleConfirm(Player p) {
        RankUpPlugin.PendingUp pending = plugin.getPending(p.getUniqueId());
        if (pending == null) { p.sendMessage(plugin.color("&cYou have no pending rank-up.")); return true; }
        // The pending entry is cleared before any check, so a failed confirm needs a fresh request
        // and a repeated click finds nothing.
        plugin.setPending(p.getUniqueId(), null);
        if (plugin.economy() == null || !plugin.economy().isEnabled()) plugin.refreshEconomy();
        if (plugin.economy() == null) { p.sendMessage(plugin.color("&cVault economy provider unavailable.")); return true; }
        double bal = plugin.economy().getBalance(p);
        // A bulk rank-up is checked against the total saved at request time.
        if (pending.bulk() && bal + 0.00000001 < pending.total()) { p.sendMessage(plugin.color(plugin.getConfig().getString("messages.changed-balance", "&cYour balance changed. The bulk rank-up was cancelled."))); return true; }
        // A single rank-up reads the price again from the rank table, so a reload that removed the
        // rank or changed its price takes effect here.
        if (!pending.bulk()) { RankUpPlugin.RankInfo next = plugin.rankMap().get(pending.target()); if (next == null || bal + 0.00000001 < next.price()) { p.sendMessage(plugin.color("&cYou can no longer afford this rank.")); return true; } }
        // The map lookup cannot be null on the single path, because the check above already
        // returned in that case.
        double price = pending.bulk() ? pending.total() : plugin.rankMap().get(pending.target()).price();
        EconomyResponse response = plugin.economy().withdrawPlayer(p, price);
        // String.valueOf is used so a null error message is still printed.
        if (response == null || !response.transactionSuccess()) { p.sendMessage(plugin.color(plugin.getConfig().getString("messages.payment-failed", "&cPayment failed: {error}").replace("{error}", response == null ? "unknown error" : String.valueOf(response.errorMessage)))); return true; }
        // Rewards run for every rank from current+1 to target inclusive. Moving from 2 to 5 runs
        // the rewards for ranks 3, 4 and 5.
        plugin.setRank(p.getUniqueId(), pending.target(), p.getName()); plugin.applyRewards(p, pending.current() + 1, pending.target()); plugin.updateName(p);
        String key = pending.bulk() ? "bulk-success" : "success";
        // Colour codes are translated before the placeholders are replaced, and rankLabel has
        // already stripped colour from the rank name.
        p.sendMessage(plugin.color(plugin.getConfig().getString("messages." + key, "&aRank up successful! You are now rank {rank}.")).replace("{rank}", rankLabel(pending.target())).replace("{price}", plugin.economy().format(price)));
        return true;
    }

    /**
     * The cancelled message is sent whether or not a request was pending.
     */
    public boolean handleCancel(Player p) { plugin.setPending(p.getUniqueId(), null); p.sendMessage(plugin.color(plugin.getConfig().getString("messages.cancelled", "&cRank up cancelled."))); return true; }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        if (args.length == 1) return filter(List.of("all", "check", "confirm", "cancel"), args[0]);
        if (args.length == 2 && args[0].equalsIgnoreCase("check")) return filter(plugin.getServer().getOnlinePlayers().stream().map(Player::getName).toList(), args[1]);
        return List.of();
    }
    /**
     * Matching is a prefix test without regard to case, and the matches are returned in sorted
     * order.
     */
    private List<String> filter(List<String> values, String token){ return values.stream().filter(v -> v.toLowerCase().startsWith(token.toLowerCase())).sorted().toList(); }

    private String color(String text){ return plugin.color(text); }
}
