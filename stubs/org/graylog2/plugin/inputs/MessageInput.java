package org.graylog2.plugin.inputs;

import org.graylog2.plugin.configuration.Configuration;

/**
 * Stand-in for the host server's input, created with a user's settings through its nested factory.
 */
public abstract class MessageInput {
    public interface Factory<M> {
        M create(Configuration configuration);
    }
}
