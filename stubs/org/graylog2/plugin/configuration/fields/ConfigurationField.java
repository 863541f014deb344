package org.graylog2.plugin.configuration.fields;

/**
 * Stand-in for the host server's description of one setting offered to a user.
 */
public abstract class ConfigurationField {
    public enum Optional { OPTIONAL, NOT_OPTIONAL }

    private final String name;

    protected ConfigurationField(String name, String humanName, Object defaultValue, String description, Optional optional) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
