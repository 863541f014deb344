/*
 * Runs an enterprise license check on demand and on a 24-hour schedule, and raises an urgent
 * system notification each time the check fails. checkLicenseStatus does a single check.
 * scheduleLicenseCheck wraps that check in a PeriodicLicenseChecker, which the injected daemon
 * scheduler runs and which hands control to the caller's InvalidLicenseCallback on failure. The
 * licenseCheckFuture field links scheduling to shutdownLicenseCheckScheduler, so cancelling only
 * works once a schedule has been made.
 */
package org.zennoren.enterprise.integrations;

import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;
import javax.inject.Named;

import org.zennoren.enterprise.integrations.license.IntegrationsLicenseCheck;
import org.graylog2.notifications.Notification;
import org.graylog2.notifications.NotificationService;
import org.graylog2.plugin.system.NodeId;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EnterpriseIntegrationsLicenseChecker {
    private static final Logger LOG = LoggerFactory.getLogger(EnterpriseIntegrationsLicenseChecker.class);
    /**
     * Together with LICENSE_CHECK_UNIT this sets both the initial delay and the period, so the
     * first scheduled check runs 24 hours after scheduling, not at once; callers that need an
     * immediate answer call checkLicenseStatus themselves.
     */
    public static final int LICENSE_CHECK_PERIOD = 24;
    public static final TimeUnit LICENSE_CHECK_UNIT = TimeUnit.HOURS;
    public static final String SYSTEM_NOTIFICATION_TITLE = "Graylog Forwarder license issue";
    private final ScheduledExecutorService scheduler;
    /**
     * Holds the future from the most recent scheduleLicenseCheck call; each call overwrites it.
     */
    private ScheduledFuture<?> licenseCheckFuture;
    private final IntegrationsLicenseCheck licenseCheck;
    private final NodeId nodeId;
    private final NotificationService notificationService;

    @Inject
    public EnterpriseIntegrationsLicenseChecker(@Named("daemonScheduler") final ScheduledExecutorService scheduler, final NodeId nodeId, IntegrationsLicenseCheck licenseCheck, final NotificationService notificationService) {
        this.scheduler = scheduler;
        this.nodeId = nodeId;
        this.licenseCheck = licenseCheck;
        this.notificationService = notificationService;
    }

    /**
     * Returns the injected check's answer as is. On false it also logs the caller's message at
     * error level, builds a GENERIC, URGENT notification for this node with that message as its
     * description, and passes it to publishIfFirst; on true it only writes a debug log.
     */
    public boolean checkLicenseStatus(String licenseCheckFailedMessage) {

        LOG.debug("Checking status of Enterprise license.");
        final boolean licenseIsValid = this.licenseCheck.isValid();
        if (!licenseIsValid){
            LOG.error(licenseCheckFailedMessage);
            final Notification systemNotification = notificationService.buildNow()
                    .addNode(nodeId.toString())
                    .addType(Notification.Type.GENERIC)
                    .addSeverity(Notification.Severity.URGENT)
                    .addDetail("title", SYSTEM_NOTIFICATION_TITLE)
                    .addDetail("description", licenseCheckFailedMessage);

            notificationService.publishIfFirst(systemNotification);
        }

        return licenseIsValid;
    }

    // Program Forwarder to schedule license validity checks periodically in a background thread.
    public void scheduleLicenseCheck(String licenseCheckFailedMessage, InvalidLicenseCallback invalidLicenseCallback) {
        // scheduleAtFixedRate measures each period from the start of the previous run, and if a
        // run throws, for example from the callback, the executor suppresses every later run.
        this.licenseCheckFuture = scheduler.scheduleAtFixedRate(
                new PeriodicLicenseChecker(licenseCheckFailedMessage, invalidLicenseCallback),
                LICENSE_CHECK_PERIOD,
                LICENSE_CHECK_PERIOD,
                LICENSE_CHECK_UNIT
        );
    }

    public void shutdownLicenseCheckScheduler() {
        // cancel(false) lets a run already in progress finish and stops only future runs.
        this.licenseCheckFuture.cancel(false);
    }

    // Encapsulate the Runnable job in a class.
    public class PeriodicLicenseChecker implements Runnable {
        private String licenseCheckFailedMessage;
        private InvalidLicenseCallback invalidLicenseCallback;

        public PeriodicLicenseChecker(String licenseCheckFailedMessage, InvalidLicenseCallback invalidLicenseCallback) {
            this.licenseCheckFailedMessage = licenseCheckFailedMessage;
            this.invalidLicenseCallback = invalidLicenseCallback;
        }

        @Override
        public void run() {
            LOG.debug("Checking Forwarder Output license status.");
            // Logging and the notification happen inside checkLicenseStatus on every failed run,
            // so the callback runs in addition to them; with a null callback the task stays
            // scheduled and checks again the next period.
            if (!checkLicenseStatus(this.licenseCheckFailedMessage)) {
                if (invalidLicenseCallback != null) {
                    // If the callback is specified, run it.
                    this.invalidLicenseCallback.executeAction();
                } else {
                    // Otherwise report the callback was not run.
                    LOG.debug("A callback was not specified.");
                }
            } else {
                LOG.debug("A valid Enterprise license found. Forwarder will continue to run.");
            }
        }
    }

    /**
     * Runs on the scheduler thread on every failed periodic check, so it can be called again at
     * each later failure while the task stays scheduled.
     */
    public interface InvalidLicenseCallback {
        void executeAction();
    }

}
