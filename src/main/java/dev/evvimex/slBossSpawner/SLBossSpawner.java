/*
 * Wires the plugin together at enable. It reads config.yml and messages.yml and opens the
 * statistics database when statistics are on. When that database starts, it builds the statistics
 * manager and leaderboard cache on top of it, then always the broadcast manager, boss scheduler,
 * fight listener and command handlers. The order matters: BossScheduler's constructor reads
 * getConfigManager and getBroadcastManager, so both must already be set. The database-backed
 * getters stay null when the database is off or failed. onDisable stops the scheduler, cache and
 * statistics before closing the database, and onCommand and onTabComplete route the first argument
 * to the stats or top handler.
 */
package dev.evvimex.slBossSpawner;

import dev.evvimex.slBossSpawner.boss.BossScheduler;
import dev.evvimex.slBossSpawner.broadcast.BroadcastManager;
import dev.evvimex.slBossSpawner.commands.StatsCommandHandler;
import dev.evvimex.slBossSpawner.commands.TopCommandHandler;
import dev.evvimex.slBossSpawner.config.ConfigManager;
import dev.evvimex.slBossSpawner.config.MessageManager;
import dev.evvimex.slBossSpawner.database.DatabaseManager;
import dev.evvimex.slBossSpawner.listener.BossFightListener;
import dev.evvimex.slBossSpawner.statistics.CalendarQuarterSeasonResolver;
import dev.evvimex.slBossSpawner.statistics.LeaderboardCache;
import dev.evvimex.slBossSpawner.statistics.StatisticsManager;

import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.plugin.java.JavaPlugin;

public final class SLBossSpawner extends JavaPlugin {

    private ConfigManager configManager;
    private MessageManager messageManager;
    private DatabaseManager databaseManager;
    private StatisticsManager statisticsManager;
    private LeaderboardCache leaderboardCache;
    private BroadcastManager broadcastManager;
    private BossScheduler bossScheduler;
    private StatsCommandHandler statsCommandHandler;
    private TopCommandHandler topCommandHandler;

    @Override
    public void onEnable() {
        // Copies the bundled config.yml into the data folder only when it is absent, so
        // ConfigManager always has a file to read.
        saveDefaultConfig();
        configManager = new ConfigManager(this);
        messageManager = new MessageManager(this);

        if (configManager.isStatisticsEnabled()) {
            // Kept in a local until initialize succeeds, so a database that failed to start is
            // never reachable through getDatabaseManager.
            DatabaseManager db = DatabaseManager.create(this, configManager.getDatabaseType());
            try {
                db.initialize();
                databaseManager = db;
            } catch (Exception e) {
                // Without a database the commands answer stats-disabled.
                getLogger().severe("Failed to initialize the " + configManager.getDatabaseType()
                        + " database, statistics are disabled: " + e.getMessage());
                // The failed instance is never stored, so onDisable would not reach it; it is shut
                // down here instead.
                db.shutdown();
            }
        }
        // Null covers both cases, statistics disabled and a failed start, so neither builds the
        // statistics parts.
        if (databaseManager != null) {
            statisticsManager = new StatisticsManager(this, databaseManager, new CalendarQuarterSeasonResolver());
            statisticsManager.startArchivalScheduler();
            // Takes the statistics manager's season resolver, so the cache computes the same
            // season keys that the stats are recorded under.
            leaderboardCache = new LeaderboardCache(this, databaseManager, statisticsManager.getSeasonResolver());
            leaderboardCache.start();
        }

        // Must come before the scheduler, whose constructor hands this manager to each boss's
        // SpawnWarningTask.
        broadcastManager = new BroadcastManager(this);
        bossScheduler = new BossScheduler(this);
        bossScheduler.start();
        Bukkit.getPluginManager().registerEvents(new BossFightListener(this), this);
        statsCommandHandler = new StatsCommandHandler(this, messageManager);
        topCommandHandler = new TopCommandHandler(this, messageManager);
    }

    @Override
    public void onDisable() {
        // Each part may be null if statistics are off or enable stopped early, hence the separate
        // checks; the database closes last because the other parts use it.
        if (bossScheduler != null) {
            bossScheduler.stop();
        }
        if (leaderboardCache != null) {
            leaderboardCache.stop();
        }
        if (statisticsManager != null) {
            statisticsManager.shutdown();
        }
        if (databaseManager != null) {
            databaseManager.shutdown();
            // Cleared so getDatabaseManager reports no database after disable, which the
            // enable/disable test asserts.
            databaseManager = null;
        }
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // No arguments give "", which falls to the usage message; lower-casing makes "STATS" and
        // "Top" match. The handlers receive the whole array with the subcommand still at index 0.
        String sub = args.length > 0 ? args[0].toLowerCase() : "";
        switch (sub) {
            case "stats" -> statsCommandHandler.handle(sender, args);
            case "top" -> topCommandHandler.handle(sender, args);
            default -> sender.sendMessage(messageManager.getMessage("usage"));
        }
        // Returning true for every input keeps Bukkit from also printing the command's plugin.yml
        // usage line.
        return true;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        if (args.length == 1) {
            // Filters the two subcommands by the typed prefix, case-insensitively: "t" or "T"
            // gives ["top"].
            return Stream.of("stats", "top").filter(s -> s.startsWith(args[0].toLowerCase())).collect(Collectors.toList());
        }
        // Only "top" has further arguments to complete; "stats" and anything else get an empty
        // list.
        if (args.length > 1 && args[0].equalsIgnoreCase("top")) {
            return topCommandHandler.tabComplete(args);
        }
        return Collections.emptyList();
    }

    /** Logs the message only when debug is on in config.yml. */
    public void debug(String message) {
        // configManager is checked because debug may be called before onEnable has built it.
        if (configManager != null && configManager.isDebug()) {
            getLogger().info("[DEBUG] " + message);
        }
    }

    public ConfigManager getConfigManager() {
        return configManager;
    }

    public MessageManager getMessageManager() {
        return messageManager;
    }

    /** Null when statistics are disabled or the database failed to start. */
    public DatabaseManager getDatabaseManager() {
        return databaseManager;
    }

    public StatisticsManager getStatisticsManager() {
        return statisticsManager;
    }

    /** The cached leaderboards, for other plug-ins; null without a database. */
    public LeaderboardCache getLeaderboardCache() {
        return leaderboardCache;
    }

    public BroadcastManager getBroadcastManager() {
        return broadcastManager;
    }

    public BossScheduler getBossScheduler() {
        return bossScheduler;
    }
}
