package org.zennoren.events.notifications;

import com.google.common.collect.ImmutableList;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.inject.Singleton;

import org.graylog2.plugin.MessageSummary;
import org.joda.time.DateTime;
import org.zennoren.events.event.EventDto;

/**
 * Stand-in for the host server's event notification service. It keeps the messages it is given,
 * as the host's search would find them, and gives as an event's backlog the kept messages whose
 * timestamp lies in the event's time range, in the order they were given.
 */
@Singleton
public class EventNotificationService {
    private final List<MessageSummary> messages = new CopyOnWriteArrayList<>();

    public void add(MessageSummary message) {
        messages.add(message);
    }

    public ImmutableList<MessageSummary> getBacklogForEvent(EventNotificationContext ctx) {
        final EventDto event = ctx.event();
        return messages.stream()
                .filter(summary -> {
                    final DateTime timestamp = summary.getRawMessage().getTimestamp();
                    return !timestamp.isBefore(event.timerangeStart()) && !timestamp.isAfter(event.timerangeEnd());
                })
                .collect(ImmutableList.toImmutableList());
    }
}
