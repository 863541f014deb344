/*
 * Runs a script notification when an event fires. It first asks the license checker for permission
 * and then casts the context's configuration to the script config. Next it fetches the event's
 * message backlog and hands the config, the context and the backlog to ScriptInvoker. Any failure
 * in the invocation comes back to the caller as an EventNotificationException.
 */
package org.zennoren.enterprise.integrations.notifications.script;

import com.google.common.collect.ImmutableList;

import java.util.Locale;

import javax.inject.Inject;

import org.zennoren.enterprise.integrations.EnterpriseIntegrationsLicenseChecker;
import org.zennoren.events.notifications.EventNotification;
import org.zennoren.events.notifications.EventNotificationContext;
import org.zennoren.events.notifications.EventNotificationException;
import org.zennoren.events.notifications.EventNotificationService;
import org.graylog2.plugin.MessageSummary;
import org.graylog2.plugin.configuration.ConfigurationException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ScriptEventNotification implements EventNotification {
    public interface Factory extends EventNotification.Factory<ScriptEventNotification> {
        @Override
        ScriptEventNotification create();
    }

    private static final Logger LOG = LoggerFactory.getLogger(ScriptEventNotification.class);
    private static final String LICENSE_CHECK_FAILED_MESSAGE =
            "Script notification failed because a valid Enterprise license was not found. " +
            "A valid Enterprise license is required to use this feature.";

    private final EnterpriseIntegrationsLicenseChecker licenseChecker;
    private final EventNotificationService eventNotificationService;
    private final ScriptInvoker scriptInvoker;

    @Inject
    public ScriptEventNotification(EnterpriseIntegrationsLicenseChecker licenseChecker,
                                   EventNotificationService eventNotificationService,
                                   ScriptInvoker scriptInvoker) {
        this.licenseChecker = licenseChecker;
        this.eventNotificationService = eventNotificationService;
        this.scriptInvoker = scriptInvoker;
    }

    @Override
    public void execute(EventNotificationContext ctx) throws EventNotificationException {
        // If the license check fails, the method returns normally without invoking anything. The
        // caller sees no exception, and the notification is simply skipped.
        if (!licenseChecker.checkLicenseStatus(LICENSE_CHECK_FAILED_MESSAGE)) {
            return;
        }

        // The cast sits outside the try block. A context that carries a different config type
        // fails with a ClassCastException, not an EventNotificationException.
        final var config = (ScriptEventNotificationConfig) ctx.notificationConfig();

        // The backlog is fetched before the try block, so an error while loading it is not wrapped
        // by the handlers below.
        final ImmutableList<MessageSummary> backlog = eventNotificationService.getBacklogForEvent(ctx);
        try {
            scriptInvoker.invokeScript(config, ctx, backlog);
        } catch (ConfigurationException configEx){
            throw new EventNotificationException(String.format(Locale.US, "Invalid script notification configuration: %s", configEx.getMessage()));
        } catch (ScriptInvoker.ScriptInvocationException scriptInvocationException) {
            throw new EventNotificationException(String.format(Locale.US, "Script invocation failed: [%s]", scriptInvocationException.getMessage()));
        } catch (Exception e) {
            throw new EventNotificationException("Script invocation failed", e);
        }
    }
}
