// Stand-in for the Paper API's CommandSender, an Adventure Audience.
package org.bukkit.command;

import net.kyori.adventure.audience.Audience;

public interface CommandSender extends Audience {
    String getName();
}
