package org.zennoren.enterprise.integrations.outputs.journaled.common.buffers.output;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.inject.assistedinject.Assisted;
import com.lmax.disruptor.WorkHandler;

import javax.inject.Inject;

import org.zennoren.enterprise.integrations.outputs.journaled.common.journal.StreamOutputJournal;

/**
 * Handler of the pre-journal ring: writes each message's fields as JSON to the output's journal.
 */
public class JournalAppender implements WorkHandler<GraylogMessageEvent> {
    private final StreamOutputJournal journal;
    private final ObjectMapper objectMapper;

    @Inject
    public JournalAppender(@Assisted StreamOutputJournal journal, ObjectMapper objectMapper) {
        this.journal = journal;
        this.objectMapper = objectMapper;
    }

    @Override
    public void onEvent(GraylogMessageEvent event) throws Exception {
        // The output starts its journal without waiting, so the first messages wait here until it
        // runs.
        journal.awaitRunning();
        journal.write(objectMapper.writeValueAsBytes(event.getMessage().getFields()));
    }

    public interface Factory {
        JournalAppender create(StreamOutputJournal journal);
    }
}
