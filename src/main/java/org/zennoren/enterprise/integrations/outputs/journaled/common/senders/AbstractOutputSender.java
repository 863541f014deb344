/*
 * Base for senders that run as LMAX Disruptor work handlers: onEvent receives each
 * GraylogMessageEvent, drops those flagged as filtered out, and passes the rest to the subclass's
 * doSend. Subclasses also supply doShutdown and a Config that extends the one here.
 */
package org.zennoren.enterprise.integrations.outputs.journaled.common.senders;

import com.lmax.disruptor.WorkHandler;

import org.zennoren.enterprise.integrations.outputs.journaled.common.buffers.output.GraylogMessageEvent;
import org.graylog2.plugin.configuration.Configuration;
import org.graylog2.plugin.configuration.ConfigurationRequest;
import org.graylog2.plugin.outputs.MessageOutput;
import org.graylog2.plugin.streams.Output;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractOutputSender implements WorkHandler<GraylogMessageEvent> {
    private static final Logger LOG = LoggerFactory.getLogger(AbstractOutputSender.class);

    /**
     * Kept for subclasses, which read their own settings from configuration.
     */
    protected final Configuration configuration;
    protected final Output output;

    protected AbstractOutputSender(final Configuration configuration, final Output output) {
        this.configuration = configuration;
        this.output = output;
    }

    public abstract void doSend(GraylogMessageEvent event) throws Exception;

    public abstract void doShutdown() throws Exception;

    @Override
    public void onEvent(final GraylogMessageEvent event) throws Exception {
        // Filtered events return before doSend is called, so subclasses only ever see events that
        // passed filtering.
        if (event.getFilterOut()) {
            LOG.trace("Skipping filtered event [{}]", event);
            return;
        }
        doSend(event);
    }

    /**
     * Returns the request from MessageOutput.Config unchanged; subclass Configs build their own
     * fields on top of it.
     */
    public static class Config extends MessageOutput.Config{

        @Override
        public ConfigurationRequest getRequestedConfiguration() {
            return super.getRequestedConfiguration();
        }
    }
}
