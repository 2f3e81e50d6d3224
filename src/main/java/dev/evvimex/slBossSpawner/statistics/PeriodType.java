/*
 * Lists the time buckets statistics are kept under and turns a date into each bucket's key string.
 * ARCHIVABLE holds every bucket except ALL_TIME, whose single key "all" never rolls over.
 */
package dev.evvimex.slBossSpawner.statistics;

import java.time.LocalDate;
import java.time.YearMonth;
import java.time.temporal.WeekFields;

public enum PeriodType {
    DAILY,
    WEEKLY,
    MONTHLY,
    QUARTERLY,
    SEASONAL,
    YEARLY,
    ALL_TIME;

    public static final PeriodType[] ARCHIVABLE = {DAILY, WEEKLY, MONTHLY, QUARTERLY, SEASONAL, YEARLY};

    public String computeKey(LocalDate date, SeasonResolver resolver) {
        return switch (this) {
            case DAILY -> date.toString();
            case WEEKLY -> {
                // The week number and the week-based year must come from the same ISO fields,
                // because early January days can belong to the previous year's last week. The week
                // is zero-padded, giving "W05".
                int week = date.get(WeekFields.ISO.weekOfWeekBasedYear());
                int year = date.get(WeekFields.ISO.weekBasedYear());
                yield year + "-W" + String.format("%02d", week);
            }
            case MONTHLY -> YearMonth.from(date).toString();
            case QUARTERLY -> {
                // Months 1–3 give Q1 and months 10–12 give Q4.
                int q = (date.getMonthValue() - 1) / 3 + 1;
                yield date.getYear() + "-Q" + q;
            }
            case SEASONAL -> resolver.resolve(date);
            case YEARLY -> String.valueOf(date.getYear());
            case ALL_TIME -> "all";
        };
    }
}
