/*
 * Strategy that turns a date into the SEASONAL period key.
 */
package dev.evvimex.slBossSpawner.statistics;

import java.time.LocalDate;

public interface SeasonResolver {
    String resolve(LocalDate date);
}
