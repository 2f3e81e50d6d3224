package dev.evvimex.slBossSpawner;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The shipped example boss: a 120-second cycle with warnings at 5 and 1 minutes and a boss bar. */
class SpawnCycleTest {

    /**
     * Boss bar lines are printed per player with the player name in brackets.
     */
    private static final String BAR = "boss bar shown: Skeleton King is coming";

    @TempDir
    Path dir;

    @Test
    void warnsShowsTheBarAndSpawnsAtTheEndOfTheCycle() throws Exception {
        try (TestServer t = TestServer.start(dir)) {
            // The 5-minute warning is already out while enabling, so this reads the whole output
            // rather than a typed command's.
            assertTrue(t.server.output().contains("Skeleton King spawns in 5 minute(s)!"));
            t.type("join alice");
            // Trace: at 59 seconds nothing; at 60 the 1-minute warning goes out and alice, who
            // joined first, sees the bar.
            assertEquals(List.of(), t.type("wait 59"));
            assertEquals(List.of("Skeleton King spawns in 1 minute(s)!", "[alice] " + BAR), t.type("wait 1"));
            // At 119 seconds still nothing, and entities prints no lines while the world is empty.
            assertEquals(List.of(), t.type("wait 59", "entities"));
            // At 120 the bar is hidden, the next cycle's 5-minute warning is printed and the boss
            // appears with the 100 health from mobs.yml.
            List<String> end = t.type("wait 1");
            assertTrue(end.contains("[alice] boss bar hidden: Skeleton King is coming"), end.toString());
            assertTrue(end.contains("Skeleton King spawns in 5 minute(s)!"), end.toString());
            assertEquals(1, t.type("entities").stream().filter(l -> l.endsWith(" Skeleton King 100.0")).count());
        }
    }

    @Test
    void bossStillAliveIsNotSpawnedAgain() throws Exception {
        try (TestServer t = TestServer.start(dir)) {
            t.type("wait 240");
            // After two cycles the world still holds one entity: the first boss is alive at the
            // second spawn time, so none is added.
            assertEquals(1, t.type("entities").size());
        }
    }

    @Test
    void unknownMobTypeOrMissingMythicMobsSpawnsNothing() throws Exception {
        // Swaps the mob type in config.yml for one that mobs.yml does not define.
        try (TestServer t = TestServer.start(dir, "mob-type: SkeletonKing", "mob-type: NoSuchMob")) {
            assertTrue(t.type("wait 120").contains(
                    "[WARNING] [SLBossSpawner] Unknown MythicMobs mob type 'NoSuchMob' for boss skeleton_king"));
            assertEquals(List.of(), t.type("entities"));
        }
        // A fresh subfolder keeps the first server's plugins/MythicMobs out, so neither plug-in is
        // there.
        try (TestServer t = TestServer.start(dir.resolve("plain"), false, false)) {
            assertTrue(t.type("wait 120").contains(
                    "[WARNING] [SLBossSpawner] MythicMobs is not enabled, cannot spawn boss skeleton_king"));
        }
    }

    @Test
    void disablingCancelsWarningsAndHidesTheBar() throws Exception {
        // No try-with-resources, because the output and warning task are checked after close shuts
        // the server down.
        TestServer t = TestServer.start(dir);
        t.type("join alice", "wait 60");
        t.close();
        assertTrue(t.server.output().contains("[alice] boss bar hidden: Skeleton King is coming"));
        // The boss instance's warning task must be stopped once the plug-in is disabled.
        assertFalse(t.plugin.getBossScheduler().getAllBossInstances().get("skeleton_king").getWarningTask().isRunning());
    }
}
