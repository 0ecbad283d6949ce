/*
 * Runs the RankUp plug-in on a StandInServer by typing console lines and checking the printed
 * text. Each test gets a new temporary folder and a new server writing into one shared buffer. The
 * loaded plug-in is cast to RankUpPlugin, so a test can call loadRanks after editing rank entries
 * in the config. type clears the buffer before each batch, and shows looks for substrings. Player
 * ranks and names are kept in plugins/RankUp/ranks.yml; tests read it directly, and one test
 * writes it by hand before a restart.
 */
package com.evvanix.rankup;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.UUID;

import net.milkbowl.vault.economy.Economy;
import net.milkbowl.vault.economy.EconomyResponse;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInServer;

/**
 * Each test loads the plug-in on the stand-in server from plugin.yml, as the start command does,
 * and types console lines.
 */
class RankUpPluginTest {
    /**
     * JUnit gives each test a new empty folder as the server root, so saved ranks never carry over
     * between tests.
     */
    @TempDir File dir;
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    private StandInServer server;
    private RankUpPlugin plugin;

    @BeforeEach void start() throws Exception {
        server = new StandInServer(dir, new PrintStream(out, true, StandardCharsets.UTF_8));
        // The cast lets tests call loadRanks; it throws ClassCastException if the loaded main
        // class is not RankUpPlugin.
        plugin = (RankUpPlugin) server.load(getClass().getClassLoader());
    }

    /**
     * The buffer is cleared first, so the result holds only these lines' output, produced in
     * order.
     */
    private String type(String... lines) {
        out.reset();
        for (String line : lines) server.type(line);
        return out.toString(StandardCharsets.UTF_8);
    }

    /**
     * Substring checks ignore extra output; a text with \n still requires two lines to be
     * adjacent.
     */
    private static void shows(String output, String... expected) { for (String text : expected) assertTrue(output.contains(text), () -> "missing <" + text + "> in:\n" + output); }

    /**
     * Only builds the path; the file may not exist yet.
     */
    private File ranksFile() { return new File(dir, "plugins/RankUp/ranks.yml"); }

    @Test void enableLoadsRanksAndRanksSurviveRestart() throws Exception {
        // Read without type because the enable line was printed during load, and the buffer has
        // not been reset.
        shows(out.toString(StandardCharsets.UTF_8), "RankUp enabled. Vault=detected, Economy=StandInEconomy");
        assertTrue(new File(dir, "plugins/RankUp/config.yml").isFile() && ranksFile().isFile());
        // The check runs before the rank-up, so this batch shows rank 0; rank 1 is checked only
        // after the restart.
        shows(type("rankup check alice", "eco set alice 100", "alice: /rankup", "alice: /rankup confirm"), "alice is rank 0 (Rank 0)");
        server.stop();
        start();
        shows(type("rankup check alice"), "alice is rank 1 (Iron)");
    }

    @Test void joinStoresNewPlayersAndRefreshesReturningOnes() throws Exception {
        shows(type("join alice"), "alice's display name is now alice [Rank 0]", "alice's list name is now alice [Rank 0]");
        shows(Files.readString(ranksFile().toPath()), "rank: 0", "name: alice");
        server.stop();
        // Overwrites the file with only bob's record, under the name-based UUID of
        // "OfflinePlayer:bob", with rank 2 and the stored name Unknown. The join below must find
        // that record, show Gold and save the name bob.
        Files.writeString(ranksFile().toPath(), "players:\n  " + UUID.nameUUIDFromBytes("OfflinePlayer:bob".getBytes(StandardCharsets.UTF_8)) + ":\n    rank: 2\n    name: Unknown\n");
        start();
        // ranktop prints rank numbers, so bob shows as Rank 2 even though his join message uses
        // the name Gold.
        shows(type("join bob", "ranktop"), "bob's display name is now bob [Gold]", "#1 bob - Rank 2");
        shows(Files.readString(ranksFile().toPath()), "name: bob");
    }

