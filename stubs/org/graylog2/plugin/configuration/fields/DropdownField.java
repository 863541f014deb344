package org.graylog2.plugin.configuration.fields;

import java.util.Map;

/**
 * Stand-in for the host server's setting chosen from a list of values.
 */
public class DropdownField extends ConfigurationField {
    private final Map<String, String> values;

    public DropdownField(String name, String humanName, String defaultValue, Map<String, String> values, String description, Optional optional) {
        super(name, humanName, defaultValue, description, optional);
        this.values = values;
    }

    public Map<String, String> getValues() {
        return values;
    }
}
