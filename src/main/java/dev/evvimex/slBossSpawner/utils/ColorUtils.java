package dev.evvimex.slBossSpawner.utils;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

public final class ColorUtils {

    private ColorUtils() {
    }

    /** Turns text with '&' colour and format codes, such as "&cBoss", into a Component. */
    public static Component toComponent(String text) {
        return LegacyComponentSerializer.legacyAmpersand().deserialize(text);
    }
}
