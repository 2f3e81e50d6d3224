// Stand-in for the Paper API's YamlConfiguration; SnakeYAML does the parsing.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.logging.Logger;

import org.yaml.snakeyaml.Yaml;

public class YamlConfiguration extends FileConfiguration {
    public YamlConfiguration(Map<?, ?> values) {
        super(values);
    }

    /** A missing or unreadable file gives an empty configuration, as on Paper. */
    public static YamlConfiguration loadConfiguration(File file) {
        if (!file.isFile()) return new YamlConfiguration(null);
        try (Reader reader = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) {
            Object root = new Yaml().load(reader);
            return new YamlConfiguration(root instanceof Map<?, ?> map ? map : null);
        } catch (IOException | RuntimeException e) {
            Logger.getLogger("Server").severe("Cannot load " + file + ": " + e.getMessage());
            return new YamlConfiguration(null);
        }
    }
}
