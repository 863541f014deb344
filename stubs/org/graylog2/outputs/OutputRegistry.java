package org.graylog2.outputs;

import javax.inject.Singleton;

import org.graylog2.plugin.streams.Output;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stand-in for the host server's registry of running outputs. The plug-in only asks it to remove
 * an output, which it logs: the stand-in runs no outputs of its own.
 */
@Singleton
public class OutputRegistry {
    private static final Logger LOG = LoggerFactory.getLogger(OutputRegistry.class);

    public void removeOutput(Output output) {
        LOG.warn("Removing output [{}/{}].", output.getTitle(), output.getId());
    }
}
