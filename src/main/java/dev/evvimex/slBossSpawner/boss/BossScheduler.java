/*
 * Drives each configured boss through repeating spawn cycles on the server's main thread. The
 * constructor builds one BossInstance per boss, keyed by id in config order. start begins each
 * boss's warning task for the first cycle and a timer that fires once per cycle; each firing tries
 * to spawn the boss and restarts the warnings for the next cycle. BossFightListener finds bosses
 * through getBossInstance and clears the active mob on death, which lets the next firing spawn
 * again. stop cancels both the timers and the warnings.
 */
package dev.evvimex.slBossSpawner.boss;

import dev.evvimex.slBossSpawner.SLBossSpawner;
import dev.evvimex.slBossSpawner.broadcast.SpawnWarningTask;

import io.lumine.mythic.api.adapters.AbstractEntity;
import io.lumine.mythic.bukkit.MythicBukkit;
import io.lumine.mythic.core.mobs.ActiveMob;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.scheduler.BukkitTask;

/**
 * Runs one spawn cycle per configured boss: warnings from the start of each cycle, the spawn at its
 * end, then the next cycle.
 */
public class BossScheduler {

    /** One configured boss, its warning task and its last spawned mob. */
    public static final class BossInstance {
        private final BossConfig config;
        private final SpawnWarningTask warningTask;
        /**
         * The mob spawned last; null before the first spawn and after BossFightListener reports
         * the boss's death.
         */
        private ActiveMob activeMob;
        /**
         * Null until start and again after stop.
         */
        private BukkitTask cycleTask;

        private BossInstance(BossConfig config, SpawnWarningTask warningTask) {
            this.config = config;
            this.warningTask = warningTask;
        }

        public BossConfig getConfig() {
            return config;
        }

        public SpawnWarningTask getWarningTask() {
            return warningTask;
        }

        public void setActiveMob(ActiveMob activeMob) {
            this.activeMob = activeMob;
        }
    }

    private final SLBossSpawner plugin;
    private final Map<String, BossInstance> instances = new LinkedHashMap<>();

    public BossScheduler(SLBossSpawner plugin) {
        this.plugin = plugin;
        for (BossConfig config : plugin.getConfigManager().getBosses()) {
            instances.put(config.getId(), new BossInstance(config,
                    new SpawnWarningTask(plugin, plugin.getBroadcastManager(), config)));
        }
    }

    public void start() {
        for (BossInstance boss : instances.values()) {
            long seconds = boss.config.getSpawnIntervalSeconds();
            // The first spawn is one full cycle away, so the warnings for it start at once with
            // the full cycle length.
            boss.warningTask.start(seconds);
            // Delay and period are in ticks at 20 per second: with a 3600 second cycle, the first
            // spawn comes at tick 72000 and then every 72000 ticks.
            boss.cycleTask = Bukkit.getScheduler().runTaskTimer(plugin, () -> {
                spawn(boss);
                // Restarted after every spawn attempt, including skipped or failed ones, so each
                // cycle warns again.
                boss.warningTask.start(seconds);
            }, seconds * 20L, seconds * 20L);
        }
    }

    public void stop() {
        for (BossInstance boss : instances.values()) {
            // The null check makes stop harmless before start or when called twice.
            if (boss.cycleTask != null) {
                boss.cycleTask.cancel();
                boss.cycleTask = null;
            }
            boss.warningTask.stop();
        }
    }

    private void spawn(BossInstance boss) {
        BossConfig config = boss.config;
        // A boss still alive from an earlier cycle is not spawned a second time.
        if (BossEntityHelper.getBukkitEntity(boss.activeMob) != null) {
            plugin.debug("Boss " + config.getId() + " is still alive, skipping spawn");
            return;
        }
        if (!Bukkit.getPluginManager().isPluginEnabled("MythicMobs")) {
            plugin.getLogger().warning("MythicMobs is not enabled, cannot spawn boss " + config.getId());
            return;
        }
        World world = Bukkit.getWorld(config.getWorld());
        if (world == null) {
            plugin.getLogger().warning("Unknown world '" + config.getWorld() + "' for boss " + config.getId());
            return;
        }
        // Spawns at the configured coordinates in the resolved world; a null result is treated as
        // an unknown mob type.
        ActiveMob mob = MythicBukkit.inst().getMobManager().spawnMob(config.getMobType(),
                new Location(world, config.getX(), config.getY(), config.getZ()));
        if (mob == null) {
            plugin.getLogger().warning("Unknown MythicMobs mob type '" + config.getMobType() + "' for boss " + config.getId());
            return;
        }
        boss.activeMob = mob;
        plugin.debug("Spawned boss " + config.getId());
    }

    /** The boss instance whose last spawned mob is this entity, or null. */
    public BossInstance getBossInstance(Entity entity) {
        for (BossInstance boss : instances.values()) {
            // Bosses that never spawned, or whose mob has no entity, are passed over.
            AbstractEntity mobEntity = boss.activeMob == null ? null : boss.activeMob.getEntity();
            // Matches by Bukkit entity equality; the first boss in config order that matches wins.
            if (mobEntity != null && entity.equals(mobEntity.getBukkitEntity())) {
                return boss;
            }
        }
        return null;
    }

    /** Boss id to its instance, in config order. */
    public Map<String, BossInstance> getAllBossInstances() {
        // Read-only view; the map is filled once in the constructor and keeps config order, which
        // tests rely on.
        return Collections.unmodifiableMap(instances);
    }
}
