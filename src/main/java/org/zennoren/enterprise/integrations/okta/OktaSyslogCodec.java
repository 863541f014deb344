package org.zennoren.enterprise.integrations.okta;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.inject.assistedinject.Assisted;

import java.io.IOException;
import java.util.Map;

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
 * Turns one Okta system log event, as the transport hands it on in JSON, into a message: its
 * display message is the message, its published time the timestamp, and its other values are
 * fields. Nested objects are flattened into fields named by their path joined with "_" (for
 * example actor_alternateId); lists are kept as JSON text; null values are left out.
 */
public class OktaSyslogCodec implements Codec {
    private static final Logger LOG = LoggerFactory.getLogger(OktaSyslogCodec.class);
    public static final String NAME = "OktaSyslogCodec";
    static final String SOURCE = "okta";
    private static final String FIELD_DISPLAY_MESSAGE = "displayMessage";
    private static final String FIELD_PUBLISHED = "published";

    private final ObjectMapper objectMapper;

    @Inject
    public OktaSyslogCodec(@Assisted Configuration configuration, ObjectMapper objectMapper) {
        this.objectMapper = objectMapper;
    }

    @Nullable
    @Override
    public Message decode(RawMessage rawMessage) {
        final JsonNode event;
        try {
            event = objectMapper.readTree(rawMessage.getPayload());
        } catch (IOException e) {
            LOG.error("Dropping an Okta log event that is not JSON", e);
            return null;
        }
        final Message message = new Message(event.path(FIELD_DISPLAY_MESSAGE).asText(), SOURCE,
                DateTime.parse(event.path(FIELD_PUBLISHED).asText()).withZone(DateTimeZone.UTC));
        event.fields().forEachRemaining(field -> {
            if (!field.getKey().equals(FIELD_DISPLAY_MESSAGE) && !field.getKey().equals(FIELD_PUBLISHED)) {
                addFields(message, field.getKey(), field.getValue());
            }
        });
        return message;
    }

    /**
     * Adds a JSON value to the message under the given name, flattened as described above.
     */
    public static void addFields(Message message, String name, JsonNode value) {
        if (value.isObject()) {
            value.fields().forEachRemaining((Map.Entry<String, JsonNode> field) ->
                    addFields(message, name + "_" + field.getKey(), field.getValue()));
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

    public interface Factory extends Codec.Factory<OktaSyslogCodec> {
        @Override
        OktaSyslogCodec create(Configuration configuration);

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
