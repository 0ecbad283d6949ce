/*
 * Sells consecutive ranks for Vault money with a two-step confirmation. /rankup or /rankup all
 * prices either the next rank or the longest affordable run, then stores a Pending entry per
 * player UUID with an expiry. /rankup confirm removes that entry, rechecks the balance, withdraws,
 * runs the rewards and saves the rank. Ranks come from the config's ranks section, and player
 * ranks live in players.yml, which is saved on every change and on disable.
 */
package com.evvanix.rankup;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.md_5.bungee.api.chat.ClickEvent;
import net.md_5.bungee.api.chat.TextComponent;
import net.milkbowl.vault.economy.Economy;
import net.milkbowl.vault.economy.EconomyResponse;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.plugin.RegisteredServiceProvider;
import org.bukkit.plugin.java.JavaPlugin;

public class RankUpPlugin extends JavaPlugin {
  /**
   * Each player has at most one pending request, because starting a new one with put overwrites
   * the previous one.
   */
  private Economy economy; private File playersFile; private FileConfiguration players; private final Map<UUID,Pending> pending=new ConcurrentHashMap<>();
  record RankInfo(int number,String name,double price,List<String> rewards){}
  /**
   * A priced rank-up awaiting confirmation: totalPrice covers every rank from currentRank+1 to
   * targetRank, and expiresAt is in epoch milliseconds.
   */
  record Pending(boolean bulk,int currentRank,int targetRank,double totalPrice,long expiresAt){}
  record Candidate(int targetRank,double totalPrice){}

  /**
   * The config and players.yml are loaded and Vault is hooked before the commands are registered,
   * so no handler ever sees a null players config.
   */
  public void onEnable(){ saveDefaultConfig(); loadPlayers(); hookVault(); registerOptionalPlaceholderAPI();
    getCommand("rankup").setExecutor((s,c,l,a)->handleRankUp(s,a));
    getCommand("ranktop").setExecutor((s,c,l,a)->handleTop(s));
    getCommand("rankupadmin").setExecutor((s,c,l,a)->handleAdmin(s,a));
    getLogger().info("RankUp enabled. Vault economy: "+(economy==null?"NOT FOUND":economy.getName()));
  }
  public void onDisable(){ savePlayers(); pending.clear(); }
  private void loadPlayers(){ if(!getDataFolder().exists())getDataFolder().mkdirs(); playersFile=new File(getDataFolder(),"players.yml"); players=YamlConfiguration.loadConfiguration(playersFile); }
  void savePlayers(){ if(players==null||playersFile==null)return; try{players.save(playersFile);}catch(IOException e){getLogger().warning("Could not save players.yml: "+e.getMessage());}}
  /**
   * The field is cleared first so that a reload drops a provider that has vanished, and only an
   * enabled provider is kept.
   */
  private void hookVault(){ economy=null; RegisteredServiceProvider<Economy> rsp=Bukkit.getServicesManager().getRegistration(Economy.class); if(rsp!=null&&rsp.getProvider()!=null&&rsp.getProvider().isEnabled())economy=rsp.getProvider(); }
  /**
   * Retries the hook lazily, so an economy provider that registers after this plugin enables is
   * picked up on first use.
   */
  Economy getEconomy(){ if(economy==null)hookVault(); return economy; }

  /**
   * A player with no saved entry reads as starting-rank, which defaults to 0; setRank writes
   * players.yml on every call.
   */
  int getStartingRank(){return getConfig().getInt("starting-rank",0);} int getRank(UUID id){return players.getInt("players."+id+".rank",getStartingRank());} void setRank(UUID id,int r){players.set("players."+id+".rank",r);savePlayers();}
  /**
   * Returns null when ranks.<r> is absent, and callers treat that as the end of the ladder; price
   * defaults to 0 and rewards to an empty list.
   */
  RankInfo getRankInfo(int r){ ConfigurationSection s=getConfig().getConfigurationSection("ranks."+r); if(s==null)return null; return new RankInfo(r,color(s.getString("name","Rank "+r)),s.getDouble("price",0),s.getStringList("rewards")); }
  /**
   * Non-numeric keys are skipped and the result is never below the starting rank. With keys 1, 2,
   * vip and 5 and a start of 0 it returns 5, yet the gap at 3 stops highestAffordable at 2.
   */
  int highestConfiguredRank(){ ConfigurationSection s=getConfig().getConfigurationSection("ranks"); if(s==null)return getStartingRank(); int h=getStartingRank(); for(String k:s.getKeys(false)){try{h=Math.max(h,Integer.parseInt(k));}catch(NumberFormatException ignored){}} return h; }
  // Walks up consecutive ranks while their summed price stays within the balance (with a small tolerance).
  Candidate highestAffordable(Player p){ Economy e=getEconomy(); if(e==null)return null; int cur=getRank(p.getUniqueId()), max=highestConfiguredRank(), target=cur; double total=0, bal=e.getBalance(p); for(int r=cur+1;r<=max;r++){RankInfo info=getRankInfo(r); if(info==null||total+info.price>bal+0.000000001)break; total+=info.price;target=r;} return new Candidate(target,total); }

