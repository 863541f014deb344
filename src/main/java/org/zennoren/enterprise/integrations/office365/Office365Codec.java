/*
 * Decoding is the codec's one task. decode parses the raw payload into a JSON tree and takes the
 * Operation and CreationTime values as the message text and timestamp. Every other top-level
 * member goes to OktaSyslogCodec.addFields. A payload that does not parse is logged and yields
 * null, so no message is made from it. Factory and Config are what the input uses to build the
 * codec and to ask for its settings.
 */
package org.zennoren.enterprise.integrations.office365;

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
import org.zennoren.enterprise.integrations.okta.OktaSyslogCodec;

/**
 * Turns one Office 365 audit record, as the transport hands it on in JSON, into a message: its
 * operation is the message, its creation time (UTC where it names no zone) the timestamp, and its
 * other values are fields, flattened as the Okta codec does.
 */
public class Office365Codec implements Codec {
    private static final Logger LOG = LoggerFactory.getLogger(Office365Codec.class);
    public static final String NAME = "Office365Codec";
    static final String SOURCE = "office365";
    private static final String FIELD_OPERATION = "Operation";
    private static final String FIELD_CREATION_TIME = "CreationTime";

    private final ObjectMapper objectMapper;

    @Inject
    public Office365Codec(@Assisted Configuration configuration, ObjectMapper objectMapper) {
        this.objectMapper = objectMapper;
    }

    @Nullable
    @Override
    public Message decode(RawMessage rawMessage) {
        final JsonNode record;
        try {
            // readTree throws an IOException on malformed JSON, and that is the only failure
            // caught here.
            record = objectMapper.readTree(rawMessage.getPayload());
        } catch (IOException e) {
            LOG.error("Dropping an Office 365 audit record that is not JSON", e);
            return null;
        }
        // path, unlike get, returns a missing node rather than null for an absent key, so a record
        // without Operation gets an empty message text instead of a NullPointerException.
        final Message message = new Message(record.path(FIELD_OPERATION).asText(), SOURCE,
                new DateTime(record.path(FIELD_CREATION_TIME).asText(), DateTimeZone.UTC));
        record.fields().forEachRemaining(field -> {
            // The two values already used as text and timestamp are left out so they are not added
            // again as fields.
            if (!field.getKey().equals(FIELD_OPERATION) && !field.getKey().equals(FIELD_CREATION_TIME)) {
                OktaSyslogCodec.addFields(message, field.getKey(), field.getValue());
            }
        });
        return message;
    }

    @Override
    public String getName() {
        return NAME;
    }

    public interface Factory extends Codec.Factory<Office365Codec> {
        @Override
        Office365Codec create(Configuration configuration);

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
