/*
 * Parses the bosses section of config.yml into BossConfig objects, in file order, once during
 * construction. Every other setting is read from the loaded configuration on each call, with a
 * built-in default. A boss entry may omit any field: one with only a key gets its key as mob type
 * and display name, world "world", position 0, 64, 0, a 3600 second interval, no warnings and no
 * rewards.
 */
package dev.evvimex.slBossSpawner.config;

import dev.evvimex.slBossSpawner.SLBossSpawner;
import dev.evvimex.slBossSpawner.boss.BossConfig;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;

/**
 * Reads config.yml once, at enable.
 */
public class ConfigManager {

    /**
     * Kept so the getters below can read their settings on demand instead of caching them.
     */
    private final FileConfiguration config;
    private final Map<String, BossConfig> bosses = new LinkedHashMap<>();

    public ConfigManager(SLBossSpawner plugin) {
        this.config = plugin.getConfig();
        ConfigurationSection section = config.getConfigurationSection("bosses");
        // With no bosses section the map stays empty, so BossScheduler schedules nothing.
        if (section == null) return;
        for (String id : section.getKeys(false)) {
            ConfigurationSection boss = section.getConfigurationSection(id);
            // A key whose value is not a section, such as a plain value, is skipped.
            if (boss == null) continue;
            List<BossConfig.ItemRewardConfig> rewards = new ArrayList<>();
            for (Map<?, ?> reward : boss.getMapList("rewards")) {
                // The amount falls back to 1 when absent or not a number; a fractional value is
                // cut by intValue, so 2.7 becomes 2.
                Object amount = reward.get("amount");
                // String.valueOf turns a missing type or material into the text "null" rather than
                // null. The listener sends such a type to the vanilla branch. Only id and
                // display-name keep a real null.
                rewards.add(new BossConfig.ItemRewardConfig(
                        String.valueOf(reward.get("type")),
                        String.valueOf(reward.get("material")),
                        reward.get("id") == null ? null : String.valueOf(reward.get("id")),
                        reward.get("display-name") == null ? null : String.valueOf(reward.get("display-name")),
                        amount instanceof Number n ? n.intValue() : 1));
            }
            bosses.put(id, new BossConfig(id, boss.getString("mob-type", id), boss.getString("display-name", id),
                    boss.getString("world", "world"), boss.getDouble("x", 0), boss.getDouble("y", 64),
                    boss.getDouble("z", 0), boss.getInt("spawn-interval", 3600),
                    boss.getIntegerList("spawn-warning-intervals"), boss.getBoolean("spawn-warning-bossbar", false),
                    rewards));
        }
    }

    /** The configured bosses in config order. */
    public Collection<BossConfig> getBosses() {
        return bosses.values();
    }

    public boolean isDebug() {
        return config.getBoolean("debug", false);
    }

    public boolean isStatisticsEnabled() {
        // Statistics are on unless config.yml turns them off.
        return config.getBoolean("statistics.enabled", true);
    }

    public int getLeaderboardSize() {
        return config.getInt("statistics.leaderboard-size", 10);
    }

    public int getCacheRefreshSeconds() {
        return config.getInt("statistics.cache-refresh-seconds", 300);
    }

    public String getDatabaseType() {
        // Passed to DatabaseManager.create at enable, and named in the error logged when that
        // database fails to start.
        return config.getString("database.type", "sqlite");
    }

    public String getTablePrefix() {
        return config.getString("database.table-prefix", "slbs_");
    }

    public String getMysqlHost() {
        return config.getString("database.mysql.host", "localhost");
    }

    public int getMysqlPort() {
        return config.getInt("database.mysql.port", 3306);
    }

    public String getMysqlDatabase() {
        return config.getString("database.mysql.database", "slbossspawner");
    }

    public String getMysqlUsername() {
        return config.getString("database.mysql.username", "root");
    }

    public String getMysqlPassword() {
        return config.getString("database.mysql.password", "");
    }

    public int getMysqlPoolSize() {
        return config.getInt("database.mysql.pool-size", 10);
    }
}