  /**
   * Only players may run it, and anything unrecognised starts a single rank-up; true is always
   * returned, so Bukkit never prints the usage text.
   */
  boolean handleRankUp(CommandSender sender,String[] args){ if(!(sender instanceof Player p)){msg(sender,"&cOnly players can use this command.");return true;}
    if(args.length>0&&args[0].equalsIgnoreCase("confirm")){confirm(p);return true;}
    if(args.length>0&&args[0].equalsIgnoreCase("cancel")){pending.remove(p.getUniqueId()); msg(p,getConfig().getString("messages.cancelled","&cRank up cancelled."));return true;}
    // The target is looked up by name, and the typed name is shown when the server knows no name
    // for that player.
    if(args.length>0&&args[0].equalsIgnoreCase("check")){ if(args.length<2){msg(p,"&cUsage: /rankup check <player>");return true;} OfflinePlayer op=Bukkit.getOfflinePlayer(args[1]); String name=op.getName()==null?args[1]:op.getName(); String rank=formatRank(getRank(op.getUniqueId())); msg(p,getConfig().getString("messages.check","&a{player} is {rank}.").replace("{player}",name).replace("{rank}",rank)); return true;}
    if(args.length>0&&args[0].equalsIgnoreCase("all")){beginBulk(p);return true;}
    beginSingle(p); return true; }

  /**
   * The 1e-9 tolerance lets a balance that sits a rounding error below the price still qualify.
   * The expiry is now plus confirmation-timeout-seconds times 1000, so 30 gives now+30000 ms, and
   * any earlier request is replaced.
   */
  private void beginSingle(Player p){ Economy e=getEconomy(); if(e==null){msg(p,getConfig().getString("messages.no-economy"));return;} int cur=getRank(p.getUniqueId()),next=cur+1; RankInfo info=getRankInfo(next); if(info==null){msg(p,getConfig().getString("messages.max-rank"));return;} if(e.getBalance(p)+0.000000001<info.price){msg(p,replace(getConfig().getString("messages.not-enough"),p,cur,info.price,e.getBalance(p),next));return;} pending.put(p.getUniqueId(),new Pending(false,cur,next,info.price,System.currentTimeMillis()+getConfig().getLong("confirmation-timeout-seconds",30)*1000L)); sendConfirmation(p,replace(getConfig().getString("messages.confirm-single"),p,cur,info.price,e.getBalance(p),next),false); }
  /**
   * Example: at rank 2, with rank 3 costing 100, rank 4 costing 250 and a balance of 300, the
   * target is 3 for a total of 100, because 350 exceeds 300. When not even the next rank is
   * affordable, not-enough quotes that rank's price, or 0 if it is unconfigured.
   */
  private void beginBulk(Player p){ Economy e=getEconomy(); if(e==null){msg(p,getConfig().getString("messages.no-economy"));return;} int cur=getRank(p.getUniqueId()); if(cur>=highestConfiguredRank()){msg(p,getConfig().getString("messages.max-rank"));return;} Candidate c=highestAffordable(p); if(c==null||c.targetRank()<=cur){RankInfo info=getRankInfo(cur+1); msg(p,replace(getConfig().getString("messages.not-enough"),p,cur,info==null?0:info.price,e.getBalance(p),cur+1));return;} pending.put(p.getUniqueId(),new Pending(true,cur,c.targetRank(),c.totalPrice(),System.currentTimeMillis()+getConfig().getLong("confirmation-timeout-seconds",30)*1000L)); sendConfirmation(p,replace(getConfig().getString("messages.confirm-all"),p,cur,c.totalPrice(),e.getBalance(p),c.targetRank()),true); }

