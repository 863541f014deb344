package org.graylog2.notifications;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.inject.Singleton;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stand-in for the host server's notification service: it keeps and logs what it is given, and
 * publishes a notification type only while none of that type is kept.
 */
@Singleton
public class NotificationService {
    private static final Logger LOG = LoggerFactory.getLogger(NotificationService.class);
    private final List<Notification> published = new CopyOnWriteArrayList<>();

    public Notification buildNow() {
        return new Notification(DateTime.now(DateTimeZone.UTC));
    }

    public synchronized boolean publishIfFirst(Notification notification) {
        if (published.stream().anyMatch(n -> n.getType() == notification.getType())) {
            return false;
        }
        published.add(notification);
        LOG.warn("Notification: {}", notification);
        return true;
    }

    public List<Notification> all() {
        return published;
    }
}
