package org.graylog2.plugin.configuration;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the host server's configuration of a plug-in component: a map of settings.
 */
public class Configuration {
    private final Map<String, Object> source;

    public Configuration(Map<String, Object> source) {
        this.source = source == null ? new HashMap<>() : new HashMap<>(source);
    }

    public Map<String, Object> getSource() {
        return source;
    }

    public String getString(String key) {
        return getString(key, null);
    }

    public String getString(String key, String defaultValue) {
        final Object value = source.get(key);
        return value == null ? defaultValue : value.toString();
    }

    public int getInt(String key) {
        return getInt(key, 0);
    }

    public int getInt(String key, int defaultValue) {
        final Object value = source.get(key);
        // Unlike the host, which gives the default for a non-number value, this stub parses text
        // and throws for non-numbers.
        return value instanceof Number ? ((Number) value).intValue()
                : value == null ? defaultValue : Integer.parseInt(value.toString());
    }

    public boolean getBoolean(String key) {
        return getBoolean(key, false);
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        final Object value = source.get(key);
        return value == null ? defaultValue : Boolean.parseBoolean(value.toString());
    }
}
