package org.zennoren.enterprise.integrations.outputs.journaled.common.buffers.output;

import org.zennoren.enterprise.integrations.outputs.journaled.common.buffers.sender.SenderEvent;
import org.graylog2.plugin.Message;

/**
 * Disruptor event of both rings of a journaled output. In the sender ring the pipeline handler may
 * mark it filtered out, the transformer sets the output string and the sender reads it.
 */
public class GraylogMessageEvent implements SenderEvent {
    private Message message;
    private String outputString;
    private boolean filterOut;
    private long journalOffset;

    public Message getMessage() {
        return message;
    }

    /**
     * Ring slots are reused, so a new message starts with no output string and not filtered out.
     */
    @Override
    public void setMessage(Message message) {
        this.message = message;
        this.outputString = null;
        this.filterOut = false;
    }

    public String getOutputString() {
        return outputString;
    }

    public void setOutputString(String outputString) {
        this.outputString = outputString;
    }

    public boolean getFilterOut() {
        return filterOut;
    }

    public void setFilterOut(boolean filterOut) {
        this.filterOut = filterOut;
    }

    @Override
    public long getJournalOffset() {
        return journalOffset;
    }

    @Override
    public void setJournalOffset(long journalOffset) {
        this.journalOffset = journalOffset;
    }
}
