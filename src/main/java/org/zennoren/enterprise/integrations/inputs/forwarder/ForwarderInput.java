/*
 * Joins the gRPC transport and the Forwarder codec into one input, both created from the same
 * configuration passed to the constructor.
 */
package org.zennoren.enterprise.integrations.inputs.forwarder;

import com.google.inject.assistedinject.Assisted;

import javax.inject.Inject;

import org.zennoren.enterprise.integrations.inputs.codec.ForwarderCodec;
import org.graylog2.plugin.configuration.Configuration;
import org.graylog2.plugin.inputs.MessageInput;

/**
 * Receives the messages that Forwarder outputs stream to it over gRPC.
 */
public class ForwarderInput extends MessageInput {
    public static final String NAME = "Forwarder Input";

    @Inject
    public ForwarderInput(@Assisted Configuration configuration,
                          GRPCTransport.Factory transportFactory,
                          ForwarderCodec.Factory codecFactory,
                          Descriptor descriptor) {
        super(configuration, transportFactory.create(configuration), codecFactory.create(configuration), descriptor);
    }

    public interface Factory extends MessageInput.Factory<ForwarderInput> {
        @Override
        ForwarderInput create(Configuration configuration);

        @Override
        Config getConfig();

        @Override
        Descriptor getDescriptor();
    }

    public static class Descriptor extends MessageInput.Descriptor {
        public Descriptor() {
            super(NAME);
        }
    }

    /**
     * The settings form is assembled from each factory's own Config, so the transport's listen and
     * TLS fields appear and the codec adds none.
     */
    public static class Config extends MessageInput.Config {
        @Inject
        public Config(GRPCTransport.Factory transportFactory, ForwarderCodec.Factory codecFactory) {
            super(transportFactory.getConfig(), codecFactory.getConfig());
        }
    }
}
