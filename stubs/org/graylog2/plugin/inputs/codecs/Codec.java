package org.graylog2.plugin.inputs.codecs;

import javax.annotation.Nullable;

import org.graylog2.plugin.Message;
import org.graylog2.plugin.configuration.Configuration;
import org.graylog2.plugin.configuration.ConfigurationRequest;
import org.graylog2.plugin.journal.RawMessage;

/**
 * Stand-in for the host server's codec, which turns an input's raw messages into messages. A
 * codec that gives null for a raw message drops it.
 */
public interface Codec {
    @Nullable
    Message decode(RawMessage rawMessage);

    String getName();

    interface Factory<C> {
        C create(Configuration configuration);

        Config getConfig();
    }

    interface Config {
        ConfigurationRequest getRequestedConfiguration();
    }
}
