/*
 * launch turns the settings into a list of content types and an O365Client, loads the stored
 * checkpoints and schedules poll. From then on only poll runs; it replaces the immutable
 * checkpoints value and saves it after each content and after each finished window. Within a poll,
 * subscriptions are checked first, then each content type is read from its checkpoint up to the
 * second at which that type's loop began. A content's id is stored only after all its records are
 * handed on, and a window's end only after all its contents, so an interrupted poll resumes from
 * the last save.
 */
package org.zennoren.enterprise.integrations.office365;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.ImmutableMap;
import com.google.inject.assistedinject.Assisted;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javax.inject.Inject;
import javax.inject.Named;

import org.graylog2.inputs.InputCheckpointService;
import org.graylog2.plugin.configuration.Configuration;
import org.graylog2.plugin.configuration.ConfigurationRequest;
import org.graylog2.plugin.configuration.fields.ConfigurationField;
import org.graylog2.plugin.configuration.fields.DropdownField;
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
import org.zennoren.enterprise.integrations.office365.external.O365Client;
import org.zennoren.enterprise.integrations.office365.external.O365ClientFactory;
import org.zennoren.enterprise.integrations.office365.external.model.ContentRecord;
import org.zennoren.enterprise.integrations.office365.external.model.O365ContentType;
import org.zennoren.enterprise.integrations.office365.external.model.O365Endpoints;
import org.zennoren.enterprise.integrations.office365.external.model.Subscription;
import org.zennoren.enterprise.integrations.okta.OktaSyslogTransport;

/**
 * Polls the Office 365 Management Activity API on the "O365 Executor". Each poll starts the
 * subscription of every chosen content type that is not enabled, then for each content type lists
 * the content created since its checkpoint, window by window (at most 24 hours each, up to now),
 * hands every audit record of every content to the input as a raw message (the record's JSON) and
 * moves that type's checkpoint, kept through the host under the input's id. A poll that fails is
 * reported on the input and the next one tries again. Stopping shuts the executor down and waits
 * for a running poll to finish the content it is on.
 */
public class Office365Transport implements Transport {
    private static final Logger LOG = LoggerFactory.getLogger(Office365Transport.class);
    public static final String NAME = "Office 365 Log Events";

    public static final String CK_TENANT_ID = "o365_tenant_id";
    public static final String CK_CLIENT_ID = "o365_client_id";
    public static final String CK_CLIENT_SECRET = "o365_client_secret";
    public static final String CK_ENDPOINT = "o365_endpoint";
    public static final String CK_CONTENT_TYPES = "o365_content_types";
    public static final String CK_POLLING_INTERVAL = "o365_polling_interval";
    private static final int DEFAULT_POLLING_INTERVAL_SECONDS = 60;
    private static final String DEFAULT_CONTENT_TYPES = "Audit.AzureActiveDirectory,Audit.Exchange,Audit.SharePoint,Audit.General";
    /**
     * Caps the span of each listing call; a longer gap since the checkpoint is read as several
     * consecutive windows.
     */
    private static final int MAX_WINDOW_HOURS = 24;

    private final Configuration configuration;
    private final ScheduledExecutorService executor;
    private final O365ClientFactory clientFactory;
    private final InputCheckpointService checkpointService;
    private final ObjectMapper objectMapper;
    /**
     * Set from storage in launch and afterwards replaced only by poll, each time with a new
     * immutable value that is saved at once.
     */
    private O365Checkpoints checkpoints;

