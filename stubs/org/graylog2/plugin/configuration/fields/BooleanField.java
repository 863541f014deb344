package org.graylog2.plugin.configuration.fields;

/**
 * Stand-in for the host server's yes/no setting.
 */
public class BooleanField extends ConfigurationField {
    public BooleanField(String name, String humanName, boolean defaultValue, String description) {
        super(name, humanName, defaultValue, description, Optional.OPTIONAL);
    }
}
