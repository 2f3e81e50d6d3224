/*
 * Exercises the statistics storage. The same upsert, ranking and archive checks run once on SQLite
 * and once on a local MySQL-compatible server chosen through config replacements; then, on the
 * default SQLite setup, it checks that the leaderboard cache fills only after its refresh and that
 * the archival scheduler archives a season once the resolver reports a new one. Stats are written
 * either directly through DatabaseManager or by recording a fight with StatisticsManager.
 */
package dev.evvimex.slBossSpawner;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.evvimex.slBossSpawner.database.DatabaseManager;
import dev.evvimex.slBossSpawner.database.LeaderboardRow;
import dev.evvimex.slBossSpawner.database.MySQLProvider;
import dev.evvimex.slBossSpawner.database.PlayerStatsRow;
import dev.evvimex.slBossSpawner.database.SQLiteProvider;
import dev.evvimex.slBossSpawner.database.StatsUpdate;
import dev.evvimex.slBossSpawner.database.StatsUpdateBatch;
import dev.evvimex.slBossSpawner.statistics.StatisticsManager;

import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

class StorageTest {

    /** The database and user that .ci/run creates on the local MariaDB. */
    private static final String[] MYSQL = {"type: sqlite", "type: mysql", "database: slbossspawner", "database: slbs_test",
            "username: root", "username: slbs", "password: ''", "password: slbs"};

    @TempDir
    Path dir;

    /**
     * One DAILY update for 2026-01-02 of boss "boss", with participation 1 and the damage in both
     * the third and last fields, which the asserts below read as total damage (summed) and highest
     * damage (kept as the maximum).
     */
    private static StatsUpdateBatch row(String uuid, String name, int kills, double damage) {
        return new StatsUpdateBatch(uuid, name, "boss", "DAILY", "2026-01-02",
                new StatsUpdate(kills, 1, damage, 0, 0, 0, 0, 0, 0, 0, damage));
    }

    @ParameterizedTest
    @ValueSource(strings = {"sqlite", "mysql"})
    void upsertsRanksAndArchives(String type) throws Exception {
        // Drops the plug-in's four tables so data left in slbs_test cannot change the counts
        // asserted below.
        if (type.equals("mysql")) {
            try (Connection c = DriverManager.getConnection("jdbc:mysql://localhost:3306/slbs_test", "slbs", "slbs");
                 Statement s = c.createStatement()) {
                s.executeUpdate("DROP TABLE IF EXISTS slbs_stats, slbs_stats_archive, slbs_schema_version, slbs_seasons");
            }
        }
        try (TestServer t = TestServer.start(dir, type.equals("mysql") ? MYSQL : new String[0])) {
            DatabaseManager db = t.plugin.getDatabaseManager();
            // The manager is the provider itself, so its class shows which storage the config
            // chose.
            assertEquals(type.equals("mysql") ? MySQLProvider.class : SQLiteProvider.class, db.getClass());

            // Updates add up per player and key: alice gets 1 kill with 100 damage, then 0 with
            // 250, ending at 1 kill, 2 participations, 350 total and 250 highest.
            db.batchUpsertStats(List.of(row("a", "alice", 1, 100), row("b", "bob", 0, 300)));
            db.batchUpsertStats(List.of(row("a", "alice", 0, 250)));
            PlayerStatsRow alice = db.getPlayerStats("a", "DAILY", "2026-01-02", "boss");
            assertEquals(1, alice.kills());
            assertEquals(2, alice.participations());
            assertEquals(350, alice.totalDamage());
            assertEquals(250, alice.highestDamage());

            // By total damage alice's 350 leads bob's 300; by highest damage bob's 300 beats
            // alice's 250, and the limit of 1 keeps only him, ranks starting at 1.
            assertEquals(List.of(new LeaderboardRow("a", "alice", 350, 1), new LeaderboardRow("b", "bob", 300, 2)),
                    db.getTopPlayers("DAILY", "2026-01-02", "boss", "damage", 10));
            assertEquals(List.of(new LeaderboardRow("b", "bob", 300, 1)),
                    db.getTopPlayers("DAILY", "2026-01-02", "boss", "highest_damage", 1));
            // A sort key outside the known columns is refused with IllegalArgumentException.
            assertThrows(IllegalArgumentException.class, () -> db.getTopPlayers("DAILY", "2026-01-02", "boss", "password", 10));

            // Archiving moves the period's two rows, after which the live lookup gives null and a
            // second archive finds nothing.
            assertEquals(2, db.archivePeriod("DAILY", "2026-01-02"));
            assertNull(db.getPlayerStats("a", "DAILY", "2026-01-02", "boss"));
            assertEquals(0, db.archivePeriod("DAILY", "2026-01-02"));
        }
    }

    @Test
    void leaderboardCacheFillsAfterFirstRefresh() throws Exception {
        try (TestServer t = TestServer.start(dir)) {
            TestServer.recordFight(t.plugin.getStatisticsManager());
            // Right after recording, the cache is still empty; one more second of server time lets
            // it refresh.
            t.type("wait 0.1");
            assertTrue(t.plugin.getLeaderboardCache().getTopPlayers("damage", "ALL_TIME", "all", "__global__").isEmpty());
            t.type("wait 1");
            List<LeaderboardRow> rows = t.plugin.getLeaderboardCache().getTopPlayers("damage", "ALL_TIME", "all", "__global__");
            // In damage order from recordFight: alice 300, bob 200, carol 100.
            assertEquals(List.of("alice", "bob", "carol"), rows.stream().map(LeaderboardRow::playerName).toList());
        }
    }

    @Test
    void archivesThePeriodThatRolledOver() throws Exception {
        try (TestServer t = TestServer.start(dir)) {
            // A one-element array lets the lambda resolver be switched to a new season after
            // construction.
            String[] season = {"2026-S1"};
            // A second manager whose resolver gives the current array value for every date.
            StatisticsManager stats = new StatisticsManager(t.plugin, t.plugin.getDatabaseManager(), date -> season[0]);
            TestServer.recordFight(stats);
            t.type("wait 0.1");
            // Moving the season on makes S1 the period that rolled over.
            season[0] = "2026-S2";
            stats.startArchivalScheduler();
            // An hour of server time lets the scheduler run, after which the S1 rows are gone from
            // the live stats.
            assertTrue(t.type("wait 3600").contains("[INFO] [SLBossSpawner] Archived SEASONAL period 2026-S1 (6 rows)"));
            assertNull(t.plugin.getDatabaseManager().getPlayerStats(TestServer.uuid("alice").toString(), "SEASONAL", "2026-S1", "__global__"));
            // Stops the scheduler of the extra manager the test created itself.
            stats.shutdown();
        }
    }
}
