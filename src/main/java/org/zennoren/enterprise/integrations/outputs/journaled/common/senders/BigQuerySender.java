/*
 * Writes each message to a BigQuery table as one streamed row. The constructor reads the table,
 * project, credentials path and excluded-field list from the configuration and builds the client
 * once. doSend then copies a message's fields into a row, renaming dotted names and reformatting
 * the timestamp, inserts it and logs any per-row errors. Insert errors are logged rather than
 * thrown, so the event still counts as handled. The nested Config declares the same five keys that
 * the constructor reads.
 */
package org.zennoren.enterprise.integrations.outputs.journaled.common.senders;

import com.codahale.metrics.MetricRegistry;
import com.codahale.metrics.Timer;
import com.google.auth.Credentials;
import com.google.auth.oauth2.ServiceAccountCredentials;
import com.google.cloud.bigquery.BigQuery;
import com.google.cloud.bigquery.BigQueryError;
import com.google.cloud.bigquery.BigQueryOptions;
import com.google.cloud.bigquery.InsertAllRequest;
import com.google.cloud.bigquery.InsertAllResponse;
import com.google.cloud.bigquery.TableId;
import com.google.common.collect.Maps;
import com.google.inject.assistedinject.Assisted;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;

import org.zennoren.enterprise.integrations.outputs.journaled.common.buffers.output.GraylogMessageEvent;
import org.graylog2.plugin.Message;
import org.graylog2.plugin.configuration.Configuration;
import org.graylog2.plugin.configuration.ConfigurationRequest;
import org.graylog2.plugin.configuration.fields.ConfigurationField;
import org.graylog2.plugin.configuration.fields.TextField;
import org.graylog2.plugin.outputs.MessageOutputConfigurationException;
import org.graylog2.plugin.streams.Output;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SuppressWarnings("unused")
public class BigQuerySender extends AbstractOutputSender {
    private static final Logger LOG = LoggerFactory.getLogger(BigQuerySender.class);
    /**
     * The timer name is built from the class, so every BigQuerySender instance gets the same
     * processTime timer from the registry.
     */
    private static final String PROCESS_TIME_METRICNAME = MetricRegistry.name(BigQuerySender.class, "processTime");
    private static final String CBQ_PROJECT_ID = "project_id";
    private static final String CBQ_DATASET_ID = "dataset_id";
    private static final String CBQ_TABLE_ID = "table_id";
    private static final String CBQ_CREDENTIALS_FILE = "credentials_file";
    private static final String CBQ_EXCLUDED_FIELDS = "excluded_fields";
    /**
     * Joda pattern with millisecond precision and no zone part; values are converted to UTC before
     * being formatted with it.
     */
    private static final String BIG_QUERY_DATETIME_FORMAT = "yyyy-MM-dd HH:mm:ss.SSS";

    private final Timer processTime;
    private final List<String> excludedFields;
    private final BigQuery bigQuery;
    private final TableId tableId;

    @Inject
    public BigQuerySender(final MetricRegistry metricRegistry,
                          @Assisted final Configuration configuration,
                          @Assisted final Output output) throws MessageOutputConfigurationException {
        super(configuration, output);

        this.processTime = metricRegistry.timer(PROCESS_TIME_METRICNAME);
        // The table is named only by dataset and table; the project comes from the client options
        // set in setupBigQuery.
        this.tableId = TableId.of(configuration.getString(CBQ_DATASET_ID), configuration.getString(CBQ_TABLE_ID));
        // Runs after super(), which matters because setupBigQuery reads the project ID through the
        // inherited configuration field.
        this.bigQuery = setupBigQuery(configuration.getString(CBQ_CREDENTIALS_FILE));
        // The separator is a comma with at most one space: "host, level,source" gives host, level
        // and source, but a second space stays part of the name. An unset value yields one empty
        // entry.
        this.excludedFields = Arrays.asList(configuration.getString(CBQ_EXCLUDED_FIELDS, "").split(", ?"));
    }

    /**
     * Loads service-account credentials from the file and builds the client; try-with-resources
     * closes the stream once the credentials are read. A missing or unreadable file becomes a
     * MessageOutputConfigurationException, so construction fails instead of leaving a sender
     * without a client.
     */
    private BigQuery setupBigQuery(String credentialsFilePath) throws MessageOutputConfigurationException {
        try (FileInputStream credentialsStream = new FileInputStream(credentialsFilePath)) {
            final Credentials credentialsProvider = ServiceAccountCredentials.fromStream(credentialsStream);

            return BigQueryOptions.newBuilder()
                    .setProjectId(configuration.getString(CBQ_PROJECT_ID))
                    .setCredentials(credentialsProvider)
                    .build()
                    .getService();
        } catch (IOException e) {
            LOG.info("Could not initialize BigQuery", e);
            throw new MessageOutputConfigurationException(e.getMessage());
        }
    }

