package org.zennoren.enterprise.integrations.outputs.forwarder.buffer;

import com.codahale.metrics.Meter;
import com.codahale.metrics.MetricRegistry;
import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.lmax.disruptor.BlockingWaitStrategy;
import com.lmax.disruptor.ExceptionHandler;
import com.lmax.disruptor.RingBuffer;
import com.lmax.disruptor.WorkHandler;
import com.lmax.disruptor.dsl.Disruptor;
import com.lmax.disruptor.dsl.ProducerType;

import java.util.Arrays;

import org.graylog2.plugin.Message;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The pre-journal buffer of a Forwarder output: a ring of the given size (a power of two) where
 * several encoders serialize messages at once, and the journalling handler then writes them to the
 * journal in the order they were inserted. Inserting blocks while the ring is full.
 */
public class JournalBuffer {
    private static final Logger LOG = LoggerFactory.getLogger(JournalBuffer.class);
    private static final String INCOMING_MESSAGES_METER = "incomingMessages";

    private final Disruptor<MessageEvent> disruptor;
    private final RingBuffer<MessageEvent> ringBuffer;
    private final MetricRegistry metricRegistry;
    private final String incomingMessagesName;
    private final Meter incomingMessages;

    @SuppressWarnings("unchecked")
    public JournalBuffer(ForwarderMessageSerializerHandler encoderHandler,
                         ForwarderJournallingMessageHandler messageHandler,
                         MetricRegistry metricRegistry,
                         String outputId,
                         int bufferSize,
                         int numberOfHandlers) {
        this.metricRegistry = metricRegistry;
        this.incomingMessagesName = MetricRegistry.name(JournalBuffer.class, outputId, INCOMING_MESSAGES_METER);
        this.incomingMessages = metricRegistry.meter(incomingMessagesName);

        disruptor = new Disruptor<>(MessageEvent::new, bufferSize,
                new ThreadFactoryBuilder().setNameFormat("forwarder-journal-buffer-" + outputId + "-%d").setDaemon(true).build(),
                ProducerType.MULTI, new BlockingWaitStrategy());
        // A message that cannot be serialized or journalled is logged and dropped; the handler
        // threads go on with the next one.
        disruptor.setDefaultExceptionHandler(new ExceptionHandler<MessageEvent>() {
            @Override
            public void handleEventException(Throwable ex, long sequence, MessageEvent event) {
                LOG.error("Unable to journal message [{}], dropping it.", event.getMessage() == null ? null : event.getMessage().getId(), ex);
                event.clear();
            }

            @Override
            public void handleOnStartException(Throwable ex) {
                LOG.error("Journal buffer handler failed to start.", ex);
            }

            @Override
            public void handleOnShutdownException(Throwable ex) {
                LOG.error("Journal buffer handler failed to shut down.", ex);
            }
        });
        final WorkHandler<MessageEvent>[] encoders = new WorkHandler[numberOfHandlers];
        Arrays.fill(encoders, encoderHandler);
        disruptor.handleEventsWithWorkerPool(encoders).then(messageHandler);
        ringBuffer = disruptor.start();
    }

    public void insert(Message message) {
        incomingMessages.mark();
        ringBuffer.publishEvent((event, sequence, m) -> event.setMessage(m), message);
    }

    /**
     * Waits until every inserted message has been journalled, then stops the handler threads.
     */
    public void shutdown() {
        disruptor.shutdown();
        metricRegistry.remove(incomingMessagesName);
    }

    /**
     * One slot of the ring: the message, then the request bytes the encoder made of it.
     */
    public static class MessageEvent {
        private Message message;
        private byte[] payload;

        public Message getMessage() {
            return message;
        }

        public void setMessage(Message message) {
            this.message = message;
        }

        public byte[] getPayload() {
            return payload;
        }

        public void setPayload(byte[] payload) {
            this.payload = payload;
        }

        void clear() {
            message = null;
            payload = null;
        }
    }
}
