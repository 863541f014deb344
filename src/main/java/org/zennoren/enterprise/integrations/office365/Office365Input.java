/*
 * Connects the transport and the codec to the host's input machinery. The constructor builds both
 * from their factories with the input's own configuration and passes them, with the descriptor, to
 * MessageInput.
 */
package org.zennoren.enterprise.integrations.office365;

import com.google.inject.assistedinject.Assisted;

import javax.inject.Inject;

import org.graylog2.plugin.configuration.Configuration;
import org.graylog2.plugin.inputs.MessageInput;

/**
 * Reads a tenant's Office 365 audit logs: the "Office 365 Log Events" transport polls the
 * management API and the "Office365Codec" decodes each record, both built with the input's
 * settings.
 */
public class Office365Input extends MessageInput {
    public static final String NAME = "Office 365 Log Events";

    @Inject
    public Office365Input(@Assisted Configuration configuration,
                          Office365Transport.Factory transportFactory,
                          Office365Codec.Factory codecFactory,
                          Descriptor descriptor) {
        // Both parts get the same Configuration object, so the transport and the codec read their
        // settings from one set of values.
        super(configuration, transportFactory.create(configuration), codecFactory.create(configuration), descriptor);
    }

    public interface Factory extends MessageInput.Factory<Office365Input> {
        @Override
        Office365Input create(Configuration configuration);

        @Override
        Config getConfig();

        @Override
        Descriptor getDescriptor();
    }

    public static class Config extends MessageInput.Config {
        @Inject
        public Config(Office365Transport.Config transportConfig, Office365Codec.Config codecConfig) {
            // The transport's and the codec's configs are handed together to the base Config.
            super(transportConfig, codecConfig);
        }
    }

    public static class Descriptor extends MessageInput.Descriptor {
        @Inject
        public Descriptor() {
            // The descriptor name is the same string as the transport's NAME.
            super(NAME);
        }
    }
}
