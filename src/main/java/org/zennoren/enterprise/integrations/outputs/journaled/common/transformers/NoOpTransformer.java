package org.zennoren.enterprise.integrations.outputs.journaled.common.transformers;

import org.zennoren.enterprise.integrations.outputs.journaled.common.buffers.output.GraylogMessageEvent;

/**
 * Leaves the output string unset, for senders that read the message's fields themselves.
 */
public class NoOpTransformer extends AbstractOutputTransformer {
    public static final String NAME = "No-Op";

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public void transform(GraylogMessageEvent event) {
    }
}
