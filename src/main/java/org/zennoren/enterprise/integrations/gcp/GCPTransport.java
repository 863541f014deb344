package org.zennoren.enterprise.integrations.gcp;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.inject.assistedinject.Assisted;

import java.io.IOException;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;

import javax.inject.Inject;
import javax.inject.Named;

import org.graylog2.inputs.InputCheckpointService;
import org.graylog2.plugin.configuration.Configuration;
import org.graylog2.plugin.configuration.ConfigurationRequest;
import org.graylog2.plugin.configuration.fields.ConfigurationField;
import org.graylog2.plugin.configuration.fields.NumberField;
import org.graylog2.plugin.configuration.fields.TextField;
import org.graylog2.plugin.inputs.InputCheckpoint;
import org.graylog2.plugin.inputs.MessageInput;
import org.graylog2.plugin.inputs.MisfireException;
import org.graylog2.plugin.inputs.transports.Transport;
import org.graylog2.plugin.journal.RawMessage;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.zennoren.enterprise.integrations.gcp.service.BigQueryService;
import org.zennoren.enterprise.integrations.okta.OktaSyslogTransport;

/**
 * Polls the BigQuery table a GCP project's log sink exports to, on the "GCP Executor": each poll
 * reads the log entries after the input's checkpoint in batches, oldest first, hands each entry to
 * the input as a raw message (the row's JSON) and moves the checkpoint, kept through the host
 * under the input's id, to the last entry of the batch. A new input starts at the table's first
 * entry. A poll that fails is reported on the input and the next one tries again. Stopping shuts
 * the executor down and waits for a running poll to finish its batch. The Gmail and Google Workspace
 * transports read the tables those logs are exported to in the same way, each with its own
 * executor, time column and checkpoint type, through the protected constructor.
 */
public class GCPTransport implements Transport {
    private static final Logger LOG = LoggerFactory.getLogger(GCPTransport.class);
    public static final String NAME = "GCP Log Events";

    public static final String CK_PROJECT_ID = "gcp_project_id";
    public static final String CK_CREDENTIALS_FILE = "gcp_credentials_file";
    public static final String CK_DATASET = "gcp_dataset";
    public static final String CK_TABLE = "gcp_table";
    public static final String CK_POLLING_INTERVAL = "gcp_polling_interval";
    /** The log entry's time column in the tables Cloud Logging exports to. */
    public static final String TIME_COLUMN = "timestamp";
    static final int BATCH_SIZE = 1000;
    private static final int DEFAULT_POLLING_INTERVAL_SECONDS = 60;

    private final Configuration configuration;
    private final ScheduledExecutorService executor;
    private final BigQueryService.BigQueryServiceFactory bigQueryServiceFactory;
    private final InputCheckpointService checkpointService;
    private final ObjectMapper objectMapper;
    private final String timeColumn;
    private final boolean microsColumn;
    private final Class<? extends Checkpoint> checkpointType;
    private final Function<Instant, ? extends Checkpoint> checkpointAt;
    private Checkpoint checkpoint;

    @Inject
    public GCPTransport(@Assisted Configuration configuration,
                        @Named("GCP Executor") ScheduledExecutorService executor,
                        BigQueryService.BigQueryServiceFactory bigQueryServiceFactory,
                        InputCheckpointService checkpointService,
                        ObjectMapper objectMapper) {
        this(configuration, executor, bigQueryServiceFactory, checkpointService, objectMapper, TIME_COLUMN, false,
                GCPCheckPoints.class, GCPCheckPoints::at);
    }

    /**
     * A transport for another table: its time column (a TIMESTAMP, or with microsColumn an INTEGER
     * of microseconds since the epoch) and the checkpoint type it keeps, made by checkpointAt.
     */
    protected GCPTransport(Configuration configuration, ScheduledExecutorService executor,
                           BigQueryService.BigQueryServiceFactory bigQueryServiceFactory,
                           InputCheckpointService checkpointService, ObjectMapper objectMapper,
                           String timeColumn, boolean microsColumn, Class<? extends Checkpoint> checkpointType,
                           Function<Instant, ? extends Checkpoint> checkpointAt) {
        this.configuration = configuration;
        this.executor = executor;
        this.bigQueryServiceFactory = bigQueryServiceFactory;
        this.checkpointService = checkpointService;
        this.objectMapper = objectMapper;
        this.timeColumn = timeColumn;
        this.microsColumn = microsColumn;
        this.checkpointType = checkpointType;
        this.checkpointAt = checkpointAt;
    }

