package org.zennoren.enterprise.integrations.outputs.journaled.common.buffers.sender;

import org.graylog2.plugin.Message;

/**
 * An event of the sender buffer: a message read from the journal, with the journal offset that is
 * committed once the message has passed every stage.
 */
public interface SenderEvent {
    void setMessage(Message message);

    long getJournalOffset();

    void setJournalOffset(long journalOffset);
}
