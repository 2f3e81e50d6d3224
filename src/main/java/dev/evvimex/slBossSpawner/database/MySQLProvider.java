/*
 * Stores boss-fight statistics in MySQL through a HikariCP connection pool, with every table name
 * starting with the configured prefix. initialize must run first, because it reads the connection
 * settings, builds the pool and creates the schema-version, stats, archive and seasons tables, and
 * every later method depends on the dataSource and prefix it sets. batchUpsertStats adds per-fight
 * deltas onto one row per player, boss, period type and period key. getTopPlayers and
 * getPlayerStats read those rows back, and archivePeriod moves a whole period into the archive
 * table. shutdown closes the pool.
 */
package dev.evvimex.slBossSpawner.database;

import dev.evvimex.slBossSpawner.SLBossSpawner;
import dev.evvimex.slBossSpawner.config.ConfigManager;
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

public class MySQLProvider implements DatabaseManager {

    /**
     * Column names that getTopPlayers may splice into its SQL; a metric is accepted only if it is
     * one of these or metricToColumn maps it to one.
     */
    private static final Set<String> VALID_COLUMNS = Set.of(
            "total_damage", "kills", "participations",
            "total_damage_taken", "total_support_score",
            "top1_count", "top2_count", "top3_count",
            "top1_tank_count", "top1_support_count",
            "highest_damage"
    );
    private final SLBossSpawner plugin;
    private HikariDataSource dataSource;
    /**
     * Set from configuration in initialize and prepended to every table and index name, so it must
     * be set before any query runs.
     */
    private String prefix;

    public MySQLProvider(SLBossSpawner plugin) {
        this.plugin = plugin;
    }

    @Override
    public void initialize() throws SQLException {
        ConfigManager cfg = plugin.getConfigManager();
        this.prefix = cfg.getTablePrefix();

        // Host, port and database come from configuration; the query string turns SSL off, lets
        // the driver fetch the server's public key, and sets UTF-8 as the driver's character
        // encoding.
        String url = "jdbc:mysql://" + cfg.getMysqlHost() + ":" + cfg.getMysqlPort()
                + "/" + cfg.getMysqlDatabase()
                + "?useSSL=false&allowPublicKeyRetrieval=true&characterEncoding=utf8";

        HikariConfig config = new HikariConfig();
        config.setJdbcUrl(url);
        config.setUsername(cfg.getMysqlUsername());
        config.setPassword(cfg.getMysqlPassword());
        // The maximum pool size comes from configuration, with at least 2 idle connections kept;
        // the timeouts below are in milliseconds: 30 s to wait for a connection, 10 min before an
        // idle one is retired, 30 min maximum lifetime.
        config.setMaximumPoolSize(cfg.getMysqlPoolSize());
        config.setMinimumIdle(2);
        config.setConnectionTimeout(30000);
        config.setIdleTimeout(600000);
        config.setMaxLifetime(1800000);
        // Driver-side prepared statement cache of up to 250 statements per connection, each at
        // most 2048 characters of SQL; every method here rebuilds the same SQL strings on each
        // call, so cached plans get reused.
        config.addDataSourceProperty("cachePrepStmts", "true");
        config.addDataSourceProperty("prepStmtCacheSize", "250");
        config.addDataSourceProperty("prepStmtCacheSqlLimit", "2048");

        // Building the data source starts the pool, so bad host or credential settings can fail
        // here, before createTables runs.
        dataSource = new HikariDataSource(config);
        createTables();
    }

