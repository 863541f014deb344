package org.graylog2.plugin.inputs;

/**
 * Stand-in for the host server's exception of a component that cannot start.
 */
public class MisfireException extends Exception {
    public MisfireException(String message) {
        super(message);
    }

    public MisfireException(String message, Throwable cause) {
        super(message, cause);
    }
}
