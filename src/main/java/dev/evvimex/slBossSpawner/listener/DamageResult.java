/*
 * Ranks damage dealt for one fight: RankedResult reverses the ascending damage comparator, so 10,
 * 60, 30 are listed as 60, 30, 10.
 */
package dev.evvimex.slBossSpawner.listener;

import java.util.Comparator;
import java.util.List;
import java.util.UUID;

/** Damage dealt to the boss, per player, highest first. */
public final class DamageResult extends RankedResult<DamageResult.PlayerDamageEntry> {

    public record PlayerDamageEntry(UUID playerUuid, String playerName, double damage) {}

    public DamageResult(List<PlayerDamageEntry> entries) {
        super(entries, Comparator.comparingDouble(PlayerDamageEntry::damage));
    }
}
