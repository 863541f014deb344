package org.zennoren.events.notifications;

/**
 * Stand-in for the host server's context a notification runs in.
 */
public class EventNotificationContext {
    private final EventNotificationConfig notificationConfig;

    public EventNotificationContext(EventNotificationConfig notificationConfig) {
        this.notificationConfig = notificationConfig;
    }

    public EventNotificationConfig notificationConfig() {
        return notificationConfig;
    }
}
