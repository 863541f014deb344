package org.zennoren.events.notifications;

/**
 * Stand-in for the host server's exception of a failed notification.
 */
public class EventNotificationException extends Exception {
    public EventNotificationException(String message) {
        super(message);
    }

    public EventNotificationException(String message, Throwable cause) {
        super(message, cause);
    }
}