    /**
     * Every statement is idempotent (IF NOT EXISTS, INSERT IGNORE, the duplicate-index check), so
     * this runs on each startup without failing on an existing schema.
     */
    private void createTables() throws SQLException {
        try (Connection conn = dataSource.getConnection();
             Statement stmt = conn.createStatement()) {

            stmt.executeUpdate("CREATE TABLE IF NOT EXISTS " + prefix + "schema_version ("
                    + "version INT NOT NULL PRIMARY KEY) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4");
            // INSERT IGNORE skips the row when version 1 already exists as the primary key, so
            // repeated startups leave a single row.
            stmt.executeUpdate("INSERT IGNORE INTO " + prefix + "schema_version VALUES (1)");

            // The unique key on player_uuid, boss_id, period_type and period_key is what ON
            // DUPLICATE KEY UPDATE in batchUpsertStats matches, so a player has at most one row
            // per boss and period; created_at and updated_at hold epoch milliseconds.
            stmt.executeUpdate("CREATE TABLE IF NOT EXISTS " + prefix + "stats ("
                    + "  id INT AUTO_INCREMENT PRIMARY KEY,"
                    + "  player_uuid VARCHAR(36) NOT NULL,"
                    + "  player_name VARCHAR(16) NOT NULL,"
                    + "  boss_id VARCHAR(64) NOT NULL,"
                    + "  period_type VARCHAR(16) NOT NULL,"
                    + "  period_key VARCHAR(16) NOT NULL,"
                    + "  kills INT DEFAULT 0,"
                    + "  participations INT DEFAULT 0,"
                    + "  total_damage DOUBLE DEFAULT 0,"
                    + "  total_damage_taken DOUBLE DEFAULT 0,"
                    + "  total_support_score DOUBLE DEFAULT 0,"
                    + "  top1_count INT DEFAULT 0,"
                    + "  top2_count INT DEFAULT 0,"
                    + "  top3_count INT DEFAULT 0,"
                    + "  top1_tank_count INT DEFAULT 0,"
                    + "  top1_support_count INT DEFAULT 0,"
                    + "  highest_damage DOUBLE DEFAULT 0,"
                    + "  created_at BIGINT NOT NULL,"
                    + "  updated_at BIGINT NOT NULL,"
                    + "  UNIQUE KEY uq_player_boss_period (player_uuid, boss_id, period_type, period_key)"
                    + ") ENGINE=InnoDB DEFAULT CHARSET=utf8mb4");

            // The leaderboard index matches the three equality filters of getTopPlayers; the
            // player index serves lookups by player and period type.
            createIndexIfMissing(stmt, "CREATE INDEX idx_" + prefix + "leaderboard ON " + prefix + "stats(period_type, period_key, boss_id)");
            createIndexIfMissing(stmt, "CREATE INDEX idx_" + prefix + "player ON " + prefix + "stats(player_uuid, period_type)");

            // Must keep the same columns in the same order as the stats table, because
            // archivePeriod copies rows with INSERT ... SELECT *, which maps columns by position.
            stmt.executeUpdate("CREATE TABLE IF NOT EXISTS " + prefix + "stats_archive ("
                    + "  id INT AUTO_INCREMENT PRIMARY KEY,"
                    + "  player_uuid VARCHAR(36) NOT NULL,"
                    + "  player_name VARCHAR(16) NOT NULL,"
                    + "  boss_id VARCHAR(64) NOT NULL,"
                    + "  period_type VARCHAR(16) NOT NULL,"
                    + "  period_key VARCHAR(16) NOT NULL,"
                    + "  kills INT DEFAULT 0,"
                    + "  participations INT DEFAULT 0,"
                    + "  total_damage DOUBLE DEFAULT 0,"
                    + "  total_damage_taken DOUBLE DEFAULT 0,"
                    + "  total_support_score DOUBLE DEFAULT 0,"
                    + "  top1_count INT DEFAULT 0,"
                    + "  top2_count INT DEFAULT 0,"
                    + "  top3_count INT DEFAULT 0,"
                    + "  top1_tank_count INT DEFAULT 0,"
                    + "  top1_support_count INT DEFAULT 0,"
                    + "  highest_damage DOUBLE DEFAULT 0,"
                    + "  created_at BIGINT NOT NULL,"
                    + "  updated_at BIGINT NOT NULL"
                    + ") ENGINE=InnoDB DEFAULT CHARSET=utf8mb4");

            // Season name, start and end dates kept as text, and an active flag that defaults to
            // 1.
            stmt.executeUpdate("CREATE TABLE IF NOT EXISTS " + prefix + "seasons ("
                    + "  id INT AUTO_INCREMENT PRIMARY KEY,"
                    + "  name VARCHAR(32) NOT NULL,"
                    + "  start_date TEXT NOT NULL,"
                    + "  end_date TEXT NOT NULL,"
                    + "  active TINYINT(1) DEFAULT 1"
                    + ") ENGINE=InnoDB DEFAULT CHARSET=utf8mb4");
        }
    }