    @Inject
    public Office365Transport(@Assisted Configuration configuration,
                              @Named("O365 Executor") ScheduledExecutorService executor,
                              O365ClientFactory clientFactory,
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
        final O365Client client;
        final List<O365ContentType> contentTypes = new ArrayList<>();
        try {
            // Each comma-separated name is trimmed and matched against the API names without
            // regard to case, so " audit.general" and "Audit.General" pick the same type. A
            // trailing comma is harmless because split drops trailing empty strings, but an empty
            // name between two commas matches nothing and throws.
            for (String name : configuration.getString(CK_CONTENT_TYPES, DEFAULT_CONTENT_TYPES).split(",")) {
                contentTypes.add(Arrays.stream(O365ContentType.values()).filter(t -> t.apiString().equalsIgnoreCase(name.trim()))
                        .findFirst().orElseThrow(() -> new IllegalArgumentException("Unknown content type " + name.trim())));
            }
            // The endpoint setting defaults to the ENTERPRISE constant's name. The factory throws
            // IllegalArgumentException for a tenant id that makes a malformed authority URL, and
            // the catch below covers that too.
            client = clientFactory.create(configuration.getString(CK_TENANT_ID), configuration.getString(CK_CLIENT_ID),
                    configuration.getString(CK_CLIENT_SECRET), O365Endpoints.getEnum(configuration.getString(CK_ENDPOINT, O365Endpoints.ENTERPRISE.name())));
        } catch (RuntimeException e) {
            // Any RuntimeException from parsing or from client creation becomes a
            // MisfireException, so launch fails before a checkpoint is loaded or a poll is
            // scheduled.
            throw new MisfireException(String.format(Locale.US, "Cannot create an Office 365 client: %s", e.getMessage()), e);
        }
        // Checkpoints are stored under the input's id. With none stored, every content type begins
        // its first window START_HOURS_AGO hours before the poll.
        checkpoints = checkpointService.get(input.getId(), O365Checkpoints.class).orElseGet(O365Checkpoints::none);
        final int interval = configuration.getInt(CK_POLLING_INTERVAL, DEFAULT_POLLING_INTERVAL_SECONDS);
        // An initial delay of zero runs the first poll at once. A fixed delay counts from the end
        // of one poll, so polls never overlap: with 60 seconds, a poll lasting 90 starts the next
        // one 150 seconds after it began.
        executor.scheduleWithFixedDelay(() -> poll(input, client, contentTypes), 0, interval, TimeUnit.SECONDS);
    }

    private void poll(MessageInput input, O365Client client, List<O365ContentType> contentTypes) {
        try {
            // This runs on every poll before any listing; if it throws, the catch below ends the
            // poll with no content read.
            startSubscriptions(client, contentTypes);
            for (O365ContentType contentType : contentTypes) {
                // The API takes times to the second.
                final DateTime now = DateTime.now(DateTimeZone.UTC).withMillisOfSecond(0);
                DateTime start = checkpoints.windowStart(contentType, now);
                while (start.isBefore(now)) {
                    // Example: a start 30 hours before now gives a window of 24 hours, then one of
                    // 6 hours ending at now, after which start equals now and the loop ends.
                    final DateTime end = start.plusHours(MAX_WINDOW_HOURS).isBefore(now) ? start.plusHours(MAX_WINDOW_HOURS) : now;
                    for (ContentRecord content : client.listAvailableContent(contentType, start, end)) {
                        // Stop is noticed between contents. Returning here skips windowDone, so
                        // the window's start and the ids handed on so far stay saved, and the next
                        // launch reads the same window again while skipping those ids.
                        if (executor.isShutdown()) {
                            return;
                        }
                        // Ids are kept only for the window in progress, so this skips contents
                        // that were handed on before an earlier poll of this window stopped or
                        // failed.
                        if (checkpoints.handedOn(contentType, content.contentId())) {
                            continue;
                        }
                        for (JsonNode record : client.fetchContent(content.contentId())) {
                            input.processRawMessage(new RawMessage(objectMapper.writeValueAsBytes(record)));
                        }
                        // The id is stored only after every record of the content is handed on. If
                        // fetching or processing fails midway, the id is not stored and the next
                        // poll hands on the whole content again.
                        checkpoints = checkpoints.after(contentType, start, content.contentId());
                        checkpointService.save(input.getId(), checkpoints);
                    }
                    // The next window starts at this end with an empty id set, so ids from this
                    // window stop counting.
                    checkpoints = checkpoints.windowDone(contentType, end);
                    checkpointService.save(input.getId(), checkpoints);
                    start = end;
                }
            }
        } catch (Exception e) {
            // Catching every exception keeps the scheduled task alive, because an exception
            // escaping a scheduleWithFixedDelay task cancels its later runs. The checkpoint stays
            // at the last save.
            LOG.error("Polling the Office 365 audit logs failed", e);
            input.reportError(String.format(Locale.US, "Failed to read the Office 365 audit logs: %s", e.getMessage()));
        }
    }

