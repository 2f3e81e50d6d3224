/*
 * Stores per-player boss statistics in a local SQLite file through a HikariCP pool of one
 * connection. initialize must run first: it builds the pool and then creates the schema, and every
 * other method borrows its connection from dataSource. batchUpsertStats folds deltas into one row
 * per player, boss, period type and period key; getTopPlayers and getPlayerStats read those rows;
 * archivePeriod moves one period's rows into the archive table. getTopPlayers turns a metric name
 * into a whitelisted column before putting it into the SQL text.
 */
package dev.evvimex.slBossSpawner.database;

import dev.evvimex.slBossSpawner.SLBossSpawner;
import com.zaxxer.hikari.HikariConfig;
import com.zaxxer.hikari.HikariDataSource;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * SQLite implementation of {@link DatabaseManager} backed by a HikariCP connection pool.
 *
 * Table names use the {@code slbs_} prefix.
 *
 * WAL mode is enabled; SQLite only supports one write transaction
 * at a time, so {@code maximumPoolSize} is kept at 1.
 */
public class SQLiteProvider implements DatabaseManager {

    /** Allowed column names for {@link #getTopPlayers} — whitelist against SQL injection. */
    private static final Set<String> VALID_COLUMNS = Set.of(
        "total_damage", "kills", "participations", "total_damage_taken",
        "total_support_score", "top1_count", "top2_count", "top3_count",
        "top1_tank_count", "top1_support_count", "highest_damage"
    );

    /**
     * Used only for its data folder, which holds statistics.db.
     */
    private final SLBossSpawner plugin;
    /**
     * Null until initialize runs; shutdown checks for that.
     */
    private HikariDataSource dataSource;

    public SQLiteProvider(SLBossSpawner plugin) {
        this.plugin = plugin;
    }

    // ─── Initialization ───────────────────────────────────────────────────────

    @Override
    public void initialize() throws SQLException {
        // Creates the plugin folder if it is missing, so the SQLite driver has a directory in
        // which to create the database file.
        plugin.getDataFolder().mkdirs();
        String dbPath = plugin.getDataFolder().getAbsolutePath() + "/statistics.db";

        HikariConfig config = new HikariConfig();
        // SQLite creates the file at this absolute path on the first connection if it does not
        // exist yet.
        config.setJdbcUrl("jdbc:sqlite:" + dbPath);
        config.setMaximumPoolSize(1);          // SQLite: 1 writer at a time
        // With a maximum of one and a minimum idle of one, the single connection stays open
        // between calls instead of being reopened each time.
        config.setMinimumIdle(1);
        // Timeouts are in milliseconds: callers wait up to 30 s for the one connection, and it is
        // retired after 10 min idle or 30 min total. A caller that waits longer than 30 s gets an
        // SQLException.
        config.setConnectionTimeout(30_000);
        config.setIdleTimeout(600_000);
        config.setMaxLifetime(1_800_000);
        // These settings are handed to the SQLite driver with each connection: WAL journaling, and
        // NORMAL syncing to disk.
        config.addDataSourceProperty("journal_mode", "WAL");
        config.addDataSourceProperty("synchronous", "NORMAL");

        // Must come before createTables, which borrows its connection from this pool.
        dataSource = new HikariDataSource(config);

        createTables();
    }