    @Override
    public void doSend(final GraylogMessageEvent event) throws Exception {
        final Message message = event.getMessage();

        // Each event gets its own request holding a single row; ignoring unknown values makes
        // BigQuery drop values for columns the table lacks instead of rejecting the row.
        final InsertAllRequest.Builder insertBuilder = InsertAllRequest.newBuilder(tableId).setIgnoreUnknownValues(true);
        Map<String, Object> fields = Maps.newHashMap();
        for (Map.Entry<String, Object> entry : message.getFields().entrySet()) {
            // Dots become underscores, so "http.method" is stored as "http_method"; the _id check
            // and the excluded list are compared against this renamed name.
            final String field = entry.getKey().replace('.', '_');
            Object value = entry.getValue();
            if (field.equals("_id") || excludedFields.contains(field)) {
                continue;
            }
            // The timestamp field (a DateTime, or an ISO-formatted string) is rewritten in
            // BIG_QUERY_DATETIME_FORMAT, in UTC, which BigQuery assumes for a time without a zone.
            if (field.equals("timestamp")) {
                value = new DateTime(value, DateTimeZone.UTC).toString(BIG_QUERY_DATETIME_FORMAT);
            }

            // Two source names can collide after renaming, as "a.b" and "a_b" both become "a_b";
            // the value put last is kept and only an error is logged.
            if (fields.put(field, value) != null) {
                LOG.error("Duplicate key {}", field);
            }
        }

        insertBuilder.addRow(fields);

        final InsertAllRequest insertAllRequest = insertBuilder.build();
        if (LOG.isTraceEnabled()) {
            LOG.trace("Publishing to BigQuery {}", insertAllRequest.toString());
        }
        final InsertAllResponse response;
        // Only the insert call is timed, not the building of the row.
        try(@SuppressWarnings("unused") final Timer.Context ignored = this.processTime.time()) {
            response = bigQuery.insertAll(insertAllRequest);
        }

        if (response.hasErrors()) {
            // Errors are keyed by the row's index in the request; with one row per request, that
            // key is 0.
            for (Map.Entry<Long, List<BigQueryError>> entry : response.getInsertErrors().entrySet()) {
                Long id = entry.getKey();
                for (final BigQueryError error: entry.getValue()) {
                    LOG.error("BigQuery error {}: {}", id, error.toString());
                }
            }
            // Pause briefly after insert errors before handling further events.
            Thread.sleep(100);
        }
    }

    @Override
    public void doShutdown() {

    }

    /**
     * Adds the five BigQuery settings to the base request; all but the excluded-field list are
     * required, and each key is the one the constructor reads.
     */
    public static class Config extends AbstractOutputSender.Config {
        @Override
        public ConfigurationRequest getRequestedConfiguration() {
            final ConfigurationRequest cr = super.getRequestedConfiguration();

            cr.addField(new TextField(CBQ_PROJECT_ID, "Project ID", "", "GCP project ID", ConfigurationField.Optional.NOT_OPTIONAL));

            cr.addField(new TextField(
                            CBQ_DATASET_ID,
                            "Dataset",
                            "",
                            "Output BigQuery Dataset",
                            ConfigurationField.Optional.NOT_OPTIONAL)
            );

            cr.addField(new TextField(
                            CBQ_TABLE_ID,
                            "Table",
                            "",
                            "Output BigQuery Table",
                            ConfigurationField.Optional.NOT_OPTIONAL
                    )
            );

            cr.addField(
                    new TextField(
                            CBQ_EXCLUDED_FIELDS,
                            "Excluded Fields",
                            "",
                            "A comma-separated list of fields that will be used as filter which fields are sent to BigQuery",
                            ConfigurationField.Optional.OPTIONAL
                    )
            );

            cr.addField(
                    new TextField(
                            CBQ_CREDENTIALS_FILE,
                            "Credentials File Location",
                            "",
                            "Path to the Service Account credentials file",
                            ConfigurationField.Optional.NOT_OPTIONAL
                    )
            );

            return cr;
        }
    }
}
