/*
 * Turns a date into a season label by calendar quarter: any May date in year Y gives "Y-S2".
 */
package dev.evvimex.slBossSpawner.statistics;

import java.time.LocalDate;

public class CalendarQuarterSeasonResolver implements SeasonResolver {

    @Override
    public String resolve(LocalDate date) {
        int season = (date.getMonthValue() - 1) / 3 + 1;
        return date.getYear() + "-S" + season;
    }
}
