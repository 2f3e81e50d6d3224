/*
 * Records each boss death as per-player statistic deltas and archives periods that have ended.
 * recordBossDeath gathers participants and builds the whole batch on the calling thread, then
 * writes it in an asynchronous task. Each player gets one row per period type for the boss and one
 * for the "__global__" bucket that LeaderboardCache reads. An hourly asynchronous task, started by
 * startArchivalScheduler and stopped by shutdown, compares current period keys with the remembered
 * ones and archives any period that has rolled over.
 */
package dev.evvimex.slBossSpawner.statistics;

import dev.evvimex.slBossSpawner.SLBossSpawner;
import dev.evvimex.slBossSpawner.database.DatabaseManager;
import dev.evvimex.slBossSpawner.database.StatsUpdate;
import dev.evvimex.slBossSpawner.database.StatsUpdateBatch;
import dev.evvimex.slBossSpawner.listener.DamageResult;
import dev.evvimex.slBossSpawner.listener.SupportResult;
import dev.evvimex.slBossSpawner.listener.TankResult;

import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.scheduler.BukkitTask;

public class StatisticsManager {

    private final SLBossSpawner plugin;
    private final DatabaseManager db;
    private final SeasonResolver seasonResolver;
    private BukkitTask archivalTask;

    /**
     * Holds the key each archivable type had at the last check. The constructor seeds it, so the
     * first check archives a period only if a boundary has passed since startup. Only the
     * constructor and checkAndArchive touch this map.
     */
    private final Map<PeriodType, String> lastPeriodKeys = new EnumMap<>(PeriodType.class);

    public StatisticsManager(SLBossSpawner plugin, DatabaseManager db, SeasonResolver seasonResolver) {
        this.plugin = plugin;
        this.db = db;
        this.seasonResolver = seasonResolver;
        initializePeriodKeys();
    }

    private void initializePeriodKeys() {
        LocalDate today = LocalDate.now(ZoneOffset.UTC);
        for (PeriodType type : PeriodType.ARCHIVABLE) {
            lastPeriodKeys.put(type, type.computeKey(today, seasonResolver));
        }
    }