    @Override
    public void launch(MessageInput input) throws MisfireException {
        final BigQueryService service;
        try {
            service = bigQueryServiceFactory.create(configuration.getString(CK_PROJECT_ID), configuration.getString(CK_CREDENTIALS_FILE));
        } catch (IOException | RuntimeException e) {
            throw new MisfireException(String.format(Locale.US, "Cannot create a BigQuery client: %s", e.getMessage()), e);
        }
        checkpoint = checkpointService.get(input.getId(), checkpointType).map(Checkpoint.class::cast)
                .orElseGet(() -> checkpointAt.apply(Instant.EPOCH));
        final int interval = configuration.getInt(CK_POLLING_INTERVAL, DEFAULT_POLLING_INTERVAL_SECONDS);
        executor.scheduleWithFixedDelay(() -> poll(input, service), 0, interval, TimeUnit.SECONDS);
    }

    private void poll(MessageInput input, BigQueryService service) {
        try {
            List<Map<String, Object>> rows;
            do {
                rows = service.rowsAfter(configuration.getString(CK_DATASET), configuration.getString(CK_TABLE),
                        timeColumn, microsColumn, checkpoint.lastInstant(), BATCH_SIZE);
                final List<Instant> times = rows.stream().map(row -> timeOf(objectMapper.valueToTree(row), timeColumn)).toList();
                final int count = toHandOn(times, BATCH_SIZE);
                for (Map<String, Object> row : rows.subList(0, count)) {
                    input.processRawMessage(new RawMessage(objectMapper.writeValueAsBytes(row)));
                }
                if (count > 0) {
                    checkpoint = checkpointAt.apply(times.get(count - 1));
                    checkpointService.save(input.getId(), checkpoint);
                }
            } while (rows.size() == BATCH_SIZE && !executor.isShutdown());
        } catch (Exception e) {
            LOG.error("Polling the log table of input {} failed", input.getName(), e);
            input.reportError(String.format(Locale.US, "Failed to read the log table: %s", e.getMessage()));
        }
    }

    /**
     * The time of a row (as JSON) in its time column, a column path such as event_info.timestamp_usec:
     * an integer is microseconds since the epoch, text an ISO-8601 instant.
     */
    static Instant timeOf(JsonNode row, String timeColumn) {
        final JsonNode time = row.at("/" + timeColumn.replace('.', '/'));
        return time.isIntegralNumber() ? Instant.EPOCH.plus(time.longValue(), ChronoUnit.MICROS) : Instant.parse(time.asText());
    }

    /**
     * How many of a batch of entries (their times, oldest first) to hand on now. The next batch
     * starts after the checkpoint's time, so a full batch that ends inside a run of entries of
     * one time leaves that run to the next batch, unless the whole batch is of that time.
     */
    static int toHandOn(List<Instant> times, int batchSize) {
        if (times.size() < batchSize) {
            return times.size();
        }
        final Instant last = times.get(times.size() - 1);
        int count = times.size();
        while (count > 0 && times.get(count - 1).equals(last)) {
            count--;
        }
        if (count == 0) {
            LOG.warn("More than {} log entries at {}: the ones after the first {} are skipped", batchSize, last, batchSize);
            return times.size();
        }
        return count;
    }

    @Override
    public void stop() {
        OktaSyslogTransport.stopPolling(executor, "A log table poll");
    }

    public interface Factory extends Transport.Factory<GCPTransport> {
        @Override
        GCPTransport create(Configuration configuration);

        @Override
        Config getConfig();
    }

    /**
     * Where an input has got to in its table: the time of the last row it handed on.
     */
    public interface Checkpoint extends InputCheckpoint {
        Instant lastInstant();
    }

    public static class Config implements Transport.Config {
        private final String defaultTable;

        public Config() {
            this("");
        }

        /**
         * The settings, offering the given table name.
         */
        protected Config(String defaultTable) {
            this.defaultTable = defaultTable;
        }

        @Override
        public ConfigurationRequest getRequestedConfiguration() {
            final ConfigurationRequest cr = new ConfigurationRequest();
            cr.addField(new TextField(CK_PROJECT_ID, "Project ID", "",
                    "The GCP project whose BigQuery tables hold the exported logs",
                    ConfigurationField.Optional.NOT_OPTIONAL));
            cr.addField(new TextField(CK_CREDENTIALS_FILE, "Credentials File Location", "",
                    "Path to the credentials file of a service account allowed to query the table",
                    ConfigurationField.Optional.NOT_OPTIONAL));
            cr.addField(new TextField(CK_DATASET, "Dataset", "",
                    "The BigQuery dataset the logs are exported to",
                    ConfigurationField.Optional.NOT_OPTIONAL));
            cr.addField(new TextField(CK_TABLE, "Table", defaultTable,
                    "The table of that dataset holding the log entries; a name ending in * reads every table it begins",
                    ConfigurationField.Optional.NOT_OPTIONAL));
            cr.addField(new NumberField(CK_POLLING_INTERVAL, "Polling Interval (seconds)", DEFAULT_POLLING_INTERVAL_SECONDS,
                    "How long to wait between two polls of the table",
                    ConfigurationField.Optional.NOT_OPTIONAL, NumberField.Attribute.ONLY_POSITIVE));
            return cr;
        }
    }
}
