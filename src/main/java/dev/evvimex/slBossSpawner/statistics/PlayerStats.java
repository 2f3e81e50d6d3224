/*
 * Immutable holder of one player's name, UUID, accumulated boss counters, damage totals and best
 * single-fight damage.
 */
package dev.evvimex.slBossSpawner.statistics;

public record PlayerStats(
        String playerUuid,
        String playerName,
        int kills,
        int participations,
        double totalDamage,
        double totalDamageTaken,
        double totalSupportScore,
        int top1Count,
        int top2Count,
        int top3Count,
        int top1TankCount,
        int top1SupportCount,
        double highestDamage
) {}
