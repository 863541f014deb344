/*
 * Holds the messages of one output in a Disruptor ring until they are journaled. insert publishes
 * each message into a reused event slot. A pool of JournalAppender workers takes the events, each
 * event going to one worker, and writes them to the journal. The ring starts on the first insert,
 * guarded by an atomic flag so it starts once. shutdown waits until the ring is drained. Several
 * threads may insert at once, because the ring uses multi-producer mode.
 */
package org.zennoren.enterprise.integrations.outputs.journaled.common.buffers.output;

import com.codahale.metrics.Meter;
import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.google.inject.assistedinject.Assisted;
import com.lmax.disruptor.BlockingWaitStrategy;
import com.lmax.disruptor.ExceptionHandler;
import com.lmax.disruptor.dsl.Disruptor;
import com.lmax.disruptor.dsl.ProducerType;

import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;

import org.zennoren.enterprise.integrations.outputs.journaled.common.journal.StreamOutputJournal;
import org.graylog2.plugin.LocalMetricRegistry;
import org.graylog2.plugin.Message;
import org.graylog2.plugin.streams.Output;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Pre-journal ring of one output: write() only inserts here, and the journal appenders write the
 * messages to the output's journal.
 */
public class StreamOutputBuffer {
    private static final Logger LOG = LoggerFactory.getLogger(StreamOutputBuffer.class);

    /**
     * Ring of reused events; the Disruptor requires ringSize to be a power of two.
     */
    private final Disruptor<GraylogMessageEvent> disruptor;
    /**
     * Marked once for each insert, in the output's own metric registry.
     */
    private final Meter incomingMessages;
    /**
     * Turns from false to true only once, on the first insert.
     */
    private final AtomicBoolean started = new AtomicBoolean(false);

    @Inject
    public StreamOutputBuffer(@Assisted StreamOutputJournal journal,
                              @Assisted LocalMetricRegistry metricRegistry,
                              @Assisted("ringSize") int ringSize,
                              @Assisted("handlers") int handlers,
                              @Assisted Output output,
                              JournalAppender.Factory journalAppenderFactory) {
        // Multi-producer mode lets insert run from several threads. The blocking wait strategy
        // parks idle workers instead of spinning.
        this.disruptor = new Disruptor<>(GraylogMessageEvent::new,
                                         ringSize,
                                         new ThreadFactoryBuilder().setDaemon(true)
                                                 .setNameFormat("stream-output-buffer-" + output.getId() + "-%d").build(),
                                         ProducerType.MULTI,
                                         new BlockingWaitStrategy());
        // Errors are only logged, so a worker moves on to the next event and a message whose write
        // failed is not written again.
        disruptor.setDefaultExceptionHandler(new ExceptionHandler<GraylogMessageEvent>() {
            @Override
            public void handleEventException(Throwable ex, long sequence, GraylogMessageEvent event) {
                LOG.error("Could not journal a message of output [{}/{}]", output.getTitle(), output.getId(), ex);
            }

            @Override
            public void handleOnStartException(Throwable ex) {
                LOG.error("Could not start the journal buffer of output [{}]", output.getId(), ex);
            }

            @Override
            public void handleOnShutdownException(Throwable ex) {
                LOG.error("Could not stop the journal buffer of output [{}]", output.getId(), ex);
            }
        });
        // Each worker gets its own appender, all writing to the same journal. With more than one
        // worker, writes run in parallel and journal order may differ from insert order.
        final JournalAppender[] appenders = new JournalAppender[handlers];
        for (int i = 0; i < handlers; i++) {
            appenders[i] = journalAppenderFactory.create(journal);
        }
        disruptor.handleEventsWithWorkerPool(appenders);
        // The name carries no output id because the registry is the output's own.
        this.incomingMessages = metricRegistry.meter("incomingMessages");
    }

    /**
     * publishEvent waits for a free slot when the ring is full, so a slow journal holds back the
     * callers of insert.
     */
    public void insert(Message message) {
        // Started by the first message, so an output that is refused while it is built starts no
        // threads.
        if (started.compareAndSet(false, true)) {
            disruptor.start();
        }
        incomingMessages.mark();
        // Only the message is set; setMessage also resets the slot's output string and filter flag
        // from its previous use.
        disruptor.getRingBuffer().publishEvent((event, sequence) -> event.setMessage(message));
    }

    /**
     * Returns once every inserted message has been written to the journal.
     */
    public void shutdown() {
        // Disruptor.shutdown waits until the workers have handled every published event, then
        // halts them.
        disruptor.shutdown();
    }

    public interface Factory {
        StreamOutputBuffer create(StreamOutputJournal journal,
                                  LocalMetricRegistry metricRegistry,
                                  @Assisted("ringSize") int ringSize,
                                  @Assisted("handlers") int handlers,
                                  Output output);
    }
}
