// Stand-in for the Paper/Bukkit server API: one mapping of a YAML configuration; a missing or mistyped key gives the default.
package org.bukkit.configuration;

import java.util.List;
import java.util.Map;

/**
 * Each path is one key; unlike Bukkit, a dotted path like a.b never reaches a nested section.
 */
public class ConfigurationSection {
    private final Map<?, ?> values;

    public ConfigurationSection(Map<?, ?> values) {
        this.values = values;
    }

    public ConfigurationSection getConfigurationSection(String path) {
        return values.get(path) instanceof Map<?, ?> section ? new ConfigurationSection(section) : null;
    }

    public boolean getBoolean(String path, boolean def) {
        return values.get(path) instanceof Boolean value ? value : def;
    }

    public int getInt(String path, int def) {
        return values.get(path) instanceof Number value ? value.intValue() : def;
    }

    public long getLong(String path, long def) {
        return values.get(path) instanceof Number value ? value.longValue() : def;
    }

    public List<String> getStringList(String path) {
        return values.get(path) instanceof List<?> list ? list.stream().map(String::valueOf).toList() : List.of();
    }
}