    @Test void rankupOffersTheNextRank() {
        shows(type("eco set alice 100", "alice: /rankup"), "[alice] Rank up from Rank 0 to Iron for 100.00?", "[alice] [CONFIRM] <click: /rankup confirm>   [CANCEL] <click: /rankup cancel>");
        // 99 is one short of Iron's 100.
        shows(type("eco set alice 99", "alice: /rankup"), "[alice] You need 100.00 but only have 99.00.");
    }

    @Test void rankupAllOffersEveryAffordableRankAndConfirmsThemTogether() {
        // 350 covers Iron's 100 plus Gold's 250, the total that confirm reports below.
        shows(type("eco set alice 350", "alice: /rankup all"), "[alice] Rank up from Rank 0 to Gold for a total of 350.00?");
        shows(type("alice: /rankup confirm"), "give alice iron_ingot 1", "give alice gold_ingot 2", "[alice] You ranked up to Gold for a total of 350.00.");
    }

    @Test void calculateBulkSkipsNegativePricesAndGapsAndStopsAtTheTop() {
        // Gives rank 2 a negative price and adds rank 7, Emerald, at 50; loadRanks then rereads
        // both before any offer. With 649 the offer stops at Diamond for 600, and 650 buys
        // Emerald: 600 plus 50, so nothing between Diamond and rank 7 was charged. bob's 99 cannot
        // afford Iron.
        plugin.getConfig().set("ranks.2.price", -5);
        plugin.getConfig().set("ranks.7", Map.of("name", "&dEmerald", "price", 50));
        plugin.loadRanks();
        shows(type("eco set alice 649", "alice: /rankup all"), "to Diamond for a total of 600.00?");
        shows(type("eco set bob 99", "bob: /rankup all"), "[bob] You need 100.00 but only have 99.00.");
        // At Emerald, both rankup all and plain rankup must print the highest-rank message, as two
        // adjacent lines.
        shows(type("eco set alice 650", "alice: /rankup all", "alice: /rankup confirm", "alice: /rankup all", "alice: /rankup"), "You ranked up to Emerald", "[alice] alice, you are already at the highest rank.\n[alice] alice, you are already at the highest rank.");
    }

    @Test void confirmPaysRewardsSavesAndRenames() throws Exception {
        // 1000 minus 100 leaves the 900.00 that eco must report.
        shows(type("eco set alice 1000", "alice: /rankup", "alice: /rankup confirm", "eco alice"), "CONSOLE ran: /give alice iron_ingot 1", "alice's display name is now alice [Iron]", "alice's list name is now alice [Iron]", "[alice] You ranked up to Iron for 100.00.", "alice has 900.00");
        shows(Files.readString(ranksFile().toPath()), "rank: 1", "name: alice");
    }

    @Test void confirmRefusesMissingChangedAndFailedPayments() {
        // Nothing has been offered yet, so there is nothing to confirm.
        shows(type("alice: /rankup confirm"), "[alice] You have no pending rank-up.");
        // A bulk offer made at 350 with the balance then cut to 300: confirm must cancel the whole
        // bulk offer.
        shows(type("eco set alice 350", "alice: /rankup all", "eco set alice 300", "alice: /rankup confirm"), "[alice] Your balance changed. The bulk rank-up was cancelled.");
        // A single offer with the balance dropped to 50 must be refused, and the balance must stay
        // 50.00.
        shows(type("alice: /rankup", "eco set alice 50", "alice: /rankup confirm", "eco alice"), "[alice] You can no longer afford this rank.", "alice has 50.00");
        // This bank fails every withdrawal; the reload typed next runs before the payment, and no
        // give command may follow the failure.
        Bukkit.getServicesManager().register(Economy.class, new StandInServer.Bank() {
            @Override public EconomyResponse withdrawPlayer(OfflinePlayer player, double amount) { return new EconomyResponse(0, 0, EconomyResponse.ResponseType.FAILURE, "bank closed"); }
        });
        String output = type("rankupadmin reload", "eco set alice 1000", "alice: /rankup", "alice: /rankup confirm");
        shows(output, "[alice] Payment failed: bank closed");
        assertFalse(output.contains("give alice"));
    }