    public void recordBossDeath(String bossId, DamageResult damage, TankResult tank, SupportResult support, UUID killerUuid) {
        // Without a database, deaths are silently not recorded.
        if (db == null) return;

        LocalDate today = LocalDate.now(ZoneOffset.UTC);
        // The keys are computed once, so every row for this death shares the same period, even if
        // the asynchronous write runs after midnight UTC.
        Map<PeriodType, String> periodKeys = new EnumMap<>(PeriodType.class);
        for (PeriodType type : PeriodType.values()) {
            periodKeys.put(type, type.computeKey(today, seasonResolver));
        }

        // LinkedHashMap keeps first-seen order, and putIfAbsent keeps the name from the first list
        // a player appears in, checked in the order damage, then tank, then support.
        Map<UUID, String> allPlayers = new LinkedHashMap<>();
        for (DamageResult.PlayerDamageEntry e : damage.rankings()) {
            allPlayers.putIfAbsent(e.playerUuid(), e.playerName());
        }
        for (TankResult.PlayerTankEntry e : tank.rankings()) {
            allPlayers.putIfAbsent(e.playerUuid(), e.playerName());
        }
        for (SupportResult.PlayerSupportEntry e : support.rankings()) {
            allPlayers.putIfAbsent(e.playerUuid(), e.playerName());
        }

        // If nobody is ranked in any list, no rows are built and no task is scheduled.
        if (allPlayers.isEmpty()) return;

        // The batch is built before scheduling, so the asynchronous task never reads the damage,
        // tank or support results.
        List<StatsUpdateBatch> batch = buildBatch(bossId, damage, tank, support, killerUuid, allPlayers, periodKeys);

        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            try {
                // A failure is only logged; the batch is not retried.
                db.batchUpsertStats(batch);
                plugin.debug("Recorded stats for " + allPlayers.size() + " players, " + batch.size() + " rows");
            } catch (Exception e) {
                plugin.getLogger().warning("Failed to record statistics: " + e.getMessage());
            }
        });
    }

    private List<StatsUpdateBatch> buildBatch(String bossId, DamageResult damage, TankResult tank,
                                                SupportResult support, UUID killerUuid,
                                                Map<UUID, String> allPlayers,
                                                Map<PeriodType, String> periodKeys) {
        List<StatsUpdateBatch> batch = new ArrayList<>();

        for (Map.Entry<UUID, String> entry : allPlayers.entrySet()) {
            UUID playerUuid = entry.getKey();
            String playerName = entry.getValue();

            // Only the killer gets a kill; if killerUuid is null, equals returns false and nobody
            // gets one.
            int killsDelta = playerUuid.equals(killerUuid) ? 1 : 0;

            // Each delta stays 0 for a player missing from that ranking, e.g. a player who only
            // tanked adds no damage.
            double damageDelta = 0;
            int damageRank = damage.getRank(playerUuid, DamageResult.PlayerDamageEntry::playerUuid);
            for (DamageResult.PlayerDamageEntry de : damage.rankings()) {
                if (de.playerUuid().equals(playerUuid)) {
                    damageDelta = de.damage();
                    break;
                }
            }

            double damageTakenDelta = 0;
            int tankRank = tank.getRank(playerUuid, TankResult.PlayerTankEntry::playerUuid);
            for (TankResult.PlayerTankEntry te : tank.rankings()) {
                if (te.playerUuid().equals(playerUuid)) {
                    damageTakenDelta = te.damageTaken();
                    break;
                }
            }

            double supportScoreDelta = 0;
            int supportRank = support.getRank(playerUuid, SupportResult.PlayerSupportEntry::playerUuid);
            for (SupportResult.PlayerSupportEntry se : support.rankings()) {
                if (se.playerUuid().equals(playerUuid)) {
                    supportScoreDelta = se.supportScore();
                    break;
                }
            }

            // Participation is always 1. The top-1, top-2 and top-3 flags come from the damage
            // rank, so rank 2 gives 0, 1, 0. The last value is this fight's damage, used as the
            // best-damage candidate.
            StatsUpdate update = new StatsUpdate(
                    killsDelta, 1, damageDelta, damageTakenDelta, supportScoreDelta,
                    damageRank == 1 ? 1 : 0,
                    damageRank == 2 ? 1 : 0,
                    damageRank == 3 ? 1 : 0,
                    tankRank == 1 ? 1 : 0,
                    supportRank == 1 ? 1 : 0,
                    damageDelta
            );

            String uuidStr = playerUuid.toString();

            // Each update is stored both for the specific boss and for the global bucket
            for (PeriodType type : PeriodType.values()) {
                String key = periodKeys.get(type);
                batch.add(new StatsUpdateBatch(uuidStr, playerName, bossId, type.name(), key, update));
                batch.add(new StatsUpdateBatch(uuidStr, playerName, "__global__", type.name(), key, update));
            }
        }

        return batch;
    }

    /**
     * A period rollover is detected up to an hour late, and none is checked before the first hour
     * after start.
     */
    public void startArchivalScheduler() {
        // 72000 ticks = one hour
        archivalTask = Bukkit.getScheduler().runTaskTimerAsynchronously(plugin, this::checkAndArchive, 72000L, 72000L);
    }

    private void checkAndArchive() {
        LocalDate today = LocalDate.now(ZoneOffset.UTC);
        for (PeriodType type : PeriodType.ARCHIVABLE) {
            String currentKey = type.computeKey(today, seasonResolver);
            String lastKey = lastPeriodKeys.get(type);

            // lastKey is null only if no key was ever seeded for the type. Otherwise, a changed
            // key means the remembered period has ended.
            if (lastKey != null && !lastKey.equals(currentKey)) {
                try {
                    int archived = db.archivePeriod(type.name(), lastKey);
                    plugin.getLogger().info("Archived " + type + " period " + lastKey + " (" + archived + " rows)");
                } catch (Exception e) {
                    plugin.getLogger().warning("Failed to archive " + type + " period " + lastKey + ": " + e.getMessage());
                }
                // The key advances even when archiving failed, so a failed period is not attempted
                // again on later checks.
                lastPeriodKeys.put(type, currentKey);
            }
        }
    }

    /**
     * Cancels only the archival timer; batches already scheduled by recordBossDeath are not
     * tracked here.
     */
    public void shutdown() {
        if (archivalTask != null) {
            archivalTask.cancel();
            archivalTask = null;
        }
    }

    /**
     * Gives other components the same resolver, so their SEASONAL keys match the ones written
     * here.
     */
    public SeasonResolver getSeasonResolver() {
        return seasonResolver;
    }
}
