package org.graylog2.plugin.configuration.fields;

/**
 * Stand-in for the host server's number setting.
 */
public class NumberField extends ConfigurationField {
    public enum Attribute { ONLY_POSITIVE, IS_PORT_NUMBER }

    public NumberField(String name, String humanName, int defaultValue, String description, Optional optional, Attribute... attributes) {
        // The attributes are dropped here; the host keeps them.
        super(name, humanName, defaultValue, description, optional);
    }
}
