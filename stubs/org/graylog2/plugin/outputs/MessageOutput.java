package org.graylog2.plugin.outputs;

import java.util.List;

import org.graylog2.plugin.Message;
import org.graylog2.plugin.configuration.ConfigurationRequest;
import org.graylog2.plugin.configuration.Configuration;
import org.graylog2.plugin.streams.Output;
import org.graylog2.plugin.streams.Stream;

/**
 * Stand-in for the host server's output: created with a user's settings through its factory, it
 * is handed messages until it is stopped.
 */
public interface MessageOutput {
    void stop();

    boolean isRunning();

    void write(Message message) throws Exception;

    void write(List<Message> messages) throws Exception;

    interface Factory2<T> {
        T create(Output output, Stream stream, Configuration configuration);

        Config getConfig();

        Descriptor getDescriptor();
    }

    class Config {
        public ConfigurationRequest getRequestedConfiguration() {
            return new ConfigurationRequest();
        }
    }

    class Descriptor {
        public Descriptor(String name, boolean exclusive, String linkToDocs, String humanName) {
        }
    }
}
