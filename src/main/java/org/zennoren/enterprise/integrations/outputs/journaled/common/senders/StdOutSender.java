/*
 * A sender that prints each unfiltered event's output string to standard output, one line per
 * event, after logging it at trace level. It keeps no state of its own, so shutdown has nothing to
 * do, and its Config adds no fields to the base request.
 */
package org.zennoren.enterprise.integrations.outputs.journaled.common.senders;

import com.google.inject.assistedinject.Assisted;

import javax.inject.Inject;
import javax.inject.Named;

import org.zennoren.enterprise.integrations.outputs.journaled.common.buffers.output.GraylogMessageEvent;
import org.graylog2.plugin.configuration.Configuration;
import org.graylog2.plugin.configuration.ConfigurationRequest;
import org.graylog2.plugin.streams.Output;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Named("sender")
@SuppressWarnings("unused")
public class StdOutSender extends AbstractOutputSender {
    private static final Logger LOG = LoggerFactory.getLogger(StdOutSender.class);

    @Inject
    public StdOutSender(@Assisted final Configuration configuration, @Assisted final Output output) {
        super(configuration, output);
    }

    @Override
    public void doSend(final GraylogMessageEvent event) throws Exception {
        // Prints getOutputString as given rather than formatting the Message itself.
        final String outputString = event.getOutputString();
        LOG.trace("Called with event [{}]", outputString);
        // println adds the line break and PrintStream synchronizes it, so concurrent handlers
        // print whole lines rather than interleaved text.
        System.out.println(outputString);
    }

    @Override
    public void doShutdown() {

    }

    public static class Config extends AbstractOutputSender.Config {
        @Override
        public ConfigurationRequest getRequestedConfiguration() {
            return super.getRequestedConfiguration();
        }
    }


}
