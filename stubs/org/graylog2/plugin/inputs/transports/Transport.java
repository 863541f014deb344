package org.graylog2.plugin.inputs.transports;

import org.graylog2.plugin.configuration.Configuration;
import org.graylog2.plugin.configuration.ConfigurationRequest;
import org.graylog2.plugin.inputs.MessageInput;
import org.graylog2.plugin.inputs.MisfireException;

/**
 * Stand-in for the host server's transport, which brings an input its raw messages: once launched
 * it hands each one to the input's processRawMessage until it is stopped.
 */
public interface Transport {
    void launch(MessageInput input) throws MisfireException;

    void stop();

    interface Factory<T extends Transport> {
        T create(Configuration configuration);

        Config getConfig();
    }

    interface Config {
        ConfigurationRequest getRequestedConfiguration();
    }
}
