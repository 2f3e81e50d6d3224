/*
 * Keeps in-memory top-N leaderboards keyed by metric, period type, period key and boss, so reads
 * never touch the database. start schedules an asynchronous repeating refresh that queries the
 * database for every metric and current period, and replaces each cached list; getTopPlayers only
 * reads from the map. stop cancels the timer and empties the map. Refresh writes only the
 * "__global__" boss bucket, so lookups for any other bossId return an empty list.
 */
package dev.evvimex.slBossSpawner.statistics;

import dev.evvimex.slBossSpawner.SLBossSpawner;
import dev.evvimex.slBossSpawner.database.DatabaseManager;
import dev.evvimex.slBossSpawner.database.LeaderboardRow;

import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.scheduler.BukkitTask;

public class LeaderboardCache {

    private final SLBossSpawner plugin;
    private final DatabaseManager db;
    private final SeasonResolver seasonResolver;
    private final int leaderboardSize;
    private final int refreshTicks;
    /**
     * Written by the asynchronous refresh task and read by callers on other threads; each value is
     * replaced whole, never changed in place.
     */
    private final ConcurrentHashMap<String, List<LeaderboardRow>> cache = new ConcurrentHashMap<>();
    private BukkitTask refreshTask;

    // METRICS[i] is stored in database column DB_COLUMNS[i]
    public static final String[] METRICS = {
            "damage", "kills", "participations", "tank", "support",
            "top1", "top2", "top3", "top1tank", "top1support", "bestdamage"
    };

    /**
     * Must keep the same length and order as METRICS, because both refreshAll and metricToColumn
     * pair the two arrays by index.
     */
    private static final String[] DB_COLUMNS = {
            "total_damage", "kills", "participations", "total_damage_taken",
            "total_support_score", "top1_count", "top2_count", "top3_count",
            "top1_tank_count", "top1_support_count", "highest_damage"
    };

    public LeaderboardCache(SLBossSpawner plugin, DatabaseManager db, SeasonResolver seasonResolver) {
        this.plugin = plugin;
        this.db = db;
        this.seasonResolver = seasonResolver;
        this.leaderboardSize = plugin.getConfigManager().getLeaderboardSize();
        int refreshSeconds = plugin.getConfigManager().getCacheRefreshSeconds();
        // Converts seconds to server ticks at 20 ticks per second, e.g. a 30-second setting gives
        // a 600-tick period.
        this.refreshTicks = refreshSeconds * 20;
    }

    public void start() {
        // The first refresh runs after 20 ticks (one second), then every refreshTicks ticks, off
        // the main server thread, so database queries do not stall the game.
        refreshTask = Bukkit.getScheduler().runTaskTimerAsynchronously(plugin, this::refreshAll, 20L, refreshTicks);
    }

    public void stop() {
        if (refreshTask != null) {
            refreshTask.cancel();
            refreshTask = null;
        }
        // After stop, every lookup returns an empty list until a new refresh fills the map.
        cache.clear();
    }

    public List<LeaderboardRow> getTopPlayers(String metric, String periodType, String periodKey, String bossId) {
        String key = buildKey(metric, periodType, periodKey, bossId);
        // A miss, including any lookup before the first refresh finishes, yields an immutable
        // empty list rather than null.
        return cache.getOrDefault(key, Collections.emptyList());
    }

    private void refreshAll() {
        try {
            // Uses UTC, as StatisticsManager does when writing rows, so the period keys computed
            // here match the stored keys.
            LocalDate today = LocalDate.now(ZoneOffset.UTC);
            for (int i = 0; i < METRICS.length; i++) {
                String metric = METRICS[i];
                String dbColumn = DB_COLUMNS[i];

                refreshSingle(metric, PeriodType.ALL_TIME.name(), "all", "__global__", dbColumn);

                // Each refresh writes 11 metrics × 7 period types = 77 keys; keys of periods that
                // have ended stay in the map until stop clears it.
                for (PeriodType pt : PeriodType.ARCHIVABLE) {
                    String key = pt.computeKey(today, seasonResolver);
                    refreshSingle(metric, pt.name(), key, "__global__", dbColumn);
                }
            }
            plugin.debug("Leaderboard cache refreshed (" + cache.size() + " entries)");
        } catch (Exception e) {
            plugin.getLogger().warning("Failed to refresh leaderboard cache: " + e.getMessage());
        }
    }

    private void refreshSingle(String metric, String periodType, String periodKey, String bossId, String dbColumn) {
        try {
            List<LeaderboardRow> rows = db.getTopPlayers(periodType, periodKey, bossId, dbColumn, leaderboardSize);
            String key = buildKey(metric, periodType, periodKey, bossId);
            // If the query throws, this put is skipped, so readers keep the previous list for that
            // key. List.copyOf stores an unmodifiable snapshot, and it throws if any row is null,
            // which is also logged.
            cache.put(key, List.copyOf(rows));
        } catch (Exception e) {
            plugin.getLogger().warning("Cache refresh failed for " + metric + "/" + periodType + ": " + e.getMessage());
        }
    }

    private String buildKey(String metric, String periodType, String periodKey, String bossId) {
        // Example key: "kills:ALL_TIME:all:__global__".
        return metric + ":" + periodType + ":" + periodKey + ":" + bossId;
    }

    /**
     * Case-insensitive, so "DAMAGE" maps to "total_damage"; an unknown metric returns null, which
     * callers must check.
     */
    public static String metricToColumn(String metric) {
        for (int i = 0; i < METRICS.length; i++) {
            if (METRICS[i].equalsIgnoreCase(metric)) {
                return DB_COLUMNS[i];
            }
        }
        return null;
    }
}
