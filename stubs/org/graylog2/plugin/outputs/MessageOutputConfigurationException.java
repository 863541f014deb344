package org.graylog2.plugin.outputs;

/**
 * Stand-in for the host server's exception of an output that cannot be created with its settings.
 */
public class MessageOutputConfigurationException extends Exception {
    public MessageOutputConfigurationException(String message) {
        super(message);
    }
}
