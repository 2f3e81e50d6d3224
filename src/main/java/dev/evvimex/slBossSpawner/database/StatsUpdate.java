package dev.evvimex.slBossSpawner.database;

/**
 * The delta to apply when upserting a player's aggregated stats.
 * All numeric fields except fightDamage are additive — the SQL uses {@code col + excluded.col}.
 */
public record StatsUpdate(
    int    killsDelta,
    int    participationsDelta,
    double damageDelta,
    double damageTakenDelta,
    double supportScoreDelta,
    int    top1Delta,
    int    top2Delta,
    int    top3Delta,
    int    top1TankDelta,
    int    top1SupportDelta,
    double fightDamage        // compared against highest_damage (MAX in upsert)
) {}