    /**
     * Runs on every startup. Every statement is CREATE ... IF NOT EXISTS or INSERT OR IGNORE, so
     * existing tables and data are left as they are.
     */
    private void createTables() throws SQLException {
        try (Connection conn = dataSource.getConnection();
             Statement stmt = conn.createStatement()) {

            // Version table
            stmt.executeUpdate("CREATE TABLE IF NOT EXISTS schema_version (version INTEGER NOT NULL PRIMARY KEY)");
            // version is the primary key, so repeated startups keep a single row holding 1 rather
            // than adding duplicates.
            stmt.executeUpdate("INSERT OR IGNORE INTO schema_version VALUES (1)");

            // The UNIQUE tuple is the conflict target named in batchUpsertStats' ON CONFLICT
            // clause, and the two column lists must match exactly for the upsert to work.
            stmt.executeUpdate("""
                CREATE TABLE IF NOT EXISTS slbs_stats (
                    id INTEGER PRIMARY KEY AUTOINCREMENT,
                    player_uuid VARCHAR(36) NOT NULL,
                    player_name VARCHAR(16) NOT NULL,
                    boss_id VARCHAR(64) NOT NULL,
                    period_type VARCHAR(16) NOT NULL,
                    period_key VARCHAR(16) NOT NULL,
                    kills INT DEFAULT 0,
                    participations INT DEFAULT 0,
                    total_damage DOUBLE DEFAULT 0,
                    total_damage_taken DOUBLE DEFAULT 0,
                    total_support_score DOUBLE DEFAULT 0,
                    top1_count INT DEFAULT 0,
                    top2_count INT DEFAULT 0,
                    top3_count INT DEFAULT 0,
                    top1_tank_count INT DEFAULT 0,
                    top1_support_count INT DEFAULT 0,
                    highest_damage DOUBLE DEFAULT 0,
                    created_at BIGINT NOT NULL,
                    updated_at BIGINT NOT NULL,
                    UNIQUE(player_uuid, boss_id, period_type, period_key)
                )""");

            // Covers the WHERE filter of getTopPlayers, which supplies all three of these columns.
            stmt.executeUpdate("CREATE INDEX IF NOT EXISTS idx_slbs_leaderboard ON slbs_stats(period_type, period_key, boss_id)");
            stmt.executeUpdate("CREATE INDEX IF NOT EXISTS idx_slbs_player ON slbs_stats(player_uuid, period_type)");

            // Has the same columns in the same order as slbs_stats but no UNIQUE constraint.
            // archivePeriod copies rows with SELECT *, which matches columns by position, so the
            // two column orders must stay identical.
            stmt.executeUpdate("""
                CREATE TABLE IF NOT EXISTS slbs_stats_archive (
                    id INTEGER PRIMARY KEY AUTOINCREMENT,
                    player_uuid VARCHAR(36) NOT NULL,
                    player_name VARCHAR(16) NOT NULL,
                    boss_id VARCHAR(64) NOT NULL,
                    period_type VARCHAR(16) NOT NULL,
                    period_key VARCHAR(16) NOT NULL,
                    kills INT DEFAULT 0,
                    participations INT DEFAULT 0,
                    total_damage DOUBLE DEFAULT 0,
                    total_damage_taken DOUBLE DEFAULT 0,
                    total_support_score DOUBLE DEFAULT 0,
                    top1_count INT DEFAULT 0,
                    top2_count INT DEFAULT 0,
                    top3_count INT DEFAULT 0,
                    top1_tank_count INT DEFAULT 0,
                    top1_support_count INT DEFAULT 0,
                    highest_damage DOUBLE DEFAULT 0,
                    created_at BIGINT NOT NULL,
                    updated_at BIGINT NOT NULL
                )""");

            // No method in this class reads or writes this table; it is only created here.
            stmt.executeUpdate("""
                CREATE TABLE IF NOT EXISTS slbs_seasons (
                    id INTEGER PRIMARY KEY AUTOINCREMENT,
                    name VARCHAR(32) NOT NULL,
                    start_date TEXT NOT NULL,
                    end_date TEXT NOT NULL,
                    active INTEGER DEFAULT 1
                )""");
        }
    }

    // ─── Write Operations ─────────────────────────────────────────────────────

