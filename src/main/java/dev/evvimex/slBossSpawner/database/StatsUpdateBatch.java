package dev.evvimex.slBossSpawner.database;

/** One row in a batch upsert operation. */
public record StatsUpdateBatch(
    String      playerUuid,
    String      playerName,
    String      bossId,
    String      periodType,
    String      periodKey,
    StatsUpdate update
) {}
