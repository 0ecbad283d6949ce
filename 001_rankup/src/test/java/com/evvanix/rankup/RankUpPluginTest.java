/*
 * Runs the RankUp plug-in end to end on a StandInServer. Each test starts a new server in its own
 * temporary folder, loads the plug-in from plugin.yml, feeds it console lines through type and
 * checks the printed text with shows. All server output goes into one byte buffer, and type clears
 * that buffer before each batch. Several tests edit plugin.getConfig() between batches and expect
 * the next lines to use the new values. Saved ranks are read back from plugins/RankUp/players.yml,
 * and restart tests call stop and then start again on the same folder.
 */
package com.evvanix.rankup;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import net.milkbowl.vault.economy.Economy;
import net.milkbowl.vault.economy.EconomyResponse;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.plugin.java.JavaPlugin;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInServer;

/** Each test loads the plug-in on the stand-in server from plugin.yml, as the start command does, and types console lines. */
class RankUpPluginTest {
    /**
     * JUnit gives each test a new empty folder as the server root, so config and player files from
     * one test never reach another.
     */
    @TempDir File dir;
    /**
     * Holds everything the server prints; start wraps it in an autoflushing UTF-8 PrintStream, so
     * text is in the buffer as soon as it is written.
     */
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    private StandInServer server;
    private JavaPlugin plugin;

    /**
     * Restart tests also call this by hand after server.stop(), with the same dir and out, so the
     * second load sees the files the first one saved.
     */
    @BeforeEach void start() throws Exception {
        server = new StandInServer(dir, new PrintStream(out, true, StandardCharsets.UTF_8));
        plugin = server.load(getClass().getClassLoader());
    }

    /**
     * Resetting first means the result holds only these lines' output, not the startup text or an
     * earlier batch; the lines run in the order given.
     */
    private String type(String... lines) {
        out.reset();
        for (String line : lines) server.type(line);
        return out.toString(StandardCharsets.UTF_8);
    }

    /**
     * Matches substrings only, so extra output and the order of separate texts do not matter; an
     * expected text containing \n still requires those two lines to be adjacent.
     */
    private static void shows(String output, String... expected) { for (String text : expected) assertTrue(output.contains(text), () -> "missing <" + text + "> in:\n" + output); }

    /**
     * Files.readString throws if the file was never written, so call it only after a confirm or a
     * reset has saved players.
     */
    private String saved() throws Exception { return Files.readString(new File(dir, "plugins/RankUp/players.yml").toPath()); }

    @Test void enableWritesConfigAndRanksSurviveRestart() throws Exception {
        // Reads out directly because the enable message was printed during load in start, and
        // nothing has reset the buffer since.
        shows(out.toString(StandardCharsets.UTF_8), "RankUp enabled. Vault economy: StandInEconomy");
        assertTrue(new File(dir, "plugins/RankUp/config.yml").isFile());
        type("eco set alice 100", "alice: /rankup", "alice: /rankup confirm");
        // A new server on the same folder must get alice's Iron rank from disk, because nothing is
        // carried over in memory.
        server.stop();
        start();
        shows(type("bob: /rankup check alice"), "[bob] alice is Iron.");
    }

    @Test void rankupOffersTheNextRank() {
        shows(type("eco set alice 100", "alice: /rankup"), "[alice] Rank up from Rank 0 to Iron for 100.00?", "[alice] [CONFIRM] <click: /rankup confirm> [CANCEL] <click: /rankup cancel>");
        shows(type("eco set alice 99", "alice: /rankup"), "[alice] Iron costs 100.00, but you have 99.00.");
        // A line with no "name:" prefix runs as the console, which must be refused.
        shows(type("rankup"), "Only players can use this command.");
    }

    @Test void rankupAllOffersEveryAffordableRankAndConfirmsThemTogether() {
        // 350 covers Iron's 100 and Gold's 250 exactly, which is why the confirm below must leave
        // a balance of 0.00.
        shows(type("eco set alice 350", "alice: /rankup all"), "[alice] Rank up from Rank 0 to Gold for a total of 350.00?");
        shows(type("alice: /rankup confirm"), "give alice iron_ingot 1", "give alice gold_ingot 2", "[alice] You ranked up to Gold! Balance: 0.00");
    }

    @Test void highestAffordableStopsAtAGapOrTheTop() {
        // Removing ranks.2 leaves a gap after Iron, so even 10000 only reaches Iron and the bulk
        // offer stops at the first missing rank.
        plugin.getConfig().set("ranks.2", null);
        shows(type("eco set alice 10000", "alice: /rankup all"), "to Iron for a total of 100.00?");
        shows(type("eco set bob 10", "bob: /rankup all"), "[bob] Iron costs 100.00, but you have 10.00.");
        // set creates a ranks.2 section that holds only a price. With it back, alice climbs to
        // Diamond, and then both rankup all and plain rankup print the highest-rank message, as
        // two adjacent lines.
        plugin.getConfig().set("ranks.2.price", 1);
        shows(type("alice: /rankup all", "alice: /rankup confirm", "alice: /rankup all", "alice: /rankup"), "You ranked up to Diamond!", "[alice] You are already at the highest rank.\n[alice] You are already at the highest rank.");
    }

    @Test void confirmPaysRewardsSavesAndRenames() throws Exception {
        // 1000 minus Iron's 100 gives the 900.00 that the rank-up message and the eco query must
        // both show.
        shows(type("eco set alice 1000", "alice: /rankup", "alice: /rankup confirm", "eco alice"), "CONSOLE ran: /give alice iron_ingot 1", "alice's display name is now alice [Iron]", "alice's list name is now alice [Iron]", "[alice] You are now Iron! Balance: 900.00", "alice has 900.00");
        shows(saved(), "rank: 1");
    }

