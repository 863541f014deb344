/*
 * Wires the Okta system log input together. The host creates it through the assisted-inject
 * Factory, which supplies the Configuration. That same configuration is passed to the injected
 * transport and codec factories. Config merges the transport's and codec's settings for the form,
 * and Descriptor supplies the display name.
 */
package org.zennoren.enterprise.integrations.okta;

import com.google.inject.assistedinject.Assisted;

import javax.inject.Inject;

import org.graylog2.plugin.configuration.Configuration;
import org.graylog2.plugin.inputs.MessageInput;

/**
 * Reads Okta's system log: the "Okta Log Events" transport polls it and the "OktaSyslogCodec"
 * decodes each event, both built with the input's settings.
 */
public class OktaSyslogInput extends MessageInput {
    public static final String NAME = "Okta Log Events";

    @Inject
    public OktaSyslogInput(@Assisted Configuration configuration,
                           OktaSyslogTransport.Factory transportFactory,
                           OktaSyslogCodec.Factory codecFactory,
                           Descriptor descriptor) {
        // The transport and codec are built here, before the base class receives them, so each
        // input gets its own pair bound to its own settings.
        super(configuration, transportFactory.create(configuration), codecFactory.create(configuration), descriptor);
    }

    public interface Factory extends MessageInput.Factory<OktaSyslogInput> {
        @Override
        OktaSyslogInput create(Configuration configuration);

        @Override
        Config getConfig();

        @Override
        Descriptor getDescriptor();
    }

    public static class Config extends MessageInput.Config {
        @Inject
        public Config(OktaSyslogTransport.Config transportConfig, OktaSyslogCodec.Config codecConfig) {
            // The input's requested settings are the transport's fields plus the codec's, and the
            // codec's ConfigurationRequest is empty.
            super(transportConfig, codecConfig);
        }
    }

    public static class Descriptor extends MessageInput.Descriptor {
        @Inject
        public Descriptor() {
            // NAME has the same text as the transport's NAME, so the input and its transport carry
            // one label.
            super(NAME);
        }
    }
}
