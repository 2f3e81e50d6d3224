/*
 * Holds one boss's settings as built by ConfigManager: the MythicMobs mob type, spawn world and
 * coordinates, cycle length, warning schedule and item rewards. The constructor copies both lists
 * with List.copyOf, so later changes to the caller's lists do not reach this object and the
 * getters return unmodifiable lists.
 */
package dev.evvimex.slBossSpawner.boss;

import java.util.List;

/**
 * One boss from the bosses section of config.yml.
 */
public class BossConfig {

    /**
     * type is vanilla, mmoitems or mythicmobs. material holds the vanilla material, the MMOItems
     * type or the MythicMobs item id; id is the MMOItems item id.
     */
    public record ItemRewardConfig(String type, String material, String id, String displayName, int amount) {}

    /**
     * The key under bosses in config.yml; the scheduler and the fight listener also key their maps
     * by it.
     */
    private final String id;
    private final String mobType;
    private final String displayName;
    /**
     * A world name, looked up with Bukkit.getWorld at every spawn, so an unloaded world only skips
     * that spawn.
     */
    private final String world;
    private final double x;
    private final double y;
    private final double z;
    /**
     * One spawn cycle in seconds; BossScheduler multiplies it by 20 for ticks, so 3600 gives a
     * timer of 72000 ticks.
     */
    private final long spawnIntervalSeconds;
    private final List<Integer> spawnWarningIntervals;
    private final boolean spawnWarningBossbar;
    private final List<ItemRewardConfig> itemRewards;

    public BossConfig(String id, String mobType, String displayName, String world, double x, double y, double z,
                      long spawnIntervalSeconds, List<Integer> spawnWarningIntervals, boolean spawnWarningBossbar,
                      List<ItemRewardConfig> itemRewards) {
        this.id = id;
        this.mobType = mobType;
        this.displayName = displayName;
        this.world = world;
        this.x = x;
        this.y = y;
        this.z = z;
        this.spawnIntervalSeconds = spawnIntervalSeconds;
        // List.copyOf rejects null elements with a NullPointerException and returns an immutable
        // list.
        this.spawnWarningIntervals = List.copyOf(spawnWarningIntervals);
        this.spawnWarningBossbar = spawnWarningBossbar;
        this.itemRewards = List.copyOf(itemRewards);
    }

    public String getId() {
        return id;
    }

    public String getMobType() {
        return mobType;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getWorld() {
        return world;
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public double getZ() {
        return z;
    }

    public long getSpawnIntervalSeconds() {
        return spawnIntervalSeconds;
    }

    /** Minutes before each spawn at which a warning is broadcast. */
    public List<Integer> getSpawnWarningIntervals() {
        return spawnWarningIntervals;
    }

    public boolean isSpawnWarningBossbar() {
        return spawnWarningBossbar;
    }

    public List<ItemRewardConfig> getItemRewards() {
        return itemRewards;
    }
}
