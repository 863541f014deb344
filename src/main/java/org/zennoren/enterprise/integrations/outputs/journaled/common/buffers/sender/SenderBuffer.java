/*
 * Runs the messages read from an output's journal through a Disruptor pipeline. The optional
 * pipeline, transform and sender stages are each a worker pool chained after the one before. Last
 * comes a single committer that marks journal offsets committed. The ring starts on the first
 * insert. Because the committer runs after every stage, an offset is committed only once all
 * stages have seen its event. shutdown drains the ring before it shuts the sender down.
 */
package org.zennoren.enterprise.integrations.outputs.journaled.common.buffers.sender;

import com.codahale.metrics.Meter;
import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.google.inject.assistedinject.Assisted;
import com.lmax.disruptor.BlockingWaitStrategy;
import com.lmax.disruptor.EventFactory;
import com.lmax.disruptor.EventHandler;
import com.lmax.disruptor.ExceptionHandler;
import com.lmax.disruptor.WorkHandler;
import com.lmax.disruptor.dsl.Disruptor;
import com.lmax.disruptor.dsl.EventHandlerGroup;
import com.lmax.disruptor.dsl.ProducerType;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.annotation.Nullable;
import javax.inject.Inject;

import org.zennoren.enterprise.integrations.outputs.journaled.common.journal.StreamOutputJournal;
import org.zennoren.enterprise.integrations.outputs.journaled.common.senders.AbstractOutputSender;
import org.zennoren.enterprise.integrations.outputs.journaled.common.transformers.PipelineHandler;
import org.zennoren.enterprise.integrations.outputs.journaled.common.transformers.TransformHandler;
import org.graylog2.plugin.LocalMetricRegistry;
import org.graylog2.plugin.Message;
import org.graylog2.plugin.streams.Output;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Post-journal ring of one output. Each message read from the journal passes the pipeline handler,
 * the transform handler and the sender, each stage only if it is given; then its journal offset is
 * committed, in journal order, so a message is committed only after every stage has handled it.
 */
public class SenderBuffer<T extends SenderEvent> {
    private static final Logger LOG = LoggerFactory.getLogger(SenderBuffer.class);

    /**
     * Pipeline ending in the committer; events come from the reused slots of eventFactory.
     */
    private final Disruptor<T> disruptor;
    /**
     * Kept so shutdown can stop it once the ring is drained; null when no sender stage exists.
     */
    private final AbstractOutputSender sender;
    private final AtomicBoolean started = new AtomicBoolean(false);

    @Inject
    @SuppressWarnings("unchecked")
    public SenderBuffer(@Assisted Output output,
                        @Assisted EventFactory<T> eventFactory,
                        @Assisted @Nullable PipelineHandler pipelineHandler,
                        @Assisted @Nullable TransformHandler transformHandler,
                        @Assisted("sender") @Nullable AbstractOutputSender sender,
                        @Assisted SenderConfiguration senderConfig,
                        @Assisted LocalMetricRegistry localMetricRegistry,
                        @Assisted StreamOutputJournal journal) {
        this.sender = sender;
        // Single-producer mode allows insert from only one thread at a time. The send buffer size
        // must be a power of two, as the Disruptor requires.
        this.disruptor = new Disruptor<>(eventFactory,
                                         senderConfig.getSendBufferSize(),
                                         new ThreadFactoryBuilder().setDaemon(true)
                                                 .setNameFormat("sender-buffer-" + output.getId() + "-%d").build(),
                                         ProducerType.SINGLE,
                                         new BlockingWaitStrategy());
        // A failure is only logged and the event goes on to the later stages, so its offset is
        // committed like any other.
        disruptor.setDefaultExceptionHandler(new ExceptionHandler<T>() {
            @Override
            public void handleEventException(Throwable ex, long sequence, T event) {
                LOG.error("Could not send a message of output [{}/{}]", output.getTitle(), output.getId(), ex);
            }

            @Override
            public void handleOnStartException(Throwable ex) {
                LOG.error("Could not start the sender buffer of output [{}]", output.getId(), ex);
            }

            @Override
            public void handleOnShutdownException(Throwable ex) {
                LOG.error("Could not stop the sender buffer of output [{}]", output.getId(), ex);
            }
        });

        // The pipeline and transform stages get one worker each, and the sender gets
        // send_buffer_senders workers. Null stages are skipped, so with all three null the
        // committer alone reads the ring.
        EventHandlerGroup<T> stages = addStage(null, pipelineHandler, 1);
        stages = addStage(stages, transformHandler, 1);
        stages = addStage(stages, sender, senderConfig.getSendBufferSenders());

        // Counts every event that reaches the committer, including filtered ones.
        final Meter handledMessages = localMetricRegistry.meter("handledMessages");
        // A single handler sees events in ring order. It commits only at the end of a batch: for
        // offsets 10, 11 and 12 arriving together, only 12 is committed, which covers the two
        // before it.
        final EventHandler<T> committer = (event, sequence, endOfBatch) -> {
            handledMessages.mark();
            if (endOfBatch) {
                journal.markJournalOffsetCommitted(event.getJournalOffset());
            }
        };
        // stages is null only if no handler was given.
        if (stages == null) {
            disruptor.handleEventsWith(committer);
        } else {
            stages.then(committer);
        }
    }

    /**
     * The stage's handlers are typed to the output's event, which is T for every output.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private EventHandlerGroup<T> addStage(EventHandlerGroup<T> previous, WorkHandler<?> handler, int workers) {
        if (handler == null) {
            return previous;
        }
        final WorkHandler[] pool = new WorkHandler[workers];
        Arrays.fill(pool, handler);
        return previous == null ? disruptor.handleEventsWithWorkerPool(pool) : previous.thenHandleEventsWithWorkerPool(pool);
    }

    /**
     * Offsets must be given in journal order, because the committer commits the last offset of
     * each batch.
     */
    public void insert(Message message, long journalOffset) {
        // Started by the first message, so an output that is refused while it is built starts no
        // threads.
        if (started.compareAndSet(false, true)) {
            // Only the caller that flips the flag starts the Disruptor, even when inserts race.
            disruptor.start();
        }
        // publishEvent waits for a free slot when the ring is full, which holds back the journal
        // reader.
        disruptor.getRingBuffer().publishEvent((event, sequence) -> {
            event.setMessage(message);
            event.setJournalOffset(journalOffset);
        });
    }

    /**
     * Returns once every inserted message has passed all stages, then shuts the sender down.
     */
    public void shutdown() {
        // Waits until every published event has passed all stages and the committer, so the sender
        // is not shut down while events still use it.
        disruptor.shutdown();
        if (sender != null) {
            try {
                // A failing sender shutdown is logged, not thrown, so shutdown always returns
                // normally.
                sender.doShutdown();
            } catch (Exception e) {
                LOG.error("Could not shut down sender", e);
            }
        }
    }

    /**
     * Assisted-inject factory; each argument maps to the constructor parameter with the same type
     * and name.
     */
    public interface Factory<T extends SenderEvent> {
        SenderBuffer<T> create(@Assisted Output output,
                               @Assisted EventFactory<T> eventFactory,
                               @Assisted PipelineHandler pipelineHandler,
                               @Assisted TransformHandler transformHandler,
                               @Assisted("sender") AbstractOutputSender sender,
                               @Assisted SenderConfiguration senderConfig,
                               @Assisted LocalMetricRegistry localMetricRegistry,
                               @Assisted StreamOutputJournal journal);
    }
}
