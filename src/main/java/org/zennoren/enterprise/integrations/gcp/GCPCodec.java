package org.zennoren.enterprise.integrations.gcp;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.inject.assistedinject.Assisted;

import java.io.IOException;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.annotation.Nullable;
import javax.inject.Inject;

import org.graylog2.plugin.Message;
import org.graylog2.plugin.configuration.Configuration;
import org.graylog2.plugin.configuration.ConfigurationRequest;
import org.graylog2.plugin.inputs.codecs.Codec;
import org.graylog2.plugin.journal.RawMessage;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.zennoren.enterprise.integrations.okta.OktaSyslogCodec;

/**
 * Turns one Cloud Logging entry, a row of the log sink's BigQuery table as the transport hands it
 * on in JSON, into a message: its payload is the message (the text payload, or the JSON of a JSON
 * or proto payload), its timestamp the message's timestamp, and its other values are fields.
 * Nested records, a structured payload among them, are flattened into fields named by their path
 * joined with "_" (for example resource_labels_zone); lists are kept as JSON text. The Gmail and
 * Google Workspace codecs turn the rows of their tables into messages in the same way, each with its
 * own text and time column, through the protected constructor.
 */
public class GCPCodec implements Codec {
    private static final Logger LOG = LoggerFactory.getLogger(GCPCodec.class);
    public static final String NAME = "GCPCodec";
    static final String SOURCE = "gcp";
    private static final String FIELD_TEXT_PAYLOAD = "textPayload";
    private static final String FIELD_JSON_PAYLOAD = "jsonPayload";
    private static final String FIELD_PROTO_PAYLOAD = "protoPayload";

    private final ObjectMapper objectMapper;
    private final String name;
    private final String source;
    private final String timeColumn;
    private final Set<String> skippedFields;

    @Inject
    public GCPCodec(@Assisted Configuration configuration, ObjectMapper objectMapper) {
        this(objectMapper, NAME, SOURCE, GCPTransport.TIME_COLUMN, FIELD_TEXT_PAYLOAD);
    }

    /**
     * A codec for the rows of another table: its name, the messages' source, the table's time
     * column (see GCPTransport) and the fields, besides the time, not to keep.
     */
    protected GCPCodec(ObjectMapper objectMapper, String name, String source, String timeColumn, String... skippedFields) {
        this.objectMapper = objectMapper;
        this.name = name;
        this.source = source;
        this.timeColumn = timeColumn;
        this.skippedFields = new HashSet<>(List.of(skippedFields));
        this.skippedFields.add(timeColumn.replace('.', '_'));
    }

    @Nullable
    @Override
    public Message decode(RawMessage rawMessage) {
        final JsonNode entry;
        try {
            entry = objectMapper.readTree(rawMessage.getPayload());
        } catch (IOException e) {
            LOG.error("{}: dropping a log entry that is not JSON", name, e);
            return null;
        }
        final Message message = new Message(text(entry), source,
                new DateTime(GCPTransport.timeOf(entry, timeColumn).toEpochMilli(), DateTimeZone.UTC));
        entry.fields().forEachRemaining(field -> addFields(message, field.getKey(), field.getValue()));
        return message;
    }

    /**
     * The message of a log entry: its payload.
     */
    protected String text(JsonNode entry) {
        final JsonNode payload = entry.hasNonNull(FIELD_TEXT_PAYLOAD) ? entry.get(FIELD_TEXT_PAYLOAD)
                : entry.hasNonNull(FIELD_JSON_PAYLOAD) ? entry.get(FIELD_JSON_PAYLOAD) : entry.path(FIELD_PROTO_PAYLOAD);
        return payload.isValueNode() ? payload.asText() : payload.toString();
    }

    private void addFields(Message message, String name, JsonNode value) {
        if (skippedFields.contains(name)) {
            return;
        }
        if (value.isObject()) {
            value.fields().forEachRemaining(field -> addFields(message, name + "_" + field.getKey(), field.getValue()));
        } else {
            OktaSyslogCodec.addFields(message, name, value);
        }
    }

    @Override
    public String getName() {
        return name;
    }

    public interface Factory extends Codec.Factory<GCPCodec> {
        @Override
        GCPCodec create(Configuration configuration);

        @Override
        Config getConfig();
    }

    /**
     * The codec has no settings of its own.
     */
    public static class Config implements Codec.Config {
        @Override
        public ConfigurationRequest getRequestedConfiguration() {
            return new ConfigurationRequest();
        }
    }
}
