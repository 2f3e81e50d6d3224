/*
 * Schedules the countdown warnings before a boss spawn: one warning broadcast per configured
 * interval, given in minutes before spawn, and, when enabled, a boss bar that drains over the
 * final minute. Every pending delayed task goes into a list that stop() cancels, and the running
 * flag lets boss-bar work that has already started end itself. start() calls stop() first, so
 * starting again replaces the previous countdown instead of adding a second one.
 */
package dev.evvimex.slBossSpawner.broadcast;

import dev.evvimex.slBossSpawner.SLBossSpawner;
import dev.evvimex.slBossSpawner.boss.BossConfig;

import java.util.ArrayList;
import java.util.List;

import net.kyori.adventure.bossbar.BossBar;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitTask;

public class SpawnWarningTask {

    private final SLBossSpawner plugin;
    private final BroadcastManager broadcastManager;
    private final BossConfig config;
    /**
     * Delayed tasks from the current start() call, including the boss-bar starter; the repeating
     * bar timer is kept separately in bossBarTask.
     */
    private final List<BukkitTask> scheduledTasks = new ArrayList<>();
    private BukkitTask bossBarTask;
    private BossBar bossBar;
    private boolean running = false;

    public SpawnWarningTask(SLBossSpawner plugin, BroadcastManager broadcastManager, BossConfig config) {
        this.plugin = plugin;
        this.broadcastManager = broadcastManager;
        this.config = config;
    }

    public void start(long totalSeconds) {
        stop();
        running = true;

        List<Integer> intervals = config.getSpawnWarningIntervals();
        for (int minutes : intervals) {
            long triggerAtSeconds = minutes * 60L;
            // Ticks until the warning, at 20 ticks per second: totalSeconds 600 with a 5-minute
            // interval gives (600 - 300) * 20 = 6000 ticks.
            long delayTicks = (totalSeconds - triggerAtSeconds) * 20L;
            if (delayTicks < 0) {
                // Already past this warning time, fire immediately
                broadcastManager.broadcastSpawnWarning(config, minutes);
                continue;
            }
            BukkitTask task = Bukkit.getScheduler().runTaskLater(plugin, () ->
                broadcastManager.broadcastSpawnWarning(config, minutes), delayTicks);
            scheduledTasks.add(task);
        }

        // Start BossBar countdown if enabled
        if (config.isSpawnWarningBossbar() && totalSeconds > 0) {
            // The bar appears 60 seconds before spawn, or at once when less than a minute remains;
            // for example, totalSeconds 45 gives a delay of 0 and a 45-second bar.
            long bossBarStartDelay = Math.max(0, totalSeconds - 60) * 20L;
            BukkitTask bossBarStartTask = Bukkit.getScheduler().runTaskLater(plugin, () -> {
                // Skips showing the bar if the countdown has been stopped by the time this runs.
                if (!running) return;
                bossBar = broadcastManager.createSpawnBossBar(config);
                bossBar.progress(1.0f);
                for (Player p : Bukkit.getOnlinePlayers()) {
                    p.showBossBar(bossBar);
                }

                long displaySeconds = Math.min(totalSeconds, 60);
                bossBarTask = Bukkit.getScheduler().runTaskTimer(plugin, new Runnable() {
                    long remaining = displaySeconds;

                    @Override
                    public void run() {
                        // Decremented before the progress update, so the first tick after one
                        // second shows (displaySeconds - 1) / displaySeconds, and the bar is
                        // hidden once remaining reaches zero.
                        remaining--;
                        if (remaining <= 0 || !running) {
                            if (bossBar != null) {
                                bossBar.progress(0.0f);
                                for (Player p : Bukkit.getOnlinePlayers()) {
                                    p.hideBossBar(bossBar);
                                }
                                bossBar = null;
                            }
                            if (bossBarTask != null) {
                                bossBarTask.cancel();
                                bossBarTask = null;
                            }
                            return;
                        }
                        if (bossBar != null) {
                            bossBar.progress(Math.max(0, (float) remaining / displaySeconds));
                        }
                    }
                }, 20L, 20L);
            }, bossBarStartDelay);
            scheduledTasks.add(bossBarStartTask);
        }
    }

    /**
     * Calling this again does nothing more, because the list is cleared and the fields are nulled,
     * so nothing is left to cancel or hide.
     */
    public void stop() {
        running = false;
        for (BukkitTask task : scheduledTasks) {
            if (task != null && !task.isCancelled()) {
                task.cancel();
            }
        }
        scheduledTasks.clear();
        if (bossBarTask != null) {
            bossBarTask.cancel();
            bossBarTask = null;
        }
        if (bossBar != null) {
            for (Player p : Bukkit.getOnlinePlayers()) {
                p.hideBossBar(bossBar);
            }
            bossBar = null;
        }
    }

    public boolean isRunning() {
        return running;
    }
}
