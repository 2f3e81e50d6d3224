/*
 * Handles the top subcommand, which shows a leaderboard of up to ten players for one metric,
 * period and boss. The metric is mapped to a database column through LeaderboardCache, the period
 * alias to a PeriodType, and the period type with today's UTC date to a period key. The query then
 * runs off the main thread, and the result is printed back on it. Tab completion is also supplied
 * for each of the three arguments.
 */
package dev.evvimex.slBossSpawner.commands;

import dev.evvimex.slBossSpawner.SLBossSpawner;
import dev.evvimex.slBossSpawner.config.MessageManager;
import dev.evvimex.slBossSpawner.database.DatabaseManager;
import dev.evvimex.slBossSpawner.database.LeaderboardRow;
import dev.evvimex.slBossSpawner.statistics.CalendarQuarterSeasonResolver;
import dev.evvimex.slBossSpawner.statistics.LeaderboardCache;
import dev.evvimex.slBossSpawner.statistics.PeriodType;
import dev.evvimex.slBossSpawner.statistics.SeasonResolver;

import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;

public class TopCommandHandler {

    private final SLBossSpawner plugin;
    private final MessageManager messageManager;

    /**
     * Maps the accepted period words to period types; insertion order is kept, so tab completion
     * lists them in this order.
     */
    private static final Map<String, PeriodType> PERIOD_ALIASES = new LinkedHashMap<>();

    static {
        PERIOD_ALIASES.put("alltime", PeriodType.ALL_TIME);
        PERIOD_ALIASES.put("daily", PeriodType.DAILY);
        PERIOD_ALIASES.put("weekly", PeriodType.WEEKLY);
        PERIOD_ALIASES.put("monthly", PeriodType.MONTHLY);
        PERIOD_ALIASES.put("quarterly", PeriodType.QUARTERLY);
        PERIOD_ALIASES.put("seasonal", PeriodType.SEASONAL);
        PERIOD_ALIASES.put("yearly", PeriodType.YEARLY);
    }

    public TopCommandHandler(SLBossSpawner plugin, MessageManager messageManager) {
        this.plugin = plugin;
        this.messageManager = messageManager;
    }

    public void handle(CommandSender sender, String[] args) {
        DatabaseManager db = plugin.getDatabaseManager();
        if (db == null) {
            sender.sendMessage(messageManager.getMessage("stats-disabled"));
            return;
        }

        // Parse arguments: top <metric> [period] [bossId]
        // args[0] is the subcommand, so metric is args[1]
        if (args.length < 2) {
            sender.sendMessage(messageManager.getMessage("top-usage"));
            return;
        }

        String metricArg = args[1].toLowerCase();
        // A null column means the metric is not one the cache recognises, so it is rejected before
        // any query.
        String dbColumn = LeaderboardCache.metricToColumn(metricArg);
        if (dbColumn == null) {
            sender.sendMessage(messageManager.getMessage("top-invalid-metric",
                    Map.of("metric", args[1])));
            return;
        }

        // Default period: alltime
        PeriodType periodType = PeriodType.ALL_TIME;
        String periodAlias = "alltime";
        // The period is optional and defaults to all-time; an unknown alias stops the command with
        // a message quoting the text as typed.
        if (args.length >= 3) {
            periodAlias = args[2].toLowerCase();
            PeriodType resolved = PERIOD_ALIASES.get(periodAlias);
            if (resolved == null) {
                sender.sendMessage(messageManager.getMessage("top-invalid-period",
                        Map.of("period", args[2])));
                return;
            }
            periodType = resolved;
        }

        // Default bossId: __global__
        String bossId = args.length >= 4 ? args[3] : "__global__";

        // Compute period key
        LocalDate today = LocalDate.now(ZoneOffset.UTC);
        // Without a statistics manager, seasons fall back to calendar quarters.
        SeasonResolver resolver = plugin.getStatisticsManager() != null
                ? plugin.getStatisticsManager().getSeasonResolver()
                : new CalendarQuarterSeasonResolver();
        // The key comes from today's UTC date, so period boundaries follow UTC and not server
        // local time.
        String periodKey = periodType.computeKey(today, resolver);

        // Query async
        final String displayPeriod = periodAlias;
        // Final copies let the async lambda capture values that were reassigned during parsing.
        final PeriodType finalPeriodType = periodType;

        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            try {
                // Asks for ten rows, using the period's enum name, the key, the boss id and the
                // chosen column.
                List<LeaderboardRow> rows = db.getTopPlayers(
                        finalPeriodType.name(), periodKey, bossId, dbColumn, 10);

                Bukkit.getScheduler().runTask(plugin, () -> {
                    // A null or empty result and a thrown exception both end in the same no-data
                    // message.
                    if (rows == null || rows.isEmpty()) {
                        sender.sendMessage(messageManager.getMessage("top-no-data"));
                        return;
                    }
                    sendTopDisplay(sender, metricArg, displayPeriod, rows);
                });
            } catch (Exception e) {
                plugin.getLogger().warning("Failed to query leaderboard: " + e.getMessage());
                Bukkit.getScheduler().runTask(plugin, () ->
                        sender.sendMessage(messageManager.getMessage("top-no-data")));
            }
        });
    }

    /**
     * The header repeats the metric and period as the lowercased input; each row fills in rank,
     * player name and the formatted value.
     */
    private void sendTopDisplay(CommandSender sender, String metric, String period, List<LeaderboardRow> rows) {
        sender.sendMessage(messageManager.getMessage("top-header",
                Map.of("metric", metric, "period", period)));

        for (LeaderboardRow row : rows) {
            Map<String, String> placeholders = new HashMap<>();
            placeholders.put("rank", String.valueOf(row.rank()));
            placeholders.put("player_name", row.playerName());
            placeholders.put("value", formatDouble(row.value()));
            sender.sendMessage(messageManager.getMessage("top-entry", placeholders));
        }

        sender.sendMessage(messageManager.getMessage("top-footer"));
    }

    public List<String> tabComplete(String[] args) {
        // args.length counts the subcommand too, so length 2 completes the metric, 3 the period
        // and 4 the boss id, each by prefix of the lowercased input.
        if (args.length == 2) {
            String input = args[1].toLowerCase();
            return Arrays.stream(LeaderboardCache.METRICS)
                    .filter(m -> m.startsWith(input))
                    .collect(Collectors.toList());
        }
        if (args.length == 3) {
            String input = args[2].toLowerCase();
            return PERIOD_ALIASES.keySet().stream()
                    .filter(p -> p.startsWith(input))
                    .collect(Collectors.toList());
        }
        if (args.length == 4) {
            String input = args[3].toLowerCase();
            // Boss ids come from the scheduler's current instances; they are compared in lower
            // case but suggested in their stored case.
            return plugin.getBossScheduler().getAllBossInstances().keySet().stream()
                    .filter(id -> id.toLowerCase().startsWith(input)).collect(Collectors.toList());
        }
        return Collections.emptyList();
    }

    private String formatDouble(double value) {
        // Whole numbers drop the decimal, and other values show one decimal place, as in the stats
        // command.
        if (value == (long) value) {
            return String.valueOf((long) value);
        }
        return String.format("%.1f", value);
    }
}
