/*
 * The full statistics of one player against one boss for one period, as read from the stats table:
 * counters as ints, damage and score totals as doubles.
 */
package dev.evvimex.slBossSpawner.database;

public record PlayerStatsRow(String playerUuid, String playerName, String bossId,
                             String periodType, String periodKey, int kills,
                             int participations, double totalDamage, double totalDamageTaken,
                             double totalSupportScore, int top1Count, int top2Count,
                             int top3Count, int top1TankCount, int top1SupportCount,
                             double highestDamage) {}
