// Stand-in for the Paper API's static facade; it hands every call on to the running StandInServer.
package org.bukkit;

import java.util.Collection;
import java.util.UUID;

import net.kyori.adventure.text.Component;

import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;

import standin.StandInServer;

public final class Bukkit {
    private Bukkit() {
    }

    /**
     * Unlike Paper's Bukkit, which keeps the Server given to setServer, this stub asks
     * StandInServer.current() on every call.
     */
    private static StandInServer server() {
        return StandInServer.current();
    }

    public static BukkitScheduler getScheduler() {
        return server().getScheduler();
    }

    public static PluginManager getPluginManager() {
        return server().getPluginManager();
    }

    public static Collection<Player> getOnlinePlayers() {
        return server().getOnlinePlayers();
    }

    public static Player getPlayer(UUID uuid) {
        return server().getPlayer(uuid);
    }

    public static OfflinePlayer getOfflinePlayer(String name) {
        return server().getOfflinePlayer(name);
    }

    public static World getWorld(String name) {
        return server().getWorld(name);
    }

    public static int broadcast(Component message) {
        return server().broadcast(message);
    }
}