    // MySQL has no CREATE INDEX IF NOT EXISTS; error 1061 means the index already exists
    private void createIndexIfMissing(Statement stmt, String sql) throws SQLException {
        try {
            stmt.executeUpdate(sql);
        } catch (SQLException e) {
            // Only the duplicate-index error is swallowed; any other failure propagates and aborts
            // createTables and with it initialize.
            if (e.getErrorCode() != 1061) throw e;
        }
    }

    /**
     * Sends every entry as one JDBC batch inside a single transaction, so either all deltas are
     * stored or, on a SQLException, none are.
     */
    @Override
    public void batchUpsertStats(List<StatsUpdateBatch> batch) throws SQLException {
        // Null or empty input returns without borrowing a connection.
        if (batch == null || batch.isEmpty()) return;

        // A new key inserts the deltas as starting values; an existing key gets its counters
        // added, its name replaced by the latest one, and highest_damage set to the larger value.
        // E.g. a row with kills 3 and highest_damage 120, plus an entry with killsDelta 1 and
        // fightDamage 90, ends at kills 4 and highest_damage 120. created_at is not in the update
        // list, so it keeps the first insert time.
        String sql = "INSERT INTO " + prefix + "stats ("
                + "player_uuid, player_name, boss_id, period_type, period_key, "
                + "kills, participations, total_damage, total_damage_taken, total_support_score, "
                + "top1_count, top2_count, top3_count, top1_tank_count, top1_support_count, "
                + "highest_damage, created_at, updated_at"
                + ") VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?) "
                + "ON DUPLICATE KEY UPDATE "
                + " player_name = VALUES(player_name), "
                + " kills = kills + VALUES(kills), "
                + " participations = participations + VALUES(participations), "
                + " total_damage = total_damage + VALUES(total_damage), "
                + " total_damage_taken = total_damage_taken + VALUES(total_damage_taken), "
                + " total_support_score = total_support_score + VALUES(total_support_score), "
                + " top1_count = top1_count + VALUES(top1_count), "
                + " top2_count = top2_count + VALUES(top2_count), "
                + " top3_count = top3_count + VALUES(top3_count), "
                + " top1_tank_count = top1_tank_count + VALUES(top1_tank_count), "
                + " top1_support_count = top1_support_count + VALUES(top1_support_count), "
                + " highest_damage = GREATEST(highest_damage, VALUES(highest_damage)), "
                + " updated_at = VALUES(updated_at)";

        try (Connection conn = dataSource.getConnection()) {
            // Auto-commit is turned off so that executeBatch and commit form one transaction.
            conn.setAutoCommit(false);
            try (PreparedStatement ps = conn.prepareStatement(sql)) {
                // One timestamp for the whole call, so all rows touched by this batch share the
                // same updated_at.
                long now = System.currentTimeMillis();
                for (StatsUpdateBatch entry : batch) {
                    StatsUpdate u = entry.update();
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
                    // The single fight's damage, not a running sum, goes into highest_damage,
                    // where GREATEST keeps the record value.
                    ps.setDouble(16, u.fightDamage());
                    ps.setLong(17, now);
                    ps.setLong(18, now);
                    ps.addBatch();
                }
                ps.executeBatch();
                conn.commit();
            } catch (SQLException e) {
                // Undoes any rows the batch already applied before the error is rethrown to the
                // caller.
                conn.rollback();
                throw e;
            } finally {
                // Restores auto-commit before the connection returns to the pool, so the next
                // borrower does not inherit manual-commit mode.
                conn.setAutoCommit(true);
            }
        }
    }

