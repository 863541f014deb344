package org.zennoren.enterprise.integrations.gmail;

import com.google.inject.assistedinject.Assisted;

import javax.inject.Inject;

import org.graylog2.plugin.configuration.Configuration;
import org.graylog2.plugin.inputs.MessageInput;

/**
 * Reads the Gmail logs a Google Workspace exports to BigQuery: the "Gmail Log Events" transport
 * polls the tables and the "GmailCodec" decodes each row, both built with the input's settings.
 */
public class GmailInput extends MessageInput {
    public static final String NAME = "Gmail Log Events";

    @Inject
    public GmailInput(@Assisted Configuration configuration,
                      GmailTransport.Factory transportFactory,
                      GmailCodec.Factory codecFactory,
                      Descriptor descriptor) {
        super(configuration, transportFactory.create(configuration), codecFactory.create(configuration), descriptor);
    }

    public interface Factory extends MessageInput.Factory<GmailInput> {
        @Override
        GmailInput create(Configuration configuration);

        @Override
        Config getConfig();

        @Override
        Descriptor getDescriptor();
    }

    public static class Config extends MessageInput.Config {
        @Inject
        public Config(GmailTransport.Config transportConfig, GmailCodec.Config codecConfig) {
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
