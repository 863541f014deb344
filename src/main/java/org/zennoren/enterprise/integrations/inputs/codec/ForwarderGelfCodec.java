/*
 * Decodes a GELF payload carried in a Forwarder request into a message. decode parses the raw
 * bytes again as a ForwardMessageRequest, reads the payload as a JSON tree, then builds the
 * message from the required text keys, the timestamp and the optional fields, in that order. Any
 * bad input ends in an unchecked exception rather than a null message.
 */
package org.zennoren.enterprise.integrations.inputs.codec;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.inject.assistedinject.Assisted;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Locale;
import java.util.Map;

import javax.annotation.Nullable;
import javax.inject.Inject;

import org.zennoren.enterprise.integrations.outputs.forwarder.grpc.ForwardMessageRequest;
import org.graylog2.plugin.Message;
import org.graylog2.plugin.configuration.Configuration;
import org.graylog2.plugin.configuration.ConfigurationRequest;
import org.graylog2.plugin.inputs.codecs.Codec;
import org.graylog2.plugin.journal.RawMessage;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

/**
 * Decodes a Forwarder request whose payload is a GELF message: "short_message" and "host" become
 * the message and source (both required), "timestamp" (seconds, with a fraction) the timestamp,
 * or the time of arrival when absent; "full_message", "level" and the additional fields (named
 * with a leading underscore, "_id" excepted) become fields.
 */
public class ForwarderGelfCodec implements Codec {
    public static final String NAME = "forwarder-gelf";
    public static final String PAYLOAD_TYPE = "gelf";

    private final ObjectMapper objectMapper;

    @Inject
    public ForwarderGelfCodec(@Assisted Configuration configuration, ObjectMapper objectMapper) {
        this.objectMapper = objectMapper;
    }

    @Nullable
    @Override
    public Message decode(RawMessage rawMessage) {
        // The raw message holds the whole request, not just the payload, so it is parsed again
        // here; bytes that are not a request raise IllegalArgumentException.
        final ForwardMessageRequest request = ForwarderCodec.parseRequest(rawMessage);
        final JsonNode gelf;
        try {
            // Malformed JSON is rethrown unchecked, so it reaches the transport's RuntimeException
            // handler like any other decoding failure.
            gelf = objectMapper.readTree(request.getPayload().toByteArray());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        // path() gives a missing node for an absent key, so isNumber() is false and the arrival
        // time is used; a timestamp sent as a string such as "1700000000" falls back the same way.
        final JsonNode timestamp = gelf.path("timestamp");
        final Message message = new Message(required(gelf, "short_message"), required(gelf, "host"),
                timestamp.isNumber()
                        ? new DateTime(Math.round(timestamp.asDouble() * 1000), DateTimeZone.UTC)
                        : rawMessage.getTimestamp());
        if (gelf.hasNonNull("full_message")) {
            message.addField("full_message", gelf.get("full_message").asText());
        }
        // Only an integer level is kept; 3.5 or "3" is dropped without error.
        if (gelf.path("level").isInt()) {
            message.addField("level", gelf.get("level").asInt());
        }
        // The length check skips a key that is just "_", which would leave an empty field name;
        // "_user_id": 42 becomes field user_id with the number 42, while a JSON null becomes the
        // text "null".
        for (Map.Entry<String, JsonNode> field : gelf.properties()) {
            if (field.getKey().startsWith("_") && !field.getKey().equals("_id") && field.getKey().length() > 1) {
                final JsonNode value = field.getValue();
                message.addField(field.getKey().substring(1),
                        value.isNumber() ? value.numberValue() : value.isBoolean() ? value.booleanValue() : value.asText());
            }
        }
        return message;
    }

    /**
     * Rejects a key that is absent, not a string (for example "host": 123), empty or only
     * whitespace, naming the key in the message.
     */
    private static String required(JsonNode gelf, String key) {
        final JsonNode value = gelf.get(key);
        if (value == null || !value.isTextual() || value.asText().isBlank()) {
            throw new IllegalArgumentException(String.format(Locale.US, "GELF message has no [%s]", key));
        }
        return value.asText();
    }

    @Override
    public String getName() {
        return NAME;
    }

    public interface Factory extends Codec.Factory<ForwarderGelfCodec> {
        @Override
        ForwarderGelfCodec create(Configuration configuration);

        @Override
        Config getConfig();
    }

    public static class Config implements Codec.Config {
        @Override
        public ConfigurationRequest getRequestedConfiguration() {
            return new ConfigurationRequest();
        }
    }
}
