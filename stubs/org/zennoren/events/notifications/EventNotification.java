package org.zennoren.events.notifications;

/**
 * Stand-in for the host server's notification that runs for an event.
 */
public interface EventNotification {
    interface Factory<TYPE extends EventNotification> {
        TYPE create();
    }

    void execute(EventNotificationContext ctx) throws EventNotificationException;
}
