package org.zennoren.events.notifications;

import org.zennoren.events.event.EventDto;

/**
 * Stand-in for the host server's context a notification runs in: the notification's config and
 * the event it runs for.
 */
public class EventNotificationContext {
    private final EventNotificationConfig notificationConfig;
    private final EventDto event;

    public EventNotificationContext(EventNotificationConfig notificationConfig, EventDto event) {
        this.notificationConfig = notificationConfig;
        this.event = event;
    }

    public EventNotificationConfig notificationConfig() {
        return notificationConfig;
    }

    public EventDto event() {
        return event;
    }
}