    private static void startSubscriptions(O365Client client, List<O365ContentType> contentTypes) {
        // A null list fails with this message. Only subscriptions whose status is enabled, in any
        // letter case, count, and their content types are compared exactly with apiString.
        final Set<String> enabled = Objects.requireNonNull(client.getSubscriptions(), "Office 365 did not list the subscriptions")
                .stream().filter(s -> "enabled".equalsIgnoreCase(s.status())).map(Subscription::contentType).collect(Collectors.toSet());
        for (O365ContentType contentType : contentTypes) {
            // A start is tried only for types that are not enabled. A null answer is taken as a
            // refusal and ends the poll through the caller's catch.
            if (!enabled.contains(contentType.apiString()) && client.startSubscription(contentType) == null) {
                throw new IllegalStateException(String.format(Locale.US, "Office 365 did not start the %s subscription", contentType.apiString()));
            }
        }
    }

    @Override
    public void stop() {
        OktaSyslogTransport.stopPolling(executor, "An Office 365 poll");
    }

    public interface Factory extends Transport.Factory<Office365Transport> {
        @Override
        Office365Transport create(Configuration configuration);

        @Override
        Config getConfig();
    }

    public static class Config implements Transport.Config {
        @Override
        public ConfigurationRequest getRequestedConfiguration() {
            // The dropdown stores an endpoint's enum name, which is the value launch reads back,
            // and shows its display name.
            final Map<String, String> endpoints = Arrays.stream(O365Endpoints.values())
                    .collect(ImmutableMap.toImmutableMap(O365Endpoints::name, O365Endpoints::displayName));
            final ConfigurationRequest cr = new ConfigurationRequest();
            cr.addField(new TextField(CK_TENANT_ID, "Tenant ID", "",
                    "The directory (tenant) id of your Microsoft 365 organisation",
                    ConfigurationField.Optional.NOT_OPTIONAL));
            cr.addField(new TextField(CK_CLIENT_ID, "Client ID", "",
                    "The application (client) id of an app registration allowed to read the activity feed",
                    ConfigurationField.Optional.NOT_OPTIONAL));
            cr.addField(new TextField(CK_CLIENT_SECRET, "Client Secret", "",
                    "A client secret of that app registration",
                    ConfigurationField.Optional.NOT_OPTIONAL, TextField.Attribute.IS_PASSWORD));
            cr.addField(new DropdownField(CK_ENDPOINT, "Subscription Plan", O365Endpoints.ENTERPRISE.name(), endpoints,
                    "The plan your organisation's Office 365 subscription is on",
                    ConfigurationField.Optional.NOT_OPTIONAL));
            cr.addField(new TextField(CK_CONTENT_TYPES, "Content Types", DEFAULT_CONTENT_TYPES,
                    "The content types to read, separated by commas: " + Arrays.stream(O365ContentType.values())
                            .map(O365ContentType::apiString).collect(Collectors.joining(", ")),
                    ConfigurationField.Optional.NOT_OPTIONAL));
            // ONLY_POSITIVE matters here, because scheduleWithFixedDelay throws
            // IllegalArgumentException for a delay of zero or less.
            cr.addField(new NumberField(CK_POLLING_INTERVAL, "Polling Interval (seconds)", DEFAULT_POLLING_INTERVAL_SECONDS,
                    "How long to wait between two polls of the activity feed",
                    ConfigurationField.Optional.NOT_OPTIONAL, NumberField.Attribute.ONLY_POSITIVE));
            return cr;
        }
    }
}
