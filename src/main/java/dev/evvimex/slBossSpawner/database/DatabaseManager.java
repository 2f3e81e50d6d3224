/*
 * Declares the storage operations for boss-fight player statistics (batched upserts, leaderboard
 * and single-player reads, period archiving) and picks an implementation by type name: "mysql" in
 * any letter case gives MySQLProvider, and any other non-null value gives SQLiteProvider.
 */
package dev.evvimex.slBossSpawner.database;

import dev.evvimex.slBossSpawner.SLBossSpawner;

import java.sql.SQLException;
import java.util.List;

public interface DatabaseManager {
    void initialize() throws SQLException;
    void shutdown();
    void batchUpsertStats(List<StatsUpdateBatch> batch) throws SQLException;
    List<LeaderboardRow> getTopPlayers(String period, String periodKey, String bossId, String metric, int limit) throws SQLException;
    PlayerStatsRow getPlayerStats(String uuid, String period, String periodKey, String bossId) throws SQLException;
    int archivePeriod(String period, String periodKey) throws SQLException;

    static DatabaseManager create(SLBossSpawner plugin, String type) {
        return switch (type.toLowerCase()) {
            case "mysql" -> new MySQLProvider(plugin);
            default -> new SQLiteProvider(plugin);
        };
    }
}
