// Stand-in for the Paper API's OfflinePlayer.
package org.bukkit;

import java.util.UUID;

public interface OfflinePlayer {
    UUID getUniqueId();

    String getName();

    boolean hasPlayedBefore();

    boolean isOnline();
}
