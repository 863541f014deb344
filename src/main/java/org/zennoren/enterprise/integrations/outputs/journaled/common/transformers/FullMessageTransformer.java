/*
 * Reads the message's full_message field and stores it as the event's output string, or stores the
 * short message text when that field is not set.
 */
package org.zennoren.enterprise.integrations.outputs.journaled.common.transformers;

import org.zennoren.enterprise.integrations.outputs.journaled.common.buffers.output.GraylogMessageEvent;
import org.graylog2.plugin.Message;

/**
 * Sends the message's full text, the "full_message" field; a message without one sends its message
 * text.
 */
public class FullMessageTransformer extends AbstractOutputTransformer {
    public static final String NAME = "Full Message";
    static final String FIELD_FULL_MESSAGE = "full_message";

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public void transform(GraylogMessageEvent event) {
        final Message message = event.getMessage();
        // Only a null field falls back to the message text. Any other value is sent through its
        // toString, so a numeric field holding 42 is sent as "42".
        final Object fullMessage = message.getField(FIELD_FULL_MESSAGE);
        event.setOutputString(fullMessage == null ? message.getMessage() : fullMessage.toString());
    }
}
