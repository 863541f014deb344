package org.graylog2.plugin.configuration;

/**
 * Stand-in for the host server's exception for a component configuration it cannot use.
 */
public class ConfigurationException extends Exception {
    public ConfigurationException(String message) {
        super(message);
    }
}
