package org.graylog2.plugin.alarms;

import java.util.List;
import java.util.Map;

import org.graylog2.plugin.MessageSummary;
import org.joda.time.DateTime;

/**
 * Stand-in for the host server's alert condition and the result of checking it.
 */
public interface AlertCondition {
    String getId();

    String getDescription();

    String getTitle();

    String getType();

    int getGrace();

    Map<String, Object> getParameters();

    boolean shouldRepeatNotifications();

    int getBacklog();

    interface CheckResult {
        AlertCondition getTriggeredCondition();

        String getResultDescription();

        DateTime getTriggeredAt();

        List<MessageSummary> getMatchingMessages();
    }
}
