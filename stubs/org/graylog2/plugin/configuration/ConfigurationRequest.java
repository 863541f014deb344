package org.graylog2.plugin.configuration;

import java.util.LinkedHashMap;
import java.util.Map;

import org.graylog2.plugin.configuration.fields.ConfigurationField;

/**
 * Stand-in for the host server's description of the settings a component asks its user for.
 */
public class ConfigurationRequest {
    private final Map<String, ConfigurationField> fields = new LinkedHashMap<>();

    public void addField(ConfigurationField field) {
        fields.put(field.getName(), field);
    }

    public void addFields(Iterable<ConfigurationField> fields) {
        fields.forEach(this::addField);
    }

    public void putAll(Map<String, ConfigurationField> fields) {
        this.fields.putAll(fields);
    }

    public Map<String, ConfigurationField> getFields() {
        return fields;
    }
}
