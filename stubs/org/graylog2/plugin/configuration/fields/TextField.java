package org.graylog2.plugin.configuration.fields;

/**
 * Stand-in for the host server's text setting.
 */
public class TextField extends ConfigurationField {
    public enum Attribute { IS_PASSWORD, TEXTAREA }

    public TextField(String name, String humanName, String defaultValue, String description, Optional optional, Attribute... attributes) {
        // The attributes are dropped here; the host keeps them.
        super(name, humanName, defaultValue, description, optional);
    }
}
