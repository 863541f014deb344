package org.zennoren.enterprise.integrations.inputs.codec;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.inject.assistedinject.Assisted;
import com.google.protobuf.InvalidProtocolBufferException;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Locale;
import java.util.Map;

import javax.annotation.Nullable;
import javax.inject.Inject;

import org.zennoren.enterprise.integrations.outputs.forwarder.buffer.ForwarderMessageSerializerHandler;
import org.zennoren.enterprise.integrations.outputs.forwarder.grpc.ForwardMessageRequest;
import org.graylog2.jackson.TypeReferences;
import org.graylog2.plugin.Message;
import org.graylog2.plugin.configuration.Configuration;
import org.graylog2.plugin.configuration.ConfigurationRequest;
import org.graylog2.plugin.inputs.codecs.Codec;
import org.graylog2.plugin.journal.RawMessage;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

/**
 * Decodes the requests a Forwarder output sends: a payload written by the output's serializer
 * becomes the same message again (its id, message, source, timestamp and fields; times as epoch
 * milliseconds come back in UTC), and a GELF payload goes to the GELF codec. The request's payload
 * type says which it is; a payload this codec cannot read raises an exception, so the input
 * reports a failure to the output.
 */
public class ForwarderCodec implements Codec {
    public static final String NAME = "Forwarder";

    private final ObjectMapper objectMapper;
    private final ForwarderGelfCodec gelfCodec;

    @Inject
    public ForwarderCodec(@Assisted Configuration configuration,
                          ObjectMapper objectMapper,
                          ForwarderGelfCodec.Factory gelfCodecFactory) {
        this.objectMapper = objectMapper;
        this.gelfCodec = gelfCodecFactory.create(configuration);
    }

    @Nullable
    @Override
    public Message decode(RawMessage rawMessage) {
        final ForwardMessageRequest request = parseRequest(rawMessage);
        switch (request.getPayloadType()) {
            case ForwarderMessageSerializerHandler.PAYLOAD_TYPE:
                return decodeMessage(request);
            case ForwarderGelfCodec.PAYLOAD_TYPE:
                return gelfCodec.decode(rawMessage);
            default:
                throw new IllegalArgumentException(String.format(Locale.US, "Unknown payload type [%s]", request.getPayloadType()));
        }
    }

    private Message decodeMessage(ForwardMessageRequest request) {
        final Map<String, Object> fields;
        try {
            fields = objectMapper.readValue(request.getPayload().toByteArray(), TypeReferences.MAP_STRING_OBJECT);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        final Object timestamp = fields.remove(Message.FIELD_TIMESTAMP);
        if (!(timestamp instanceof Number)) {
            throw new IllegalArgumentException("The message has no timestamp");
        }
        final Message message = new Message((String) fields.remove(Message.FIELD_MESSAGE),
                (String) fields.remove(Message.FIELD_SOURCE),
                new DateTime(((Number) timestamp).longValue(), DateTimeZone.UTC));
        fields.forEach(message::addField);
        return message;
    }

    /**
     * The request a raw message of the Forwarder transport carries.
     */
    static ForwardMessageRequest parseRequest(RawMessage rawMessage) {
        try {
            return ForwardMessageRequest.parseFrom(rawMessage.getPayload());
        } catch (InvalidProtocolBufferException e) {
            throw new IllegalArgumentException("The raw message is not a Forwarder request", e);
        }
    }

    @Override
    public String getName() {
        return NAME;
    }

    public interface Factory extends Codec.Factory<ForwarderCodec> {
        @Override
        ForwarderCodec create(Configuration configuration);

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
