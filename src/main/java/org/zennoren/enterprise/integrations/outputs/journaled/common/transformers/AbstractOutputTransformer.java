package org.zennoren.enterprise.integrations.outputs.journaled.common.transformers;

import org.zennoren.enterprise.integrations.outputs.journaled.common.buffers.output.GraylogMessageEvent;
import org.graylog2.plugin.configuration.ConfigurationRequest;
import org.graylog2.plugin.outputs.MessageOutput;

/**
 * Turns an event's message into the output string that the senders send. The transform handler
 * picks one by the name the output's settings give.
 */
public abstract class AbstractOutputTransformer {
    public abstract String getName();

    public abstract void transform(GraylogMessageEvent event) throws Exception;

    public static class Config extends MessageOutput.Config {
        @Override
        public ConfigurationRequest getRequestedConfiguration() {
            return super.getRequestedConfiguration();
        }
    }
}
