// Stand-in for a Minecraft server (not a real one): loads one plug-in, runs its commands from typed console lines
// and holds an in-memory economy that it registers as Vault's Economy service.
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import me.clip.placeholderapi.PlaceholderAPI;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.TextComponent;
import net.md_5.bungee.api.chat.BaseComponent;
import net.milkbowl.vault.economy.Economy;
import net.milkbowl.vault.economy.EconomyResponse;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Loads plug-ins from their plugin.yml, registers an in-memory Bank as Vault's Economy service
 * before any plug-in is enabled, and turns each console line into a join, op, balance,
 * placeholder, tab-completion or command call, printing all chat and log output as plain text with
 * colour codes stripped.
 */
public class StandInServer implements Server {
    private static final Pattern TAB = Pattern.compile("tab (\\S+): /?(.*)");
    private static final Pattern PLAYER_LINE = Pattern.compile("(\\S+): /?(.*)");

    private final File folder;
    private final PrintStream out;
    private final PluginManager pluginManager = new PluginManager();
    private final ServicesManager servicesManager = new ServicesManager();
    private final Map<UUID, Person> players = new LinkedHashMap<>();
    private final List<JavaPlugin> plugins = new ArrayList<>();
    private final CommandSender console = new CommandSender() {
        @Override public void sendMessage(String message) { print(message); }
        @Override public boolean hasPermission(String permission) { return true; }
        @Override public String getName() { return "CONSOLE"; }
    };

    /** A server whose plug-ins keep their data under folder/plugins and whose output goes to out. */
    public StandInServer(File folder, PrintStream out) {
        this.folder = folder;
        this.out = out;
        Bukkit.setServer(this);
        servicesManager.register(Economy.class, new Bank());
        pluginManager.addPlugin(() -> "Vault");
    }

