/*
 * Builds server-wide spawn announcements from messages.yml, filling the boss display name and, for
 * warnings, the minutes left. broadcastSpawnWarning sends the text at once through
 * Bukkit.broadcast. createSpawnBossBar only returns a full red progress bar titled from
 * spawn-bossbar, leaving showing and updating it to the caller.
 */
package dev.evvimex.slBossSpawner.broadcast;

import dev.evvimex.slBossSpawner.SLBossSpawner;
import dev.evvimex.slBossSpawner.boss.BossConfig;

import java.util.Map;

import net.kyori.adventure.bossbar.BossBar;

import org.bukkit.Bukkit;

/**
 * Spawn announcements to the whole server.
 */
public class BroadcastManager {

    private final SLBossSpawner plugin;

    public BroadcastManager(SLBossSpawner plugin) {
        this.plugin = plugin;
    }

    public void broadcastSpawnWarning(BossConfig config, int minutes) {
        Bukkit.broadcast(plugin.getMessageManager().getMessage("spawn-warning",
                Map.of("boss_name", config.getDisplayName(), "minutes", String.valueOf(minutes))));
    }

    public BossBar createSpawnBossBar(BossConfig config) {
        return BossBar.bossBar(plugin.getMessageManager().getMessage("spawn-bossbar",
                Map.of("boss_name", config.getDisplayName())), 1.0f, BossBar.Color.RED, BossBar.Overlay.PROGRESS);
    }
}