    @Override
    public void batchUpsertStats(List<StatsUpdateBatch> batch) throws SQLException {
        // A null or empty batch returns before a connection is borrowed.
        if (batch == null || batch.isEmpty()) return;

        // A new key inserts the deltas as starting totals. An existing key adds each delta, keeps
        // the larger highest_damage, and refreshes player_name and updated_at, while created_at
        // keeps its first value. Example: a stored row with kills 3, total_damage 500 and
        // highest_damage 400, plus an entry with kills 1, damage 250 and fightDamage 250, gives
        // kills 4, total_damage 750 and highest_damage 400.
        String sql = """
            INSERT INTO slbs_stats (
                player_uuid, player_name, boss_id, period_type, period_key,
                kills, participations, total_damage, total_damage_taken,
                total_support_score, top1_count, top2_count, top3_count,
                top1_tank_count, top1_support_count, highest_damage,
                created_at, updated_at
            ) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)
            ON CONFLICT(player_uuid, boss_id, period_type, period_key) DO UPDATE SET
                player_name = excluded.player_name,
                kills = kills + excluded.kills,
                participations = participations + excluded.participations,
                total_damage = total_damage + excluded.total_damage,
                total_damage_taken = total_damage_taken + excluded.total_damage_taken,
                total_support_score = total_support_score + excluded.total_support_score,
                top1_count = top1_count + excluded.top1_count,
                top2_count = top2_count + excluded.top2_count,
                top3_count = top3_count + excluded.top3_count,
                top1_tank_count = top1_tank_count + excluded.top1_tank_count,
                top1_support_count = top1_support_count + excluded.top1_support_count,
                highest_damage = MAX(highest_damage, excluded.highest_damage),
                updated_at = excluded.updated_at
            """;

        try (Connection conn = dataSource.getConnection()) {
            // With autocommit off, the whole batch is one transaction: either every entry lands or
            // none does.
            conn.setAutoCommit(false);
            try (PreparedStatement ps = conn.prepareStatement(sql)) {
                // One timestamp is taken for the whole batch, so every row touched by it gets the
                // same updated_at.
                long now = System.currentTimeMillis();
                // Each entry runs on its own in list order. Two entries with the same key
                // therefore both apply, and their deltas add up.
                for (StatsUpdateBatch entry : batch) {
                    StatsUpdate u = entry.update();
                    // Parameter indexes follow the column order of the INSERT list; reordering
                    // either one means changing both.
                    ps.setString(1, entry.playerUuid());
                    ps.setString(2, entry.playerName());
                    ps.setString(3, entry.bossId());
                    ps.setString(4, entry.periodType());
                    ps.setString(5, entry.periodKey());
                    ps.setInt(6, u.killsDelta());
                    ps.setInt(7, u.participationsDelta());
                    ps.setDouble(8, u.damageDelta());
                    ps.setDouble(9, u.damageTakenDelta());
                    ps.setDouble(10, u.supportScoreDelta());
                    ps.setInt(11, u.top1Delta());
                    ps.setInt(12, u.top2Delta());
                    ps.setInt(13, u.top3Delta());
                    ps.setInt(14, u.top1TankDelta());
                    ps.setInt(15, u.top1SupportDelta());
                    // On insert this becomes the starting highest_damage; on conflict it is only
                    // compared through MAX.
                    ps.setDouble(16, u.fightDamage());
                    ps.setLong(17, now);
                    ps.setLong(18, now);
                    ps.executeUpdate();
                }
                conn.commit();
            } catch (SQLException e) {
                // Discards the rows this batch has already written, then passes the failure to the
                // caller.
                conn.rollback();
                throw e;
            } finally {
                // Restores autocommit before the connection goes back to the pool, so the next
                // borrower does not inherit manual-commit mode.
                conn.setAutoCommit(true);
            }
        }
    }

    // ─── Read Operations ──────────────────────────────────────────────────────

    @Override
    public List<LeaderboardRow> getTopPlayers(String periodType, String periodKey,
            String bossId, String metric, int limit) throws SQLException {

        // Accepts an exact column name or a case-insensitive alias, and only whitelisted text ever
        // reaches the SQL string. For example, "Damage" becomes total_damage, "KILLS" fails the
        // exact check but maps to kills, and "foo" maps to null.
        String column = VALID_COLUMNS.contains(metric) ? metric : metricToColumn(metric);
        // Turns an unknown alias into IllegalArgumentException instead of running a query.
        if (column == null || !VALID_COLUMNS.contains(column)) {
            throw new IllegalArgumentException("Invalid metric: " + metric);
        }

        // Aliasing the chosen column as value lets ORDER BY and the result reader use one name
        // whatever the metric. There is no second sort key, so rows with equal values come back in
        // whatever order SQLite returns them.
        String sql = "SELECT player_uuid, player_name, " + column + " AS value " +
                     "FROM slbs_stats " +
                     "WHERE period_type=? AND period_key=? AND boss_id=? " +
                     "ORDER BY value DESC LIMIT ?";

        List<LeaderboardRow> rows = new ArrayList<>();
        try (Connection conn = dataSource.getConnection();
             PreparedStatement ps = conn.prepareStatement(sql)) {
            ps.setString(1, periodType);
            ps.setString(2, periodKey);
            ps.setString(3, bossId);
            // limit is bound as a parameter; in SQLite a negative LIMIT means no upper bound.
            ps.setInt(4, limit);
            try (ResultSet rs = ps.executeQuery()) {
                // Ranks come from row position starting at 1, so equal values still get distinct,
                // consecutive ranks.
                int rank = 1;
                while (rs.next()) {
                    rows.add(new LeaderboardRow(
                        rs.getString("player_uuid"),
                        rs.getString("player_name"),
                        rs.getDouble("value"),
                        rank++
                    ));
                }
            }
        }
        // Empty when no row matches the period and boss.
        return rows;
    }

