package org.graylog2.plugin.configuration.fields;

/**
 * Stand-in for the host server's description of one setting offered to a user.
 */
public abstract class ConfigurationField {
    public enum Optional { OPTIONAL, NOT_OPTIONAL }

    private final String name;
    private final String humanName;
    private final Object defaultValue;
    private final String description;
    private final Optional optional;

    protected ConfigurationField(String name, String humanName, Object defaultValue, String description, Optional optional) {
        this.name = name;
        this.humanName = humanName;
        this.defaultValue = defaultValue;
        this.description = description;
        this.optional = optional;
    }

    public String getName() {
        return name;
    }

    public String getHumanName() {
        return humanName;
    }

    public Object getDefaultValue() {
        return defaultValue;
    }

    public String getDescription() {
        return description;
    }

    public Optional isOptional() {
        return optional;
    }
}
