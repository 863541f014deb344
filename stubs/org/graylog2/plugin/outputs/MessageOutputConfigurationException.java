package org.graylog2.plugin.outputs;

/**
 * Stand-in for the host server's exception of an output whose settings do not let it start.
 */
public class MessageOutputConfigurationException extends Exception {
    public MessageOutputConfigurationException(String message) {
        super(message);
    }
}
