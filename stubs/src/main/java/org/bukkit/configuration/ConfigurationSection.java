// Stand-in for the Paper API's ConfigurationSection: a map read by dotted paths.
package org.bukkit.configuration;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ConfigurationSection {
    protected final Map<String, Object> values = new LinkedHashMap<>();

    public ConfigurationSection(Map<?, ?> values) {
        if (values != null) {
            values.forEach((k, v) -> this.values.put(String.valueOf(k), v));
        }
    }

    public Object get(String path) {
        int dot = path.indexOf('.');
        if (dot < 0) return values.get(path);
        ConfigurationSection section = getConfigurationSection(path.substring(0, dot));
        return section == null ? null : section.get(path.substring(dot + 1));
    }

    public Set<String> getKeys(boolean deep) {
        // deep is ignored and only top-level keys come back, unlike Bukkit, where true also lists
        // nested paths.
        return new LinkedHashSet<>(values.keySet());
    }

    public ConfigurationSection getConfigurationSection(String path) {
        // Unlike Bukkit, each call wraps a copy of the map in a new section instead of returning a
        // shared one.
        return get(path) instanceof Map<?, ?> map ? new ConfigurationSection(map) : null;
    }

    public String getString(String path, String def) {
        Object value = get(path);
        return value == null || value instanceof Map || value instanceof List ? def : String.valueOf(value);
    }

    public String getString(String path) {
        return getString(path, null);
    }

    public int getInt(String path, int def) {
        return get(path) instanceof Number n ? n.intValue() : def;
    }

    public double getDouble(String path, double def) {
        return get(path) instanceof Number n ? n.doubleValue() : def;
    }

    public boolean getBoolean(String path, boolean def) {
        return get(path) instanceof Boolean b ? b : def;
    }

    public List<Integer> getIntegerList(String path) {
        List<Integer> list = new ArrayList<>();
        if (get(path) instanceof List<?> raw) {
            for (Object o : raw) {
                if (o instanceof Number n) list.add(n.intValue());
            }
        }
        return list;
    }

    public List<Map<?, ?>> getMapList(String path) {
        List<Map<?, ?>> list = new ArrayList<>();
        if (get(path) instanceof List<?> raw) {
            for (Object o : raw) {
                if (o instanceof Map<?, ?> m) list.add(m);
            }
        }
        return list;
    }
}
