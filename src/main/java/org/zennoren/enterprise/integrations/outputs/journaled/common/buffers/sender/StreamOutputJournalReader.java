/*
 * Runs on its own service thread. startUp waits for the journal. run then keeps reading up to 500
 * entries at a time, turns each JSON payload back into a Message and inserts it, with its offset,
 * into the sender buffer. When the journal yields nothing, it sleeps 100 ms and tries again.
 * Offsets are committed by the sender buffer, not here. An entry that cannot be decoded is logged
 * and skipped.
 */
package org.zennoren.enterprise.integrations.outputs.journaled.common.buffers.sender;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.util.concurrent.AbstractExecutionThreadService;
import com.google.inject.assistedinject.Assisted;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;

import org.zennoren.enterprise.integrations.outputs.journaled.common.journal.StreamOutputJournal;
import org.graylog2.jackson.TypeReferences;
import org.graylog2.plugin.Message;
import org.graylog2.plugin.streams.Output;
import org.graylog2.shared.journal.KafkaJournal;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Service that reads the output's journal, from the entry after the last committed one, and hands
 * each message on to the sender buffer, which commits it once it has been handled.
 */
public class StreamOutputJournalReader<T extends SenderEvent> extends AbstractExecutionThreadService {
    private static final Logger LOG = LoggerFactory.getLogger(StreamOutputJournalReader.class);
    /**
     * Largest number of entries taken from the journal in one read.
     */
    private static final int MAX_READ_BATCH_SIZE = 500;
    /**
     * Pause after an empty read, so an idle journal is not polled in a tight loop.
     */
    private static final long IDLE_WAIT_MILLIS = 100;

    private final StreamOutputJournal journal;
    private final Output output;
    private final SenderBuffer<T> senderBuffer;
    private final ObjectMapper objectMapper;

    @Inject
    public StreamOutputJournalReader(@Assisted StreamOutputJournal journal,
                                     @Assisted Output output,
                                     @Assisted SenderBuffer<T> senderBuffer,
                                     ObjectMapper objectMapper) {
        this.journal = journal;
        this.output = output;
        this.senderBuffer = senderBuffer;
        this.objectMapper = objectMapper;
    }

    @Override
    protected void startUp() {
        // The output starts the journal and this reader together; reading waits for the journal.
        journal.awaitRunning();
    }

    @Override
    protected void run() throws Exception {
        // isRunning turns false once a stop is requested, but a sleep or an insert blocked on a
        // full ring delays the check.
        while (isRunning()) {
            final List<KafkaJournal.JournalReadEntry> entries = journal.read(MAX_READ_BATCH_SIZE);
            if (entries.isEmpty()) {
                // An interrupt here leaves run with InterruptedException, which fails the service.
                Thread.sleep(IDLE_WAIT_MILLIS);
                continue;
            }
            for (KafkaJournal.JournalReadEntry entry : entries) {
                try {
                    // insert waits while the sender buffer is full, so reading keeps pace with
                    // sending.
                    senderBuffer.insert(toMessage(entry.getPayload()), entry.getOffset());
                } catch (IOException | RuntimeException e) {
                    LOG.error("Skipping unreadable journal entry {} of output [{}/{}]",
                              entry.getOffset(), output.getTitle(), output.getId(), e);
                }
            }
        }
    }

    /**
     * Rebuilds a message from the fields the journal appender wrote; the timestamp was written as
     * epoch milliseconds.
     */
    private Message toMessage(byte[] payload) throws IOException {
        // Jackson returns a mutable map, which the removals below need.
        final Map<String, Object> fields = objectMapper.readValue(payload, TypeReferences.MAP_STRING_OBJECT);
        // The three core fields are removed so they are not added again as extra fields. Example:
        // {"message":"hi","source":"h1","timestamp":1000,"level":3} becomes a message "hi" from h1
        // at 1000 ms after the epoch in UTC, plus field level=3.
        final Message message = new Message((String) fields.remove(Message.FIELD_MESSAGE),
                                            (String) fields.remove(Message.FIELD_SOURCE),
                                            new DateTime(((Number) fields.remove(Message.FIELD_TIMESTAMP)).longValue(), DateTimeZone.UTC));
        // Every field still in the map, such as the message id, is copied onto the message.
        fields.forEach(message::addField);
        return message;
    }

    @Override
    protected String serviceName() {
        // Guava uses this name for the service's thread, so each output's reader can be told
        // apart.
        return "stream-output-journal-reader-" + output.getId();
    }

    /**
     * Assisted-inject factory; the ObjectMapper comes from injection.
     */
    public interface Factory<T extends SenderEvent> {
        StreamOutputJournalReader<T> create(StreamOutputJournal journal, Output output, SenderBuffer<T> senderBuffer);
    }
}
