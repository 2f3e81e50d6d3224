/*
 * Plays whole boss fights through TestServer. Each test waits out the spawn cycle, makes players
 * hit the boss, be hurt by it and splash each other, then checks the stored rows, the command
 * output and the players' inventories. The checks cover kills, totals, damage, tank and support
 * placings, per-period and per-boss keys, which rewards can be made, and how a second fight adds
 * to the first.
 */
package dev.evvimex.slBossSpawner;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.evvimex.slBossSpawner.database.DatabaseManager;
import dev.evvimex.slBossSpawner.database.PlayerStatsRow;
import dev.evvimex.slBossSpawner.statistics.CalendarQuarterSeasonResolver;
import dev.evvimex.slBossSpawner.statistics.PeriodType;

import java.nio.file.Path;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FightTest {

    @TempDir
    Path dir;

    /** Runs the spawn cycle and returns the entity id of the spawned boss. */
    private static String spawnBoss(TestServer t) {
        t.type("wait 120");
        // The first word of the first entities line is the spawned boss's id, which hit and hurt
        // take.
        return t.type("entities").get(0).split(" ")[0];
    }

    private static PlayerStatsRow allTime(TestServer t, String player) throws Exception {
        // Reads the all-time row summed over every boss, using period ALL_TIME, key "all" and boss
        // id "__global__".
        return t.plugin.getDatabaseManager().getPlayerStats(TestServer.uuid(player).toString(), "ALL_TIME", "all", "__global__");
    }

    @Test
    void bossDeathRecordsTheFightForEveryPeriod() throws Exception {
        try (TestServer t = TestServer.start(dir)) {
            t.type("join alice", "join bob", "join carol");
            String boss = spawnBoss(t);
            // Damage is alice 50 + 10 = 60, bob 30 and carol 10, so alice ranks first, bob second
            // and carol third; bob is the only one hurt, with 8. carol's 0.75 splash on alice and
            // bob gives 1.5 support, and alice's last hit takes the kill.
            t.type("hit alice " + boss + " 50", "hurt " + boss + " bob 8", "hit bob " + boss + " 30",
                    "splash carol 0.75 alice bob carol", "hit carol " + boss + " 10", "hit alice " + boss + " 10", "wait 0.1");

            DatabaseManager db = t.plugin.getDatabaseManager();
            LocalDate today = LocalDate.now(ZoneOffset.UTC);
            // Every PeriodType key for today, for both the boss's own row and the global row, must
            // hold the same single fight.
            for (PeriodType type : PeriodType.values()) {
                String key = type.computeKey(today, new CalendarQuarterSeasonResolver());
                for (String bossId : List.of("skeleton_king", "__global__")) {
                    PlayerStatsRow alice = db.getPlayerStats(TestServer.uuid("alice").toString(), type.name(), key, bossId);
                    assertEquals(60, alice.totalDamage(), type + " " + bossId);
                    assertEquals(1, alice.kills());
                }
            }
            PlayerStatsRow alice = allTime(t, "alice");
            PlayerStatsRow bob = allTime(t, "bob");
            PlayerStatsRow carol = allTime(t, "carol");
            assertEquals(List.of(1, 0, 0), List.of(alice.top1Count(), alice.top2Count(), alice.top1TankCount()));
            assertEquals(List.of(0, 1, 1, 8.0), List.of(bob.kills(), bob.top2Count(), bob.top1TankCount(), bob.totalDamageTaken()));
            assertEquals(List.of(1, 1, 1.5), List.of(carol.top3Count(), carol.top1SupportCount(), carol.totalSupportScore()));
            assertEquals(60, alice.highestDamage());

            assertTrue(t.type("slbs stats bob", "wait 0.1").contains("Damage taken: 8"));
            assertEquals("#1 alice - 60", t.type("slbs top damage", "wait 0.1").get(1));
        }
    }

    @Test
    void participantsReceiveEachRewardThatCanBeMade() throws Exception {
        try (TestServer t = TestServer.start(dir)) {
            t.type("join alice", "join bob");
            String boss = spawnBoss(t);
            // bob is only hurt by the boss, yet still counts as a participant and gets the same
            // rewards as alice.
            t.type("hurt " + boss + " bob 5", "hit alice " + boss + " 100");
            List<String> expected = List.of("2 x King's Diamond (DIAMOND)", "1 x Cutlass (IRON_SWORD)", "1 x King's Crown (GOLDEN_APPLE)");
            assertEquals(expected.stream().map(s -> "alice: " + s).toList(), t.type("inv alice"));
            assertEquals(expected.stream().map(s -> "bob: " + s).toList(), t.type("inv bob"));
        }
        // Here the diamond reward is given the material RUBY, which is not valid. Only the
        // MythicMobs crown is given: the RUBY reward logs a warning, and the Cutlass is not made
        // in this setup.
        try (TestServer t = TestServer.start(dir.resolve("no-mmoitems"), true, false, "material: DIAMOND", "material: RUBY")) {
            t.type("join alice");
            String boss = spawnBoss(t);
            List<String> out = t.type("hit alice " + boss + " 100", "inv alice");
            assertTrue(out.contains("[WARNING] [SLBossSpawner] Invalid material 'RUBY' in reward config"), out.toString());
            assertEquals("alice: 1 x King's Crown (GOLDEN_APPLE)", out.get(out.size() - 1));
            assertEquals(1, out.stream().filter(l -> l.startsWith("alice: ")).count());
        }
    }

    @Test
    void secondFightAddsToTheFirst() throws Exception {
        try (TestServer t = TestServer.start(dir)) {
            t.type("join alice", "join bob");
            String first = spawnBoss(t);
            // alice deals all of the first fight's 100 damage alone and gets the kill.
            t.type("hit alice " + first + " 100", "wait 0.1");
            String second = spawnBoss(t);
            // In the second fight alice's 70 beats bob's 30 and she lands the last hit. She ends
            // with 2 kills, 2 first places and a total of 170, while her highest single-fight
            // damage stays 100.
            t.type("hit bob " + second + " 30", "hit alice " + second + " 70", "wait 0.1");
            PlayerStatsRow alice = allTime(t, "alice");
            assertEquals(List.of(2, 2, 2), List.of(alice.kills(), alice.participations(), alice.top1Count()));
            assertEquals(170, alice.totalDamage());
            assertEquals(100, alice.highestDamage());
        }
    }
}
