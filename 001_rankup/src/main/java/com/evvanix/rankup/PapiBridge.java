/*
 * Exposes each player's rank to PlaceholderAPI under the rankup identifier, reading the rank and
 * suffix format from the plugin on every request; persist keeps the expansion registered across
 * PlaceholderAPI reloads.
 */
package com.evvanix.rankup;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;

import org.bukkit.entity.Player;

public class PapiBridge extends PlaceholderExpansion {
  private final RankUpPlugin plugin;
  public PapiBridge(RankUpPlugin p){plugin=p;} public String getIdentifier(){return "rankup";} public String getAuthor(){return "ExampleAuthor";} public String getVersion(){return plugin.getDescription().getVersion();} public boolean persist(){return true;}
  /**
   * Parameters match case-insensitively; suffix fills {rank_here} with the stripped rank name and
   * {rank} with the number, and other parameters return null.
   */
  public String onPlaceholderRequest(Player p,String params){ if(p==null)return ""; int rank=plugin.getRank(p.getUniqueId()); if(params.equalsIgnoreCase("rank"))return String.valueOf(rank); if(params.equalsIgnoreCase("rank_name")) return plugin.getRankPlaceholder(p.getUniqueId()); if(params.equalsIgnoreCase("suffix")) return plugin.getConfig().getString("rank-suffix.format"," &7[{rank_here}]").replace("{rank_here}",plugin.getRankPlaceholder(p.getUniqueId())).replace("{rank}",String.valueOf(rank)); return null; }
}
