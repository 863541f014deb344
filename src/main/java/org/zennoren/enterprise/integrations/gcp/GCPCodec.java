package org.zennoren.enterprise.integrations.gcp;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.inject.assistedinject.Assisted;

import java.io.IOException;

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

/**
 * Turns one Cloud Logging entry, a row of the log sink's BigQuery table as the transport hands it
 * on in JSON, into a message: its payload is the message (the text payload, or the JSON of a JSON
 * or proto payload), its timestamp the message's timestamp, and its other values are fields.
 * Nested records, a structured payload among them, are flattened into fields named by their path
 * joined with "_" (for example resource_labels_zone); lists are kept as JSON text.
 */
public class GCPCodec implements Codec {
    private static final Logger LOG = LoggerFactory.getLogger(GCPCodec.class);
    public static final String NAME = "GCPCodec";
    static final String SOURCE = "gcp";
    private static final String FIELD_TEXT_PAYLOAD = "textPayload";
    private static final String FIELD_JSON_PAYLOAD = "jsonPayload";
    private static final String FIELD_PROTO_PAYLOAD = "protoPayload";

    private final ObjectMapper objectMapper;

    @Inject
    public GCPCodec(@Assisted Configuration configuration, ObjectMapper objectMapper) {
        this.objectMapper = objectMapper;
    }

    @Nullable
    @Override
    public Message decode(RawMessage rawMessage) {
        final JsonNode entry;
        try {
            entry = objectMapper.readTree(rawMessage.getPayload());
        } catch (IOException e) {
            LOG.error("Dropping a GCP log entry that is not JSON", e);
            return null;
        }
        final JsonNode payload = entry.hasNonNull(FIELD_TEXT_PAYLOAD) ? entry.get(FIELD_TEXT_PAYLOAD)
                : entry.hasNonNull(FIELD_JSON_PAYLOAD) ? entry.get(FIELD_JSON_PAYLOAD) : entry.path(FIELD_PROTO_PAYLOAD);
        final Message message = new Message(payload.isValueNode() ? payload.asText() : payload.toString(), SOURCE,
                DateTime.parse(entry.path(GCPTransport.TIME_COLUMN).asText()).withZone(DateTimeZone.UTC));
        entry.fields().forEachRemaining(field -> {
            if (!field.getKey().equals(FIELD_TEXT_PAYLOAD) && !field.getKey().equals(GCPTransport.TIME_COLUMN)) {
                addFields(message, field.getKey(), field.getValue());
            }
        });
        return message;
    }

    private static void addFields(Message message, String name, JsonNode value) {
        if (value.isObject()) {
            value.fields().forEachRemaining(field -> addFields(message, name + "_" + field.getKey(), field.getValue()));
        } else if (value.isArray()) {
            message.addField(name, value.toString());
        } else if (value.isNumber()) {
            message.addField(name, value.numberValue());
        } else if (value.isBoolean()) {
            message.addField(name, value.booleanValue());
        } else if (!value.isNull()) {
            message.addField(name, value.asText());
        }
    }

    @Override
    public String getName() {
        return NAME;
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