    @Override
    public PlayerStatsRow getPlayerStats(String playerUuid, String periodType,
            String periodKey, String bossId) throws SQLException {

        // The WHERE clause covers all four UNIQUE columns, so at most one row can match.
        String sql = """
            SELECT player_uuid, player_name, boss_id, period_type, period_key,
                   kills, participations, total_damage, total_damage_taken,
                   total_support_score, top1_count, top2_count, top3_count,
                   top1_tank_count, top1_support_count, highest_damage
            FROM slbs_stats
            WHERE player_uuid=? AND period_type=? AND period_key=? AND boss_id=?
            """;

        try (Connection conn = dataSource.getConnection();
             PreparedStatement ps = conn.prepareStatement(sql)) {
            ps.setString(1, playerUuid);
            ps.setString(2, periodType);
            ps.setString(3, periodKey);
            ps.setString(4, bossId);
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) {
                    return new PlayerStatsRow(
                        rs.getString("player_uuid"),
                        rs.getString("player_name"),
                        rs.getString("boss_id"),
                        rs.getString("period_type"),
                        rs.getString("period_key"),
                        rs.getInt("kills"),
                        rs.getInt("participations"),
                        rs.getDouble("total_damage"),
                        rs.getDouble("total_damage_taken"),
                        rs.getDouble("total_support_score"),
                        rs.getInt("top1_count"),
                        rs.getInt("top2_count"),
                        rs.getInt("top3_count"),
                        rs.getInt("top1_tank_count"),
                        rs.getInt("top1_support_count"),
                        rs.getDouble("highest_damage")
                    );
                }
            }
        }
        // Null, not an empty row, when the player has no stats for this key, so callers must check
        // for null.
        return null;
    }

    // ─── Maintenance ──────────────────────────────────────────────────────────

    @Override
    public int archivePeriod(String periodType, String periodKey) throws SQLException {
        // SELECT * copies every column by position, id and timestamps included, so archived rows
        // keep their original ids.
        String insertSql = "INSERT INTO slbs_stats_archive " +
                           "SELECT * FROM slbs_stats WHERE period_type=? AND period_key=?";
        String deleteSql = "DELETE FROM slbs_stats WHERE period_type=? AND period_key=?";

        try (Connection conn = dataSource.getConnection()) {
            // The copy and the delete share one transaction, so a failure in either leaves the
            // period in slbs_stats rather than losing or duplicating rows.
            conn.setAutoCommit(false);
            try {
                int archived;
                try (PreparedStatement ps = conn.prepareStatement(insertSql)) {
                    ps.setString(1, periodType);
                    ps.setString(2, periodKey);
                    // The method returns the number of rows copied; the delete's count is not
                    // used.
                    archived = ps.executeUpdate();
                }
                try (PreparedStatement ps = conn.prepareStatement(deleteSql)) {
                    ps.setString(1, periodType);
                    ps.setString(2, periodKey);
                    ps.executeUpdate();
                }
                conn.commit();
                return archived;
            } catch (SQLException e) {
                conn.rollback();
                throw e;
            } finally {
                conn.setAutoCommit(true);
            }
        }
    }

    @Override
    public void shutdown() {
        // The checks make calling shutdown before initialize, or a second time, do nothing.
        if (dataSource != null && !dataSource.isClosed()) {
            dataSource.close();
        }
    }

    // ─── Helpers ──────────────────────────────────────────────────────────────

    private String metricToColumn(String metric) {
        // Lowercasing makes aliases case-insensitive. Both spellings of participation map to one
        // column, and unknown names return null, which getTopPlayers rejects.
        return switch (metric.toLowerCase()) {
            case "damage"       -> "total_damage";
            case "kills"        -> "kills";
            case "participation", "participations" -> "participations";
            case "tank"         -> "total_damage_taken";
            case "support"      -> "total_support_score";
            case "top1"         -> "top1_count";
            case "top2"         -> "top2_count";
            case "top3"         -> "top3_count";
            case "top1tank"     -> "top1_tank_count";
            case "top1support"  -> "top1_support_count";
            case "bestdamage"   -> "highest_damage";
            default             -> null;
        };
    }
}