    @Test void cancelDropsTheOffer() {
        // Cancel removes the offer, so confirm finds nothing pending.
        shows(type("eco set alice 100", "alice: /rankup", "alice: /rankup cancel", "alice: /rankup confirm"), "[alice] Rank up cancelled.", "[alice] You have no pending rank-up.");
    }

    @Test void checkWorksForPlayersAndConsoleWithUsage() {
        // From the console, check with no name gets the usage line, while rankup all is refused as
        // players only.
        shows(type("eco set bob 100", "bob: /rankup", "bob: /rankup confirm", "alice: /rankup check bob", "rankup check", "rankup all"), "[alice] bob is rank 1 (Iron)", "Usage: /rankup check <player>", "Only players can use this command.");
    }

    @Test void tabCompletesSubcommandsAndOnlineNames() {
        // Each line completes the last argument by prefix, and the expected lists come out in
        // alphabetical order. alice is not op, yet rankupadmin still completes for her.
        shows(type("join bob", "tab alice: /rankup c", "tab alice: /rankup check b", "tab alice: /rankupadmin re", "tab alice: /rankupadmin reset a"), "[cancel, check, confirm]\n[bob]\n[reload, reset, resetall]\n[alice]");
    }

    @Test void ranktopListsKnownPlayersByRank() {
        // On a new server with no joins or saves, ranktop reports that no players are ranked.
        shows(type("ranktop"), "No ranked players yet.");
        // alice only joins, at rank 0, and is listed below bob at rank 1.
        shows(type("join alice", "eco set bob 100", "bob: /rankup", "bob: /rankup confirm", "ranktop"), "Top 100 Ranks\n#1 bob - Rank 1\n#2 alice - Rank 0");
    }

    @Test void adminChecksPermissionFirstThenShowsStatusReloadAndUsage() {
        // A bare rankupadmin from a non-op gets the permission refusal, not the usage line.
        shows(type("alice: /rankupadmin"), "[alice] You don't have permission.");
        shows(type("op alice", "alice: /rankupadmin status", "rankupadmin reload", "rankupadmin nope"), "[alice] Vault installed: Yes", "[alice] Economy provider: StandInEconomy", "RankUp reloaded.", "/rankupadmin resetall - reset all players");
    }

    @Test void resetAndResetAllGoBackToTheStartingRank() throws Exception {
        type("eco set alice 100", "alice: /rankup", "alice: /rankup confirm", "eco set bob 100", "bob: /rankup", "bob: /rankup confirm");
        // reset uses the starting-rank value at the time it runs: alice goes to 2 (Gold), and
        // bob's saved 1 stays in the file.
        plugin.getConfig().set("starting-rank", 2);
        shows(type("rankupadmin reset", "rankupadmin reset alice"), "Usage: /rankupadmin reset <player>", "alice's display name is now alice [Gold]");
        shows(Files.readString(ranksFile().toPath()), "rank: 2", "rank: 1");
        plugin.getConfig().set("starting-rank", 3);
        // After resetall both players are at 3, and ranktop lists alice before bob.
        shows(type("rankupadmin resetall", "ranktop"), "#1 alice - Rank 3\n#2 bob - Rank 3");
    }

    @Test void noEconomyProviderIsReported() {
        // A provider that reports itself disabled must be treated as no provider by both economy
        // commands.
        Bukkit.getServicesManager().register(Economy.class, new StandInServer.Bank() {
            @Override public boolean isEnabled() { return false; }
        });
        shows(type("rankupadmin reload", "alice: /rankup", "alice: /rankup all"), "[alice] No Vault economy provider is available.\n[alice] No Vault economy provider is available.");
    }
}
