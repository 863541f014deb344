package org.zennoren.enterprise.integrations.gcp;

import com.google.inject.assistedinject.Assisted;

import javax.inject.Inject;

import org.graylog2.plugin.configuration.Configuration;
import org.graylog2.plugin.inputs.MessageInput;

/**
 * Reads Cloud Logging entries that a GCP project's log sink exports to a BigQuery table: the "GCP
 * Log Events" transport polls the table and the "GCPCodec" decodes each entry, both built with the
 * input's settings.
 */
public class GCPInput extends MessageInput {
    public static final String NAME = "GCP Log Events";

    @Inject
    public GCPInput(@Assisted Configuration configuration,
                    GCPTransport.Factory transportFactory,
                    GCPCodec.Factory codecFactory,
                    Descriptor descriptor) {
        super(configuration, transportFactory.create(configuration), codecFactory.create(configuration), descriptor);
    }

    public interface Factory extends MessageInput.Factory<GCPInput> {
        @Override
        GCPInput create(Configuration configuration);

        @Override
        Config getConfig();

        @Override
        Descriptor getDescriptor();
    }

    public static class Config extends MessageInput.Config {
        @Inject
        public Config(GCPTransport.Config transportConfig, GCPCodec.Config codecConfig) {
            super(transportConfig, codecConfig);
        }
    }

    public static class Descriptor extends MessageInput.Descriptor {
        @Inject
        public Descriptor() {
            super(NAME);
        }
    }
}
