/*
 * Stores the message's text, as it stands when transform runs, as the event's output string; it
 * adds no formatting of its own.
 */
package org.zennoren.enterprise.integrations.outputs.journaled.common.transformers;

import org.zennoren.enterprise.integrations.outputs.journaled.common.buffers.output.GraylogMessageEvent;

/**
 * Sends the message text as the output's pipeline left it.
 */
public class PipelineMessageTransformer extends AbstractOutputTransformer {
    public static final String NAME = "Pipeline Message";

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public void transform(GraylogMessageEvent event) {
        // The text is read when transform runs, so any rewrite made earlier by the pipeline stage
        // is what gets sent.
        event.setOutputString(event.getMessage().getMessage());
    }
}
