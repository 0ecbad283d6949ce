// Stand-in for the Bukkit server API (not the real one): a command handed to executors and tab completers.
package org.bukkit.command;

public abstract class Command {
}
