/*
 * Logs an output failure at error level and raises an urgent generic system notification for it,
 * tagged with this node's ID. The description joins the output's title, the output's ID and the
 * caller's reason. The same text goes to both the log and the notification detail.
 */
package org.zennoren.enterprise.integrations.outputs.journaled.common.util;

import java.util.Locale;

import javax.inject.Inject;

import org.graylog2.notifications.Notification;
import org.graylog2.notifications.NotificationService;
import org.graylog2.plugin.streams.Output;
import org.graylog2.plugin.system.NodeId;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reports an output that cannot do its work, such as a sender that cannot connect, to the
 * administrators as an urgent system notification.
 */
public class OutputFailureHandler {
    private static final Logger LOG = LoggerFactory.getLogger(OutputFailureHandler.class);
    static final String NOTIFICATION_TITLE = "Output failed";

    private final NotificationService notificationService;
    private final NodeId nodeId;

    @Inject
    public OutputFailureHandler(NotificationService notificationService, NodeId nodeId) {
        this.notificationService = notificationService;
        this.nodeId = nodeId;
    }

    public void failOutput(Output output, String reason) {
        // Example: an output titled Archive with ID 42 and reason "connection refused" gives
        // "Output [Archive/42] failed: connection refused". Locale.US keeps the formatting
        // independent of the server locale.
        final String description = String.format(Locale.US, "Output [%s/%s] failed: %s",
                                                 output.getTitle(), output.getId(), reason);
        LOG.error(description);
        // Every call logs the error. The notification, however, goes through publishIfFirst, so a
        // repeated failure can be logged without raising a new notification while an earlier one
        // is still present.
        notificationService.publishIfFirst(notificationService.buildNow()
                                                   .addNode(nodeId.toString())
                                                   .addType(Notification.Type.GENERIC)
                                                   .addSeverity(Notification.Severity.URGENT)
                                                   .addDetail("title", NOTIFICATION_TITLE)
                                                   .addDetail("description", description));
    }
}