  private void sendConfirmation(Player p,String msg,boolean bulk){ p.spigot().sendMessage(textComponent(color(msg))); TextComponent confirm=textComponent(color(getConfig().getString("messages.confirm-button","&a&l[CONFIRM]"))); confirm.setClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND,"/rankup confirm")); TextComponent space=textComponent(" "); TextComponent cancel=textComponent(color(getConfig().getString("messages.cancel-button","&c&l[CANCEL]"))); cancel.setClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND,"/rankup cancel")); p.spigot().sendMessage(confirm,space,cancel); }
  private TextComponent textComponent(String s){return new TextComponent(s);}
  /**
   * The request is removed before any check, so every failure below discards it and the player
   * must start again. For bulk requests the affordable run is recomputed and must match the stored
   * target and total within 1e-7, which means a balance that now buys more ranks also rejects.
   * Rewards run for each passed rank before the new rank is saved.
   */
  private void confirm(Player p){ Pending pend=pending.remove(p.getUniqueId()); if(pend==null||pend.expiresAt()<System.currentTimeMillis()){msg(p,"&cThat rank-up confirmation has expired. Use /rankup again.");return;} Economy e=getEconomy(); if(e==null){msg(p,getConfig().getString("messages.no-economy"));return;} if(e.getBalance(p)+0.000000001<pend.totalPrice()){msg(p,getConfig().getString("messages.changed-balance","&cYour balance changed, so the rank-up was cancelled."));return;} if(pend.bulk()){Candidate c=highestAffordable(p); if(c==null||c.targetRank()!=pend.targetRank()||Math.abs(c.totalPrice()-pend.totalPrice())>0.0000001){msg(p,getConfig().getString("messages.changed-balance"));return;}} EconomyResponse res=e.withdrawPlayer(p,pend.totalPrice()); if(res==null||!res.transactionSuccess()){msg(p,replaceError(getConfig().getString("messages.payment-failed","&cPayment failed: {error}"),res));return;} for(int r=pend.currentRank()+1;r<=pend.targetRank();r++)applyRewards(p,r); setRank(p.getUniqueId(),pend.targetRank()); refreshName(p); String path=pend.bulk()?"messages.bulk-success":"messages.success"; msg(p,replace(getConfig().getString(path),p,pend.currentRank(),pend.totalPrice(),res.balance,pend.targetRank())); }
  /**
   * Each reward line runs as the console after its placeholders are filled with the player name,
   * the rank number and the color-stripped rank name.
   */
  private void applyRewards(Player p,int rank){RankInfo info=getRankInfo(rank); if(info==null)return; for(String cmd:info.rewards){String out=cmd.replace("{player}",p.getName()).replace("{rank}",String.valueOf(rank)).replace("{rank_name}",strip(info.name)).replace("{rank_here}",strip(info.name)); Bukkit.dispatchCommand(Bukkit.getConsoleSender(),out);}    }

  /**
   * Entries come from saved UUID keys plus any online player without an entry, and keys that are
   * not UUIDs are skipped. The sort is stable and descending by rank, so ties keep that order, and
   * at most 100 lines are sent.
   */
  boolean handleTop(CommandSender s){ List<Map.Entry<UUID,Integer>> list=new ArrayList<>(); ConfigurationSection sec=players.getConfigurationSection("players"); if(sec!=null)for(String k:sec.getKeys(false)){try{UUID id=UUID.fromString(k);list.add(Map.entry(id,getRank(id)));}catch(Exception ignored){}} for(Player p:Bukkit.getOnlinePlayers())if(list.stream().noneMatch(x->x.getKey().equals(p.getUniqueId())))list.add(Map.entry(p.getUniqueId(),getRank(p.getUniqueId()))); list.sort((a,b)->Integer.compare(b.getValue(),a.getValue())); msg(s,"&a&lRank Top 100"); int i=1; for(var e:list.subList(0,Math.min(100,list.size()))){OfflinePlayer op=Bukkit.getOfflinePlayer(e.getKey()); msg(s,"&7"+i+". &f"+(op.getName()==null?e.getKey():op.getName())+" &8- "+formatRank(e.getValue())); i++;} return true; }

  /**
   * Requires rankup.admin. reload rereads config.yml and rehooks Vault, and reset resolves the
   * player by name and saves immediately. resetall rewrites only players already in players.yml,
   * saves once and refreshes everyone online.
   */
  boolean handleAdmin(CommandSender s,String[] a){ if(!s.hasPermission("rankup.admin")){msg(s,"&cYou do not have permission.");return true;} if(a.length==0){msg(s,"&e/rankupadmin <reload|status|reset|resetall>");return true;} switch(a[0].toLowerCase()){case "reload"->{reloadConfig();hookVault();msg(s,"&aRankUp reloaded.");}case "status"->{Economy e=getEconomy();msg(s,"&aRankUp status: &f"+(e==null?"No Vault economy provider":"Vault provider: "+e.getName()));msg(s,"&7Vault plugin loaded: &f"+(Bukkit.getPluginManager().getPlugin("Vault")!=null));} case "reset"->{if(a.length<2){msg(s,"&cUsage: /rankupadmin reset <player>");return true;} OfflinePlayer op=Bukkit.getOfflinePlayer(a[1]); setRank(op.getUniqueId(),getStartingRank()); if(op.isOnline())refreshName(op.getPlayer()); msg(s,"&aReset "+a[1]+" to Rank "+getStartingRank()+".");} case "resetall"->{ConfigurationSection sec=players.getConfigurationSection("players");if(sec!=null)for(String k:sec.getKeys(false))players.set("players."+k+".rank",getStartingRank());savePlayers();for(Player p:Bukkit.getOnlinePlayers())refreshName(p);msg(s,"&aAll saved players reset to Rank "+getStartingRank()+".");} default->msg(s,"&e/rankupadmin <reload|status|reset|resetall>");} return true; }

  /**
   * A null template becomes empty. {rank} gets the target number, while {rank_name} and
   * {rank_here} get the stripped name of the target rank, or its number when that rank is
   * unconfigured.
   */
  private String replace(String tpl,Player p,int cur,double price,double bal,int target){ if(tpl==null)tpl=""; RankInfo info=getRankInfo(target); return color(tpl.replace("{player}",p.getName()).replace("{current}",formatRank(cur)).replace("{target}",formatRank(target)).replace("{rank}",String.valueOf(target)).replace("{rank_name}",info==null?String.valueOf(target):strip(info.name)).replace("{rank_here}",info==null?String.valueOf(target):strip(info.name)).replace("{price}",formatMoney(price)).replace("{balance}",formatMoney(bal))); }
  private String replaceError(String tpl,EconomyResponse r){return color((tpl==null?"&cPayment failed.":tpl).replace("{error}",r==null?"Unknown error":String.valueOf(r.errorMessage)));}
  private void msg(CommandSender s,String t){s.sendMessage(color(t));}
  private String formatRank(int n){RankInfo i=getRankInfo(n);return i==null?"Rank "+n:i.name;}
  /**
   * Removes color codes and then any leftover section signs, so names are plain text inside
   * commands and placeholders.
   */
  private String strip(String s){return ChatColor.stripColor(s==null?"":s).replace("§","");}
  /**
   * Without an economy, amounts use two decimals in the US locale, so 1234.5 becomes 1234.50;
   * color treats & as the code prefix.
   */
  private String formatMoney(double a){Economy e=getEconomy();return e==null?String.format(Locale.US,"%.2f",a):e.format(a);} private String color(String s){return ChatColor.translateAlternateColorCodes('&',s==null?"":s);}

  /**
   * Does nothing when the TAB plugin is loaded. Otherwise the display name and the list name each
   * become the real name plus the suffix, but only when their own flag is true, and both flags
   * default to false. A rank 3 named &aMiner fills {rank_here} with Miner and {rank} with 3.
   */
  private void refreshName(Player p){ if(p==null)return; int r=getRank(p.getUniqueId()); RankInfo info=getRankInfo(r); String name=info==null?"Rank "+r:strip(info.name); boolean tab=Bukkit.getPluginManager().getPlugin("TAB")!=null; if(!tab){String suffix=color(getConfig().getString("rank-suffix.format"," &7[{rank_here}] ").replace("{rank_here}",name).replace("{rank}",String.valueOf(r))); if(getConfig().getBoolean("rank-suffix.update-display-name",false))p.setDisplayName(p.getName()+suffix); if(getConfig().getBoolean("rank-suffix.update-player-list-name",false))p.setPlayerListName(p.getName()+suffix);}
  }

  /**
   * Falls back to "Rank n" when rank n has no config entry.
   */
  public String getRankPlaceholder(UUID id){RankInfo i=getRankInfo(getRank(id));return i==null?"Rank "+getRank(id):strip(i.name);}
  // The expansion is created by reflection so the plugin still works without PlaceholderAPI present.
  public void registerOptionalPlaceholderAPI(){try{Class.forName("me.clip.placeholderapi.expansion.PlaceholderExpansion");Class<?> c=Class.forName("com.evvanix.rankup.PapiBridge");Object o=c.getConstructor(RankUpPlugin.class).newInstance(this);c.getMethod("register").invoke(o);}catch(Throwable ignored){}}
}
