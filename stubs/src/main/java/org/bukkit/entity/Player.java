// Stand-in for the Paper API's Player: what reaches it is printed as "[name] text".
package org.bukkit.entity;

import java.util.UUID;

import net.kyori.adventure.bossbar.BossBar;
import net.kyori.adventure.text.Component;

import org.bukkit.OfflinePlayer;
import org.bukkit.command.CommandSender;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.projectiles.ProjectileSource;

import standin.StandInServer;

public class Player extends LivingEntity implements CommandSender, OfflinePlayer, ProjectileSource {
    private final PlayerInventory inventory = new PlayerInventory();
    private boolean online;

    public Player(UUID uniqueId, String name) {
        super(uniqueId, name, 20);
    }

    @Override
    public boolean hasPlayedBefore() {
        // Always true here; Paper gives false until the player has joined once before.
        return true;
    }

    @Override
    public boolean isOnline() {
        return online;
    }

    public void setOnline(boolean online) {
        this.online = online;
    }

    public PlayerInventory getInventory() {
        return inventory;
    }

    @Override
    public void sendMessage(Component message) {
        StandInServer.current().print("[" + getName() + "] " + StandInServer.plain(message));
    }

    @Override
    public void showBossBar(BossBar bar) {
        StandInServer.current().print("[" + getName() + "] boss bar shown: " + StandInServer.plain(bar.name()));
    }

    @Override
    public void hideBossBar(BossBar bar) {
        StandInServer.current().print("[" + getName() + "] boss bar hidden: " + StandInServer.plain(bar.name()));
    }
}
