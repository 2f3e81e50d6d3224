/*
 * Handles the stats subcommand: it picks a target player from the second argument or from the
 * sender, reads that player's all-time statistics row off the main thread, then goes back to the
 * main thread to print one message per statistic. Database access happens only inside the async
 * task, and every message to the sender is scheduled back with runTask. A missing database, an
 * unknown player, a console sender without a name, an empty result or a failed query each end in
 * one explanatory message.
 */
package dev.evvimex.slBossSpawner.commands;

import dev.evvimex.slBossSpawner.SLBossSpawner;
import dev.evvimex.slBossSpawner.config.MessageManager;
import dev.evvimex.slBossSpawner.database.DatabaseManager;
import dev.evvimex.slBossSpawner.database.PlayerStatsRow;

import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class StatsCommandHandler {

    private final SLBossSpawner plugin;
    private final MessageManager messageManager;

    public StatsCommandHandler(SLBossSpawner plugin, MessageManager messageManager) {
        this.plugin = plugin;
        this.messageManager = messageManager;
    }

    public void handle(CommandSender sender, String[] args) {
        DatabaseManager db = plugin.getDatabaseManager();
        // A null database manager is treated as statistics being disabled, so the command stops
        // before any lookup.
        if (db == null) {
            sender.sendMessage(messageManager.getMessage("stats-disabled"));
            return;
        }

        // Determine target player
        String targetName;
        UUID targetUuid;
        if (args.length >= 2) {
            // Look up by name
            OfflinePlayer target = Bukkit.getOfflinePlayer(args[1]);
            // Bukkit returns an OfflinePlayer even for names that never joined, so a player who
            // has neither played before nor is online counts as not found.
            if (!target.hasPlayedBefore() && !target.isOnline()) {
                sender.sendMessage(messageManager.getMessage("stats-player-not-found",
                        Map.of("player_name", args[1])));
                return;
            }
            targetUuid = target.getUniqueId();
            // Falls back to the name as typed when no stored name is available.
            targetName = target.getName() != null ? target.getName() : args[1];
        } else {
            // Self - requires player
            if (!(sender instanceof Player player)) {
                sender.sendMessage(messageManager.getMessage("stats-console-requires-player"));
                return;
            }
            targetUuid = player.getUniqueId();
            targetName = player.getName();
        }

        // Query async
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            try {
                // Fixed keys select the ALL_TIME period, the key "all" and the "__global__" boss
                // id, the same boss default the top command uses.
                PlayerStatsRow row = db.getPlayerStats(
                        targetUuid.toString(), "ALL_TIME", "all", "__global__");

                // The reply is sent from the main server thread, not from the async worker.
                Bukkit.getScheduler().runTask(plugin, () -> {
                    if (row == null) {
                        sender.sendMessage(messageManager.getMessage("stats-no-data"));
                        return;
                    }
                    sendStatsDisplay(sender, targetName, row);
                });
            } catch (Exception e) {
                // Any query failure is logged and shown to the sender in the same way as having no
                // data.
                plugin.getLogger().warning("Failed to query player stats: " + e.getMessage());
                Bukkit.getScheduler().runTask(plugin, () ->
                        sender.sendMessage(messageManager.getMessage("stats-no-data")));
            }
        });
    }

    private void sendStatsDisplay(CommandSender sender, String playerName, PlayerStatsRow row) {
        sender.sendMessage(messageManager.getMessage("stats-header", Map.of("player_name", playerName)));
        sender.sendMessage(messageManager.getMessage("stats-damage", Map.of("value", formatDouble(row.totalDamage()))));
        sender.sendMessage(messageManager.getMessage("stats-kills", Map.of("value", String.valueOf(row.kills()))));
        sender.sendMessage(messageManager.getMessage("stats-participations", Map.of("value", String.valueOf(row.participations()))));
        sender.sendMessage(messageManager.getMessage("stats-tank", Map.of("value", formatDouble(row.totalDamageTaken()))));
        sender.sendMessage(messageManager.getMessage("stats-support", Map.of("value", formatDouble(row.totalSupportScore()))));
        sender.sendMessage(messageManager.getMessage("stats-top1", Map.of("value", String.valueOf(row.top1Count()))));
        sender.sendMessage(messageManager.getMessage("stats-top2", Map.of("value", String.valueOf(row.top2Count()))));
        sender.sendMessage(messageManager.getMessage("stats-top3", Map.of("value", String.valueOf(row.top3Count()))));
        sender.sendMessage(messageManager.getMessage("stats-top1tank", Map.of("value", String.valueOf(row.top1TankCount()))));
        sender.sendMessage(messageManager.getMessage("stats-top1support", Map.of("value", String.valueOf(row.top1SupportCount()))));
        sender.sendMessage(messageManager.getMessage("stats-bestdamage", Map.of("value", formatDouble(row.highestDamage()))));
        sender.sendMessage(messageManager.getMessage("stats-footer"));
    }

    private String formatDouble(double value) {
        // Whole values print without a decimal point: 1500.0 becomes "1500", while 1234.56 becomes
        // "1234.6", rounded to one place with the default locale's separator.
        if (value == (long) value) {
            return String.valueOf((long) value);
        }
        return String.format("%.1f", value);
    }
}
