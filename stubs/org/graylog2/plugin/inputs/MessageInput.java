package org.graylog2.plugin.inputs;

import java.util.UUID;
import java.util.function.Consumer;

import org.graylog2.plugin.Message;
import org.graylog2.plugin.configuration.Configuration;
import org.graylog2.plugin.configuration.ConfigurationRequest;
import org.graylog2.plugin.inputs.codecs.Codec;
import org.graylog2.plugin.inputs.transports.Transport;
import org.graylog2.plugin.journal.RawMessage;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stand-in for the host server's input: created with a user's settings through its nested
 * factory, it joins a transport and a codec. Launched, its transport hands it raw messages; the
 * codec decodes each and the decoded message goes to the host's message handler. Errors the input
 * reports are logged and kept.
 */
public abstract class MessageInput {
    private static final Logger LOG = LoggerFactory.getLogger(MessageInput.class);

    private final Transport transport;
    private final Codec codec;
    private final Descriptor descriptor;
    private String id = UUID.randomUUID().toString();
    private volatile Consumer<Message> messageHandler = message -> LOG.debug("Decoded message {}", message.getFields());
    private volatile String lastError;

    protected MessageInput(Configuration configuration, Transport transport, Codec codec, Descriptor descriptor) {
        this.transport = transport;
        this.codec = codec;
        this.descriptor = descriptor;
    }

    public void launch() throws MisfireException {
        transport.launch(this);
    }

    public void stop() {
        transport.stop();
    }

    /**
     * This stub decodes at once and hands the message to the handler. The host instead passes the
     * raw message to its input buffer, where it is journalled and decoded later.
     */
    public void processRawMessage(RawMessage rawMessage) {
        final Message message = codec.decode(rawMessage);
        if (message != null) {
            messageHandler.accept(message);
        }
    }

    public void reportError(String error) {
        LOG.error("Input [{}] {}: {}", descriptor.getName(), id, error);
        lastError = error;
    }

    public String getLastError() {
        return lastError;
    }

    public void setMessageHandler(Consumer<Message> messageHandler) {
        this.messageHandler = messageHandler;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return descriptor.getName();
    }

    public interface Factory<M> {
        M create(Configuration configuration);

        Config getConfig();

        Descriptor getDescriptor();
    }

    /**
     * An input's settings are its transport's and its codec's.
     */
    public static class Config {
        private final Transport.Config transportConfig;
        private final Codec.Config codecConfig;

        public Config(Transport.Config transportConfig, Codec.Config codecConfig) {
            this.transportConfig = transportConfig;
            this.codecConfig = codecConfig;
        }

        public ConfigurationRequest getRequestedConfiguration() {
            final ConfigurationRequest request = new ConfigurationRequest();
            request.addFields(transportConfig.getRequestedConfiguration().getFields().values());
            request.addFields(codecConfig.getRequestedConfiguration().getFields().values());
            return request;
        }
    }

    public static class Descriptor {
        private final String name;

        public Descriptor(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }
    }
}
