/*
 * One leaderboard entry: a player, the chosen metric's value, and a 1-based position.
 */
package dev.evvimex.slBossSpawner.database;

public record LeaderboardRow(String playerUuid, String playerName, double value, int rank) {}
