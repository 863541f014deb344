package org.graylog2.plugin.alarms.callbacks;

/**
 * Stand-in for the host server's exception of a failed alert callback.
 */
public class AlarmCallbackException extends Exception {
    public AlarmCallbackException(String message) {
        super(message);
    }

    public AlarmCallbackException(String message, Throwable cause) {
        super(message, cause);
    }
}