    /** java -jar standin-server.jar plugin.jar: loads the jar, then reads console lines until stop. */
    public static void main(String[] args) throws Exception {
        StandInServer server = new StandInServer(new File("."), new PrintStream(new FileOutputStream(FileDescriptor.out), true, StandardCharsets.UTF_8));
        server.load(new URLClassLoader(new URL[] {new File(args[0]).toURI().toURL()}, StandInServer.class.getClassLoader()));
        server.run(new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8)));
    }

    /** Reads plugin.yml through the loader, creates the main class from it and enables the plug-in. */
    public JavaPlugin load(ClassLoader loader) throws Exception {
        PluginDescriptionFile description;
        try (InputStream in = loader.getResourceAsStream("plugin.yml")) { description = new PluginDescriptionFile(in); }
        JavaPlugin plugin = (JavaPlugin) Class.forName(description.getMain(), true, loader).getDeclaredConstructor().newInstance();
        plugin.init(this, description, new File(folder, "plugins/" + description.getName()), logger(description.getName()));
        plugins.add(plugin);
        pluginManager.addPlugin(plugin);
        plugin.onEnable();
        return plugin;
    }

    public void run(BufferedReader in) throws Exception {
        for (String line; (line = in.readLine()) != null && !line.trim().equals("stop"); ) type(line.trim());
        stop();
    }

    public void stop() { plugins.forEach(JavaPlugin::onDisable); }

    /** One console line, as the README lists them. */
    public void type(String line) {
        String[] words = line.split(" ");
        Matcher matcher;
        if (line.isEmpty()) return;
        if (words[0].equals("join") && words.length == 2) join(person(words[1]));
        else if (words[0].equals("op") && words.length == 2) person(words[1]).op = true;
        else if (words[0].equals("eco") && words.length == 4 && words[1].equals("set")) bank().balances.put(person(words[2]).id, Double.parseDouble(words[3]));
        else if (words[0].equals("eco") && words.length == 2) print(words[1] + " has " + bank().format(bank().getBalance(person(words[1]))));
        else if (words[0].equals("papi") && words.length > 3 && words[1].equals("parse")) print(PlaceholderAPI.setPlaceholders(person(words[2]), line.split(" ", 4)[3]));
        else if ((matcher = TAB.matcher(line)).matches()) {
            String[] parts = matcher.group(2).split(" ", -1);
            PluginCommand command = command(parts[0]);
            print(command == null ? "[]" : command.tabComplete(join(person(matcher.group(1))), parts[0], Arrays.copyOfRange(parts, 1, parts.length)).toString());
        } else if ((matcher = PLAYER_LINE.matcher(line)).matches()) dispatchCommand(join(person(matcher.group(1))), matcher.group(2));
        else dispatchCommand(console, line);
    }

    /** Runs a plug-in's command; any other command, such as a reward, is only printed. */
    @Override public boolean dispatchCommand(CommandSender sender, String commandLine) {
        String[] parts = commandLine.trim().split("\\s+");
        PluginCommand command = command(parts[0]);
        // An unknown command is only printed and the sender gets no message, unlike a real server,
        // which tells the sender the command is unknown.
        if (command == null) {
            print(sender.getName() + " ran: /" + commandLine);
            return false;
        }
        return command.execute(sender, parts[0], Arrays.copyOfRange(parts, 1, parts.length));
    }

    private PluginCommand command(String label) {
        for (JavaPlugin plugin : plugins) if (plugin.getCommand(label.toLowerCase()) != null) return plugin.getCommand(label.toLowerCase());
        return null;
    }

    private Person join(Person person) {
        if (!person.online) {
            person.online = true;
            print(person.name + " joined the game");
            pluginManager.callEvent(new PlayerJoinEvent(person));
        }
        return person;
    }

    /** Offline mode: the UUID comes from the name alone. */
    private Person person(String name) {
        return players.computeIfAbsent(UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)), id -> new Person(name, id));
    }

    private Bank bank() { return (Bank) servicesManager.getRegistration(Economy.class).getProvider(); }

    private void print(String text) { out.println(ChatColor.stripColor(text)); }

    private Logger logger(String name) {
        Logger logger = Logger.getAnonymousLogger();
        logger.setUseParentHandlers(false);
        logger.addHandler(new Handler() {
            @Override public void publish(LogRecord record) { print("[" + name + "] " + (record.getLevel() == Level.INFO ? "" : record.getLevel() + ": ") + record.getMessage()); }
            @Override public void flush() {}
            @Override public void close() {}
        });
        return logger;
    }

    private static String click(String command) { return command == null ? "" : " <click: " + command + ">"; }

    private static String plain(Component component) {
        StringBuilder text = new StringBuilder(component instanceof TextComponent t ? t.content() : "").append(click(component.clickEvent() == null ? null : component.clickEvent().value()));
        component.children().forEach(child -> text.append(plain(child)));
        return text.toString();
    }

    @Override public OfflinePlayer getOfflinePlayer(String name) { return person(name); }
    @Override public OfflinePlayer getOfflinePlayer(UUID id) { return players.getOrDefault(id, new Person(null, id)); }
    @Override public Player getPlayer(UUID id) { Person person = players.get(id); return person != null && person.online ? person : null; }
    @Override public Collection<? extends Player> getOnlinePlayers() { return players.values().stream().filter(p -> p.online).toList(); }
    @Override public PluginManager getPluginManager() { return pluginManager; }
    @Override public ServicesManager getServicesManager() { return servicesManager; }
    @Override public CommandSender getConsoleSender() { return console; }

    /** A player; only operators hold permissions. */
    private final class Person implements Player {
        private final String name;
        private final UUID id;
        private boolean online;
        private boolean op;

        private Person(String name, UUID id) { this.name = name; this.id = id; }

        @Override public String getName() { return name; }
        @Override public UUID getUniqueId() { return id; }
        @Override public boolean isOnline() { return online; }
        @Override public Player getPlayer() { return online ? this : null; }
        /**
         * Gives every permission to operators and none to other players, unlike Bukkit, where a
         * permission whose default is true or not-op also holds for players who are not operators.
         */
        @Override public boolean hasPermission(String permission) { return op; }
        @Override public void sendMessage(String message) { print("[" + name + "] " + message); }
        /**
         * Components are flattened to their text plus a click marker, unlike a Paper client, which
         * shows styling and makes the text clickable.
         */
        @Override public void sendMessage(Component message) { sendMessage(plain(message)); }
        /**
         * Only prints the new name and keeps nothing, unlike Bukkit, which stores it as the name
         * shown in chat.
         */
        @Override public void setDisplayName(String displayName) { print(name + "'s display name is now " + displayName); }
        /**
         * Only prints the new name and keeps nothing, unlike Bukkit, which shows it in the player
         * list.
         */
        @Override public void setPlayerListName(String listName) { print(name + "'s list name is now " + listName); }

        @Override public Spigot spigot() {
            return components -> {
                StringBuilder text = new StringBuilder();
                for (BaseComponent component : components) text.append(component.toPlainText()).append(click(component.getClickEvent() == null ? null : component.getClickEvent().getValue()));
                sendMessage(text.toString());
            };
        }
    }

    /** The in-memory economy: balances by UUID, two decimals, no withdrawal beyond the balance. */
    public static class Bank implements Economy {
        private final Map<UUID, Double> balances = new ConcurrentHashMap<>();

        @Override public boolean isEnabled() { return true; }
        @Override public String getName() { return "StandInEconomy"; }
        @Override public String format(double amount) { return String.format(Locale.US, "%.2f", amount); }
        @Override public double getBalance(OfflinePlayer player) { return balances.getOrDefault(player.getUniqueId(), 0.0); }

        @Override public EconomyResponse withdrawPlayer(OfflinePlayer player, double amount) {
            double balance = getBalance(player);
            if (amount > balance) return new EconomyResponse(0, balance, EconomyResponse.ResponseType.FAILURE, "Insufficient funds: " + format(balance) + " of " + format(amount));
            balances.put(player.getUniqueId(), balance - amount);
            return new EconomyResponse(amount, balance - amount, EconomyResponse.ResponseType.SUCCESS, null);
        }
    }
}
