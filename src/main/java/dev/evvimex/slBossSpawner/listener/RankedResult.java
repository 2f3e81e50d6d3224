package dev.evvimex.slBossSpawner.listener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;
import java.util.function.Function;

/**
 * Per-player entries of one boss fight, ordered highest first. Shared by DamageResult, TankResult
 * and SupportResult.
 */
public abstract class RankedResult<E> {

    private final List<E> rankings;

    protected RankedResult(List<E> entries, Comparator<E> ascending) {
        List<E> sorted = new ArrayList<>(entries);
        sorted.sort(ascending.reversed());
        this.rankings = Collections.unmodifiableList(sorted);
    }

    public List<E> rankings() {
        return rankings;
    }

    /** The 1-based place of the player, or 0 when the player has no entry. */
    public int getRank(UUID playerUuid, Function<E, UUID> uuidOf) {
        for (int i = 0; i < rankings.size(); i++) {
            if (uuidOf.apply(rankings.get(i)).equals(playerUuid)) {
                return i + 1;
            }
        }
        return 0;
    }
}
