/*
 * Polls Okta's system log and declares the settings for it. launch must run first: it builds the
 * client, loads or creates the checkpoint and schedules poll. From then on, poll is the only code
 * that replaces the checkpoint. Each poll reads from the checkpoint's published time and skips
 * events the checkpoint already covers. It hands on the rest and saves the advanced checkpoint
 * after every single event. stopPolling is static and takes the executor as an argument, so other
 * transports can call it with their own executor.
 */
package org.zennoren.enterprise.integrations.okta;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.inject.assistedinject.Assisted;
import com.okta.sdk.resource.log.LogEvent;

import java.util.Locale;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;
import javax.inject.Named;

import org.graylog2.inputs.InputCheckpointService;
import org.graylog2.plugin.configuration.Configuration;
import org.graylog2.plugin.configuration.ConfigurationRequest;
import org.graylog2.plugin.configuration.fields.ConfigurationField;
import org.graylog2.plugin.configuration.fields.NumberField;
import org.graylog2.plugin.configuration.fields.TextField;
import org.graylog2.plugin.inputs.MessageInput;
import org.graylog2.plugin.inputs.MisfireException;
import org.graylog2.plugin.inputs.transports.Transport;
import org.graylog2.plugin.journal.RawMessage;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.zennoren.enterprise.integrations.okta.external.OktaSyslogClient;
import org.zennoren.enterprise.integrations.okta.external.OktaSyslogClientFactory;

/**
 * Polls Okta's system log on the "Okta Executor": each poll asks for the events since the input's
 * checkpoint, hands every event of every page to the input as a raw message (the event's JSON) and
 * moves the checkpoint, kept through the host under the input's id, to the last event handed on.
 * A poll that fails is reported on the input and the next one tries again. Stopping shuts the
 * executor down and waits for a running poll to finish the event it is on.
 */
public class OktaSyslogTransport implements Transport {
    private static final Logger LOG = LoggerFactory.getLogger(OktaSyslogTransport.class);
    public static final String NAME = "Okta Log Events";

    public static final String CK_OKTA_DOMAIN = "okta_domain";
    public static final String CK_OKTA_API_KEY = "okta_api_key";
    public static final String CK_QUERY_KEYWORD = "okta_query_keyword";
    public static final String CK_POLLING_INTERVAL = "okta_polling_interval";
    public static final String CK_START_HOURS_AGO = "okta_start_hours_ago";
    private static final int DEFAULT_POLLING_INTERVAL_SECONDS = 30;
    private static final int DEFAULT_START_HOURS_AGO = 24;

    private final Configuration configuration;
    private final ScheduledExecutorService executor;
    private final OktaSyslogClientFactory clientFactory;
    private final InputCheckpointService checkpointService;
    private final ObjectMapper objectMapper;
    /**
     * Not final: set in launch and replaced by poll after each event. A fixed-delay schedule never
     * overlaps its own runs, so one run at a time touches it.
     */
    private OktaSyslogCheckpoint checkpoint;

    @Inject
    public OktaSyslogTransport(@Assisted Configuration configuration,
                               @Named("Okta Executor") ScheduledExecutorService executor,
                               OktaSyslogClientFactory clientFactory,
                               InputCheckpointService checkpointService,
                               ObjectMapper objectMapper) {
        this.configuration = configuration;
        this.executor = executor;
        this.clientFactory = clientFactory;
        this.checkpointService = checkpointService;
        this.objectMapper = objectMapper;
    }

    @Override
    public void launch(MessageInput input) throws MisfireException {
        final OktaSyslogClient client;
        try {
            // Any RuntimeException from building the client becomes a MisfireException, which ends
            // launch before a checkpoint is read or anything is scheduled.
            client = clientFactory.getClient(configuration.getString(CK_OKTA_DOMAIN), configuration.getString(CK_OKTA_API_KEY));
        } catch (RuntimeException e) {
            throw new MisfireException(String.format(Locale.US, "Cannot create an Okta client: %s", e.getMessage()), e);
        }
        // A saved checkpoint wins. Only an input with none starts CK_START_HOURS_AGO hours back:
        // with the default 24 at 10:00 UTC, it starts at 10:00 UTC the day before, with an empty
        // uuid set.
        checkpoint = checkpointService.get(input.getId(), OktaSyslogCheckpoint.class)
                .orElseGet(() -> OktaSyslogCheckpoint.startingAt(DateTime.now(DateTimeZone.UTC)
                        .minusHours(configuration.getInt(CK_START_HOURS_AGO, DEFAULT_START_HOURS_AGO))));
        final int interval = configuration.getInt(CK_POLLING_INTERVAL, DEFAULT_POLLING_INTERVAL_SECONDS);
        // The first poll runs at once (delay 0). Each later one starts interval seconds after the
        // previous one ends, so a slow poll postpones the next rather than overlapping it.
        executor.scheduleWithFixedDelay(() -> poll(input, client), 0, interval, TimeUnit.SECONDS);
    }

