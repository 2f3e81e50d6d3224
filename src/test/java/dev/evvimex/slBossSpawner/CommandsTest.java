/*
 * Drives the real plugin through TestServer, which starts a server in a temporary folder and
 * returns the lines that typed commands print. The tests cover enable and disable with the default
 * config, the stats and top subcommands and their error messages, tab completion, and a database
 * that fails to start. Tests that need data call TestServer.recordFight. Commands that read
 * statistics are followed by "wait 0.1" before their output is compared.
 */
package dev.evvimex.slBossSpawner;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CommandsTest {

    @TempDir
    Path dir;

    @Test
    void enablesWithDefaultsAndDisablesCleanly() throws Exception {
        TestServer t = TestServer.start(dir);
        // messages.yml comes from MessageManager's saveResource; statistics.db appears because the
        // default database type is sqlite.
        assertTrue(Files.exists(dir.resolve("plugins/SLBossSpawner/messages.yml")));
        assertTrue(Files.exists(dir.resolve("plugins/SLBossSpawner/statistics.db")));
        // The bundled config.yml defines exactly one boss, skeleton_king.
        assertEquals(List.of("skeleton_king"), List.copyOf(t.plugin.getBossScheduler().getAllBossInstances().keySet()));
        // "wait 2" lets the scheduler and leaderboard cache run before close.
        t.type("wait 2");
        t.close();
        // onDisable clears the database manager, so the getter is null after close.
        assertNull(t.plugin.getDatabaseManager());
        // The full output is the failure message, so any warning or error line is shown.
        assertTrue(t.server.output().stream().noneMatch(l -> l.startsWith("[WARNING]") || l.startsWith("[SEVERE]")),
                t.server.output().toString());
    }

    @Test
    void statsShowsOwnAndOtherPlayersTotals() throws Exception {
        try (TestServer t = TestServer.start(dir)) {
            // bob joins and quits, so "stats bob" looks up a player the server has seen but who is
            // offline; "nobody" was never seen.
            t.type("join alice", "join bob", "quit bob");
            // Lines addressed to a player carry that player's name in brackets; the console's
            // lines have no prefix.
            assertEquals(List.of("[alice] No statistics yet."), t.type("as alice slbs stats", "wait 0.1"));
            TestServer.recordFight(t.plugin.getStatisticsManager());
            t.type("wait 0.1");

            List<String> own = t.type("as alice slbs stats", "wait 0.1");
            assertEquals("[alice] --- Boss stats of alice ---", own.get(0));
            // The totals come from recordFight, where alice dealt 300 damage, the most, and has
            // the one kill.
            assertTrue(own.containsAll(List.of("[alice] Damage: 300", "[alice] Kills: 1", "[alice] Top 1 damage: 1")), own.toString());

            // The full command name and the slbs alias reach the same handler.
            List<String> other = t.type("slbossspawner stats bob", "wait 0.1");
            assertTrue(other.containsAll(List.of("--- Boss stats of bob ---", "Damage: 200", "Kills: 0",
                    "Top 2 damage: 1", "Damage taken: 30", "Top 1 tank: 1")), other.toString());

            assertEquals(List.of("Player nobody was not found."), t.type("slbs stats nobody"));
            // The console has no player of its own, so stats needs a name.
            assertEquals(List.of("The console must name a player: /slbs stats <player>"), t.type("slbs stats"));
        }
    }

    @Test
    void topRanksPlayersAndRejectsBadArguments() throws Exception {
        try (TestServer t = TestServer.start(dir)) {
            assertEquals(List.of("Usage: /slbs top <metric> [period] [boss]"), t.type("slbs top"));
            // The unknown metric is echoed as typed, while "DAMAGE" below is accepted, so metrics
            // match without regard to case.
            assertEquals(List.of("Unknown metric: Foo"), t.type("slbs top Foo"));
            assertEquals(List.of("Unknown period: hourly"), t.type("slbs top damage hourly"));
            assertEquals(List.of("No leaderboard data yet."), t.type("slbs top damage", "wait 0.1"));

            TestServer.recordFight(t.plugin.getStatisticsManager());
            t.type("wait 0.1");
            assertEquals(List.of("--- Top damage (weekly) ---", "#1 alice - 300", "#2 bob - 200", "#3 carol - 100",
                    "------------------------------"), t.type("slbs top DAMAGE weekly", "wait 0.1"));
            assertEquals("#1 carol - 2", t.type("slbs top support alltime skeleton_king", "wait 0.1").get(1));
            // A boss id with no rows gives the empty-data message rather than an error.
            assertEquals(List.of("No leaderboard data yet."), t.type("slbs top damage alltime other_boss", "wait 0.1"));
            // An unknown subcommand falls to onCommand's default usage message.
            assertEquals(List.of("Usage: /slbs <stats [player]|top <metric> [period] [boss]>"), t.type("slbs fight"));
        }
    }

    @Test
    void tabCompletesSubcommandsMetricsPeriodsAndBosses() throws Exception {
        try (TestServer t = TestServer.start(dir)) {
            assertEquals(List.of("top"), t.server.tabComplete(t.server.getConsole(), "slbs t"));
            // The second argument completes to the metric names that start with "to".
            assertEquals(List.of("top1", "top2", "top3", "top1tank", "top1support"),
                    t.server.tabComplete(t.server.getConsole(), "slbs top to"));
            assertEquals(List.of("seasonal"), t.server.tabComplete(t.server.getConsole(), "slbs top damage s"));
            // Boss ids complete without regard to case: "SK" gives skeleton_king.
            assertEquals(List.of("skeleton_king"), t.server.tabComplete(t.server.getConsole(), "slbs top damage alltime SK"));
            assertEquals(List.of(), t.server.tabComplete(t.server.getConsole(), "slbs stats "));
        }
    }

    @Test
    void databaseFailureLeavesStatisticsDisabled() throws Exception {
        // The extra arguments come in pairs of config text and its replacement, switching to mysql
        // on port 1 so the database cannot start.
        try (TestServer t = TestServer.start(dir, "type: sqlite", "type: mysql", "port: 3306", "port: 1")) {
            assertNull(t.plugin.getDatabaseManager());
            // Logged by onEnable's catch block, after which the statistics parts are never built.
            assertTrue(t.server.output().stream().anyMatch(l -> l.startsWith("[SEVERE] [SLBossSpawner] Failed to initialize the mysql database")));
            assertEquals(List.of("Statistics are disabled."), t.type("slbs stats alice"));
            assertEquals(List.of("Statistics are disabled."), t.type("slbs top damage"));
        }
    }
}
