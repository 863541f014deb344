package org.graylog2.plugin.inputs.transports;

import org.graylog2.plugin.configuration.Configuration;

/**
 * Stand-in for the host server's transport, which brings an input its raw messages.
 */
public interface Transport {
    interface Factory<T extends Transport> {
        T create(Configuration configuration);
    }
}