    private void poll(MessageInput input, OktaSyslogClient client) {
        try {
            final String keyword = configuration.getString(CK_QUERY_KEYWORD, "");
            // The query is bounded only below, by the checkpoint time, and is repeated on every
            // poll. The keyword is read afresh each time and is empty when unset.
            for (LogEvent event : client.getSystemLogs(checkpoint.lastEventPublished(), keyword)) {
                // Checked before each event, so once stop() has shut the executor down, the loop
                // returns without handing on another. Every event already sent has had its
                // checkpoint saved.
                if (executor.isShutdown()) {
                    return;
                }
                final DateTime published = new DateTime(event.getPublished(), DateTimeZone.UTC);
                // Example: the checkpoint is at 12:00:00.500 with uuids {a}. An event at that
                // instant with uuid a is skipped. One with uuid b is sent, and the checkpoint
                // becomes {a, b}. A later event at 12:00:00.600 then resets the set to its own
                // uuid.
                if (checkpoint.handedOn(published, event.getUuid())) {
                    continue;
                }
                // The event is written back out as JSON bytes, which OktaSyslogCodec reads to find
                // displayMessage and published.
                input.processRawMessage(new RawMessage(objectMapper.writeValueAsBytes(event)));
                checkpoint = checkpoint.after(published, event.getUuid());
                // Saved after every event rather than once per page, so the stored position lags
                // at most the event just handed on.
                checkpointService.save(input.getId(), checkpoint);
            }
        } catch (Exception e) {
            LOG.error("Polling the Okta system log failed", e);
            input.reportError(String.format(Locale.US, "Failed to read the Okta system log: %s", e.getMessage()));
        }
    }

    @Override
    public void stop() {
        stopPolling(executor, "An Okta system log poll");
    }

    /**
     * Shuts a polling transport's executor down and waits up to 30 seconds for a running poll to
     * finish. The Office 365 and Google transports stop the same way.
     */
    public static void stopPolling(ScheduledExecutorService executor, String poll) {
        executor.shutdown();
        try {
            // If the wait runs out, stop only logs and returns. The poll may still be handing on
            // the event it is on.
            if (!executor.awaitTermination(30, TimeUnit.SECONDS)) {
                LOG.warn("{} is still running after stop", poll);
            }
        } catch (InterruptedException e) {
            // The interrupt flag is restored for the caller. The executor stays shut down but may
            // not have terminated.
            Thread.currentThread().interrupt();
        }
    }

    public interface Factory extends Transport.Factory<OktaSyslogTransport> {
        @Override
        OktaSyslogTransport create(Configuration configuration);

        @Override
        Config getConfig();
    }

    public static class Config implements Transport.Config {
        @Override
        public ConfigurationRequest getRequestedConfiguration() {
            final ConfigurationRequest cr = new ConfigurationRequest();
            cr.addField(new TextField(CK_OKTA_DOMAIN, "Okta Domain", "",
                    "Your Okta organisation's URL, for example https://example.okta.com",
                    ConfigurationField.Optional.NOT_OPTIONAL));
            cr.addField(new TextField(CK_OKTA_API_KEY, "API Key", "",
                    "An Okta API token allowed to read the system log",
                    ConfigurationField.Optional.NOT_OPTIONAL, TextField.Attribute.IS_PASSWORD));
            cr.addField(new TextField(CK_QUERY_KEYWORD, "Query Keyword", "",
                    "Only events holding these keywords (separated by spaces) are read",
                    ConfigurationField.Optional.OPTIONAL));
            // ONLY_POSITIVE matters because scheduleWithFixedDelay throws IllegalArgumentException
            // for a delay of zero or less.
            cr.addField(new NumberField(CK_POLLING_INTERVAL, "Polling Interval (seconds)", DEFAULT_POLLING_INTERVAL_SECONDS,
                    "How long to wait between two polls of the system log",
                    ConfigurationField.Optional.NOT_OPTIONAL, NumberField.Attribute.ONLY_POSITIVE));
            // Read only when no checkpoint is saved for the input, so changing it has no effect
            // once a checkpoint exists.
            cr.addField(new NumberField(CK_START_HOURS_AGO, "Start (hours ago)", DEFAULT_START_HOURS_AGO,
                    "How far back a new input starts reading the system log",
                    ConfigurationField.Optional.NOT_OPTIONAL, NumberField.Attribute.ONLY_POSITIVE));
            return cr;
        }
    }
}
