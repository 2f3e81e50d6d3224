package dev.evvimex.slBossSpawner;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

import dev.evvimex.slBossSpawner.listener.DamageResult;
import dev.evvimex.slBossSpawner.listener.SupportResult;
import dev.evvimex.slBossSpawner.listener.TankResult;
import dev.evvimex.slBossSpawner.statistics.StatisticsManager;

import org.bukkit.Bukkit;

import standin.StandInServer;

/**
 * The stand-in server in a temporary folder, with the plug-in enabled from the test class path.
 * config.yml is the shipped one with the given text replacements applied.
 */
final class TestServer implements AutoCloseable {

    final StandInServer server;
    final SLBossSpawner plugin;

    private TestServer(Path folder, boolean mythicMobs, boolean mmoItems, String... replacements) throws Exception {
        String config;
        try (InputStream in = TestServer.class.getClassLoader().getResourceAsStream("config.yml")) {
            config = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        // Replacements must come in search/replace pairs, applied in order with String.replace, so
        // every occurrence changes; an odd count throws on the last pair.
        for (int i = 0; i < replacements.length; i += 2) {
            config = config.replace(replacements[i], replacements[i + 1]);
        }
        write(folder.resolve("plugins/SLBossSpawner/config.yml"), config);
        if (mythicMobs) {
            // The SkeletonKing mob (Skeleton King, 100 health) and KingCrown item (GOLDEN_APPLE)
            // that the tests look for.
            write(folder.resolve("plugins/MythicMobs/mobs.yml"), "SkeletonKing:\n  display: Skeleton King\n  health: 100\n");
            write(folder.resolve("plugins/MythicMobs/items.yml"), "KingCrown:\n  material: GOLDEN_APPLE\n  display: King's Crown\n");
        }
        if (mmoItems) {
            // One MMOItems type, SWORD, holding the item CUTLASS.
            write(folder.resolve("plugins/MMOItems/items.yml"), "SWORD:\n  CUTLASS:\n    material: IRON_SWORD\n    display: Cutlass\n");
        }
        // All files are written before the server is created and the plug-in enabled.
        server = new StandInServer(folder.toFile());
        server.setQuiet(true);
        // Enables the plug-in found through the test class loader; the cast expects it to be
        // SLBossSpawner.
        plugin = (SLBossSpawner) server.enable(TestServer.class.getClassLoader());
    }

    /** With the stand-in MythicMobs and MMOItems enabled. */
    static TestServer start(Path folder, String... replacements) throws Exception {
        return new TestServer(folder, true, true, replacements);
    }

    static TestServer start(Path folder, boolean mythicMobs, boolean mmoItems, String... replacements) throws Exception {
        return new TestServer(folder, mythicMobs, mmoItems, replacements);
    }

    private static void write(Path file, String text) throws IOException {
        Files.createDirectories(file.getParent());
        Files.writeString(file, text);
    }

    /** Types the lines and returns what they printed. */
    List<String> type(String... lines) {
        // Remembers the output size so only lines added by these commands are returned, copied so
        // later output does not show up in the result.
        int from = server.output().size();
        for (String line : lines) {
            server.type(line);
        }
        return List.copyOf(server.output().subList(from, server.output().size()));
    }

    static UUID uuid(String name) {
        // Goes through the running server, so a TestServer must already be started.
        return Bukkit.getOfflinePlayer(name).getUniqueId();
    }

    /** Records one skeleton_king fight: alice 300 damage and the kill, bob 200, carol 100 and support. */
    static void recordFight(StatisticsManager stats) {
        // Entries are not given in damage order (bob first), so any ranking comes from the code
        // under test.
        stats.recordBossDeath("skeleton_king",
                new DamageResult(List.of(new DamageResult.PlayerDamageEntry(uuid("bob"), "bob", 200),
                        new DamageResult.PlayerDamageEntry(uuid("alice"), "alice", 300),
                        new DamageResult.PlayerDamageEntry(uuid("carol"), "carol", 100))),
                new TankResult(List.of(new TankResult.PlayerTankEntry(uuid("bob"), "bob", 30))),
                new SupportResult(List.of(new SupportResult.PlayerSupportEntry(uuid("carol"), "carol", 2))),
                uuid("alice"));
    }

    @Override
    public void close() {
        server.shutdown();
    }
}
