package dev.evvimex.slBossSpawner.listener;

import java.util.Comparator;
import java.util.List;
import java.util.UUID;

/** Support score from splash potions on other fighters, per player, highest first. */
public final class SupportResult extends RankedResult<SupportResult.PlayerSupportEntry> {

    public record PlayerSupportEntry(UUID playerUuid, String playerName, double supportScore) {}

    public SupportResult(List<PlayerSupportEntry> entries) {
        super(entries, Comparator.comparingDouble(PlayerSupportEntry::supportScore));
    }
}
