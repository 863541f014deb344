package org.zennoren.enterprise.integrations.outputs.forwarder.buffer;

import com.codahale.metrics.Counter;
import com.lmax.disruptor.EventHandler;
import com.lmax.disruptor.LifecycleAware;

import org.zennoren.enterprise.integrations.outputs.forwarder.journal.ForwarderJournal;

/**
 * The last stage of the journal buffer: writes each serialized message to the journal, in the
 * order the messages entered the buffer, and counts the bytes written.
 */
public class ForwarderJournallingMessageHandler implements EventHandler<JournalBuffer.MessageEvent>, LifecycleAware {
    private final Counter writtenBytesCounter;
    private final ForwarderJournal journal;

    public ForwarderJournallingMessageHandler(Counter writtenBytesCounter, ForwarderJournal journal) {
        this.writtenBytesCounter = writtenBytesCounter;
        this.journal = journal;
    }

    @Override
    public void onStart() {
        // The output starts the journal without waiting for it; nothing is written before it runs.
        journal.awaitRunning();
    }

    @Override
    public void onShutdown() {
    }

    @Override
    public void onEvent(JournalBuffer.MessageEvent event, long sequence, boolean endOfBatch) {
        final byte[] payload = event.getPayload();
        if (payload == null) {
            // The encoder dropped this message.
            return;
        }
        journal.write(payload);
        writtenBytesCounter.inc(payload.length);
        event.clear();
    }
}