    @Override
    public List<LeaderboardRow> getTopPlayers(String periodType, String periodKey,
            String bossId, String metric, int limit) throws SQLException {
        // Accepts either a raw column name or a short alias. E.g. "Damage" is not in
        // VALID_COLUMNS, so metricToColumn lowercases it to "damage" and returns "total_damage";
        // "foo" maps to null and throws.
        String validatedColumn;
        if (VALID_COLUMNS.contains(metric)) {
            validatedColumn = metric;
        } else {
            validatedColumn = metricToColumn(metric);
        }
        // Re-checking the mapped name against VALID_COLUMNS keeps anything outside that set out of
        // the SQL text.
        if (validatedColumn == null || !VALID_COLUMNS.contains(validatedColumn)) {
            throw new IllegalArgumentException("Invalid metric: " + metric);
        }

        // The column is spliced in because identifiers cannot be bound as parameters; the filters
        // and LIMIT are bound, and rows come highest value first.
        String sql = "SELECT player_uuid, player_name, " + validatedColumn + " AS value"
                + " FROM " + prefix + "stats"
                + " WHERE period_type=? AND period_key=? AND boss_id=?"
                + " ORDER BY value DESC LIMIT ?";

        List<LeaderboardRow> rows = new ArrayList<>();
        try (Connection conn = dataSource.getConnection();
             PreparedStatement ps = conn.prepareStatement(sql)) {
            ps.setString(1, periodType);
            ps.setString(2, periodKey);
            ps.setString(3, bossId);
            ps.setInt(4, limit);
            try (ResultSet rs = ps.executeQuery()) {
                // Ranks follow result order from 1, so equal values still get distinct consecutive
                // ranks.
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
        // Empty when no row matches the period type, key and boss.
        return rows;
    }

    @Override
    public PlayerStatsRow getPlayerStats(String playerUuid, String periodType,
            String periodKey, String bossId) throws SQLException {
        // Filters on the full unique key, so at most one row can match.
        String sql = "SELECT player_uuid, player_name, boss_id, period_type, period_key,"
                + " kills, participations, total_damage, total_damage_taken, total_support_score,"
                + " top1_count, top2_count, top3_count, top1_tank_count, top1_support_count,"
                + " highest_damage"
                + " FROM " + prefix + "stats"
                + " WHERE player_uuid=? AND period_type=? AND period_key=? AND boss_id=?";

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
        // Returns null rather than throwing when the player has no row for that boss and period,
        // so callers must check for it.
        return null;
    }

    /**
     * Copies all rows of one period from stats into stats_archive, then deletes them from stats,
     * all in one transaction; returns how many rows were copied, 0 when none match.
     */
    @Override
    public int archivePeriod(String periodType, String periodKey) throws SQLException {
        String insertSql = "INSERT INTO " + prefix + "stats_archive"
                + " SELECT * FROM " + prefix + "stats WHERE period_type=? AND period_key=?";
        // Uses the same filter as the copy, so the delete removes exactly the kind of rows that
        // were just archived.
        String deleteSql = "DELETE FROM " + prefix + "stats WHERE period_type=? AND period_key=?";

        try (Connection conn = dataSource.getConnection()) {
            conn.setAutoCommit(false);
            try {
                int archived;
                try (PreparedStatement ps = conn.prepareStatement(insertSql)) {
                    ps.setString(1, periodType);
                    ps.setString(2, periodKey);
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
                // If the delete fails, the rollback also undoes the copy, so rows are not left in
                // both tables.
                conn.rollback();
                throw e;
            } finally {
                conn.setAutoCommit(true);
            }
        }
    }

    @Override
    public void shutdown() {
        // The guard lets shutdown run when initialize never built the pool, or after the pool was
        // already closed.
        if (dataSource != null && !dataSource.isClosed()) {
            dataSource.close();
        }
    }

    /**
     * Maps case-insensitive aliases to stats columns: "participation" and "participations" both
     * give participations, and an unknown alias gives null, which getTopPlayers turns into an
     * IllegalArgumentException.
     */
    private String metricToColumn(String metric) {
        return switch (metric.toLowerCase()) {
            case "damage" -> "total_damage";
            case "kills" -> "kills";
            case "participation", "participations" -> "participations";
            case "tank" -> "total_damage_taken";
            case "support" -> "total_support_score";
            case "top1" -> "top1_count";
            case "top2" -> "top2_count";
            case "top3" -> "top3_count";
            case "top1tank" -> "top1_tank_count";
            case "top1support" -> "top1_support_count";
            case "bestdamage" -> "highest_damage";
            default -> null;
        };
    }
}
