package dev.evvimex.slBossSpawner.config;

import dev.evvimex.slBossSpawner.SLBossSpawner;
import dev.evvimex.slBossSpawner.utils.ColorUtils;

import java.io.File;
import java.util.Map;

import net.kyori.adventure.text.Component;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * Messages from messages.yml in the data folder, saved there from the jar on first start.
 */
public class MessageManager {

    private final FileConfiguration messages;

    public MessageManager(SLBossSpawner plugin) {
        plugin.saveResource("messages.yml", false);
        this.messages = YamlConfiguration.loadConfiguration(new File(plugin.getDataFolder(), "messages.yml"));
    }

    public Component getMessage(String key) {
        return getMessage(key, Map.of());
    }

    /** Each {name} in the message is replaced by its value; a missing key shows the key itself. */
    public Component getMessage(String key, Map<String, String> placeholders) {
        String text = messages.getString(key, key);
        for (Map.Entry<String, String> e : placeholders.entrySet()) {
            text = text.replace("{" + e.getKey() + "}", String.valueOf(e.getValue()));
        }
        return ColorUtils.toComponent(text);
    }
}
