package org.graylog2.plugin.inputs.codecs;

import org.graylog2.plugin.configuration.Configuration;

/**
 * Stand-in for the host server's codec, which turns an input's raw messages into messages.
 */
public interface Codec {
    interface Factory<C> {
        C create(Configuration configuration);
    }
}
