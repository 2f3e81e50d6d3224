/*
 * Ranks damage taken for one fight: RankedResult reverses the ascending comparator, so the player
 * who took the most damage is placed first.
 */
package dev.evvimex.slBossSpawner.listener;

import java.util.Comparator;
import java.util.List;
import java.util.UUID;

/** Damage taken from the boss, per player, highest first. */
public final class TankResult extends RankedResult<TankResult.PlayerTankEntry> {

    public record PlayerTankEntry(UUID playerUuid, String playerName, double damageTaken) {}

    public TankResult(List<PlayerTankEntry> entries) {
        super(entries, Comparator.comparingDouble(PlayerTankEntry::damageTaken));
    }
}