    @Test void confirmRefusesMissingExpiredChangedAndFailedPayments() {
        // Nothing is pending yet, and confirm answers with the same expired text that a timed-out
        // offer gets.
        shows(type("eco set alice 1000", "alice: /rankup confirm"), "[alice] That rank-up confirmation has expired.");
        // A negative timeout makes the offer already expired when confirm runs, without waiting on
        // a clock.
        plugin.getConfig().set("confirmation-timeout-seconds", -1);
        shows(type("alice: /rankup", "alice: /rankup confirm"), "[alice] That rank-up confirmation has expired.");
        plugin.getConfig().set("confirmation-timeout-seconds", 30);
        // The balance drops to 50 after the offer, so confirm must cancel and charge nothing, and
        // eco must still show 50.00.
        shows(type("alice: /rankup", "eco set alice 50", "alice: /rankup confirm", "eco alice"), "[alice] Your balance changed, so the rank-up was cancelled.", "alice has 50.00");
        // Withdrawals from this bank always fail; the batch below starts with rankupadmin reload
        // before any payment is tried.
        Bukkit.getServicesManager().register(Economy.class, new StandInServer.Bank() {
            @Override public EconomyResponse withdrawPlayer(OfflinePlayer player, double amount) { return new EconomyResponse(0, 0, EconomyResponse.ResponseType.FAILURE, "bank closed"); }
        });
        String output = type("rankupadmin reload", "eco set alice 1000", "alice: /rankup", "alice: /rankup confirm");
        shows(output, "[alice] Payment failed: bank closed");
        // Rewards appear as console give commands, so if none are printed, nothing was handed out
        // after the failed withdrawal.
        assertFalse(output.contains("give alice"));
    }

    @Test void cancelDropsTheOffer() {
        // After cancel the offer is gone, so the next confirm gets the expired message.
        shows(type("eco set alice 100", "alice: /rankup", "alice: /rankup cancel", "alice: /rankup confirm"), "[alice] Rank up cancelled.", "[alice] That rank-up confirmation has expired.");
    }

    @Test void checkShowsAPlayersRankOrTheUsage() {
        // The last check has no player argument and must print the usage line.
        shows(type("eco set bob 100", "bob: /rankup", "bob: /rankup confirm", "alice: /rankup check bob", "alice: /rankup check"), "[alice] bob is Iron.", "[alice] Usage: /rankup check <player>");
    }

    @Test void ranktopListsSavedAndOnlinePlayersHighestFirst() {
        // alice only joins and never ranks up, yet she must be listed at Rank 0 below bob, so the
        // list combines saved and online players and puts the highest rank first.
        shows(type("join alice", "eco set bob 100", "bob: /rankup", "bob: /rankup confirm", "ranktop"), "Rank Top 100\n1. bob - Iron\n2. alice - Rank 0");
    }

    @Test void adminNeedsPermissionAndShowsStatusReloadAndUsage() {
        // alice is not op yet, so the admin command is refused.
        shows(type("alice: /rankupadmin status"), "[alice] You do not have permission.");
        // The last expected text is two adjacent usage lines, one from a bare rankupadmin and one
        // from an unknown subcommand.
        shows(type("op alice", "alice: /rankupadmin status", "rankupadmin reload", "rankupadmin", "rankupadmin nope"), "[alice] RankUp status: Vault provider: StandInEconomy", "[alice] Vault plugin loaded: true", "RankUp reloaded.", "/rankupadmin <reload|status|reset|resetall>\n/rankupadmin <reload|status|reset|resetall>");
    }

    @Test void resetAndResetAllGoBackToTheStartingRank() throws Exception {
        type("eco set alice 100", "alice: /rankup", "alice: /rankup confirm", "eco set bob 100", "bob: /rankup", "bob: /rankup confirm");
        // starting-rank changes after both players reached Iron, so reset must use the current
        // value: alice goes to 2 (Gold), while bob's saved rank stays 1.
        plugin.getConfig().set("starting-rank", 2);
        shows(type("rankupadmin reset", "rankupadmin reset alice"), "Usage: /rankupadmin reset <player>", "alice's display name is now alice [Gold]", "Reset alice to Rank 2.");
        shows(saved(), "rank: 2", "rank: 1");
        plugin.getConfig().set("starting-rank", 3);
        shows(type("rankupadmin resetall"), "All saved players reset to Rank 3.");
        // (?s) lets . match across line breaks, so any remaining "rank: 1" or "rank: 2" anywhere
        // in the file means resetall missed a player.
        assertFalse(saved().matches("(?s).*rank: [12].*"));
    }

    @Test void placeholdersFillRankNameAndSuffix() {
        // Expects 1 for the rank number, Iron for the name and [Iron] for the suffix; an unknown
        // rankup_ key is left as typed.
        shows(type("eco set alice 100", "alice: /rankup", "alice: /rankup confirm", "papi parse alice %rankup_rank% %rankup_rank_name%%rankup_suffix% %rankup_other%"), "1 Iron [Iron] %rankup_other%");
    }

    @Test void noEconomyProviderIsReported() {
        // A provider that reports itself disabled must count as no provider, both for the economy
        // commands and for status.
        Bukkit.getServicesManager().register(Economy.class, new StandInServer.Bank() {
            @Override public boolean isEnabled() { return false; }
        });
        shows(type("rankupadmin reload", "alice: /rankup", "alice: /rankup all", "rankupadmin status"), "[alice] No Vault economy provider is available.\n[alice] No Vault economy provider is available.", "RankUp status: No Vault economy provider");
    }
}
