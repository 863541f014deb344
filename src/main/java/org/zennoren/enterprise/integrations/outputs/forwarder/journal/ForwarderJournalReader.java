package org.zennoren.enterprise.integrations.outputs.forwarder.journal;

import com.codahale.metrics.Meter;
import com.codahale.metrics.MetricRegistry;
import com.google.common.util.concurrent.AbstractExecutionThreadService;
import com.google.protobuf.InvalidProtocolBufferException;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;

import org.zennoren.enterprise.integrations.outputs.forwarder.OutputConfiguration;
import org.zennoren.enterprise.integrations.outputs.forwarder.grpc.ForwardMessageRequest;
import org.zennoren.enterprise.integrations.outputs.forwarder.grpc.ForwardMessageResponse;
import org.zennoren.enterprise.integrations.outputs.forwarder.grpc.GRPCStreamingSenderClient;
import org.graylog2.shared.journal.KafkaJournal;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reads the journal of a Forwarder output in batches of at most the read batch size and streams
 * each entry, stamped with its journal offset, to the Forwarder input. An entry is committed only
 * when the input reports success for its offset and every entry before it is committed too.
 * Entries the input has not confirmed within the request timeout are sent again, so a stream that
 * breaks loses none of them; the next batch is read once the current one is confirmed.
 */
public class ForwarderJournalReader extends AbstractExecutionThreadService {
    private static final Logger LOG = LoggerFactory.getLogger(ForwarderJournalReader.class);
    private static final long IDLE_WAIT_MS = 100;
    private static final String ACKNOWLEDGED_MESSAGES_METER = "acknowledgedMessages";

    private final ForwarderJournal journal;
    private final MetricRegistry metricRegistry;
    private final OutputConfiguration configuration;
    private final File certChainFile;
    private final String acknowledgedMessagesName;
    private final Meter acknowledgedMessages;

    /**
     * Entries sent and not yet confirmed, by journal offset. Also the lock for lastReadOffset.
     */
    private final TreeMap<Long, ForwardMessageRequest> unacknowledged = new TreeMap<>();
    private long lastReadOffset = -1;
    private GRPCStreamingSenderClient client;

    public ForwarderJournalReader(ForwarderJournal journal,
                                  MetricRegistry metricRegistry,
                                  String outputId,
                                  OutputConfiguration configuration,
                                  File certChainFile) {
        this.journal = journal;
        this.metricRegistry = metricRegistry;
        this.configuration = configuration;
        this.certChainFile = certChainFile;
        this.acknowledgedMessagesName = MetricRegistry.name(ForwarderJournalReader.class, outputId, ACKNOWLEDGED_MESSAGES_METER);
        this.acknowledgedMessages = metricRegistry.meter(acknowledgedMessagesName);
    }

    @Override
    protected void startUp() {
        journal.awaitRunning();
        client = new GRPCStreamingSenderClient(configuration.getHostname(),
                configuration.getPort(),
                configuration.getEnableCompression(),
                configuration.getRequestTimeout(),
                configuration.getEnableTls(),
                certChainFile);
        client.setServerResponseHandler(this::handleServerResponse);
    }

    @Override
    protected void run() throws InterruptedException {
        while (isRunning()) {
            final List<ForwardMessageRequest> requests;
            synchronized (unacknowledged) {
                if (unacknowledged.isEmpty()) {
                    readBatch();
                }
                requests = new ArrayList<>(unacknowledged.values());
                if (requests.isEmpty()) {
                    unacknowledged.wait(IDLE_WAIT_MS);
                    continue;
                }
            }
            for (ForwardMessageRequest request : requests) {
                if (!isRunning()) {
                    return;
                }
                client.send(request);
            }
            awaitResponses();
        }
    }

    private void readBatch() {
        for (KafkaJournal.JournalReadEntry entry : journal.read(configuration.getMaxReadBatchSize())) {
            lastReadOffset = entry.getOffset();
            try {
                unacknowledged.put(entry.getOffset(), ForwardMessageRequest.parseFrom(entry.getPayload())
                        .toBuilder()
                        .setJournalOffset(entry.getOffset())
                        .build());
            } catch (InvalidProtocolBufferException e) {
                // Skipped: it is committed with the entries after it.
                LOG.error("Dropping unreadable journal entry at offset [{}].", entry.getOffset(), e);
            }
        }
    }

    private void awaitResponses() throws InterruptedException {
        final long deadline = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(configuration.getRequestTimeout());
        synchronized (unacknowledged) {
            long left;
            while (!unacknowledged.isEmpty() && isRunning() && (left = deadline - System.nanoTime()) > 0) {
                TimeUnit.NANOSECONDS.timedWait(unacknowledged, left);
            }
            if (!unacknowledged.isEmpty() && isRunning()) {
                LOG.debug("[{}] messages were not confirmed within the request timeout; sending them again.", unacknowledged.size());
            }
        }
    }

    private void handleServerResponse(ForwardMessageResponse response) {
        if (!response.getMessageSuccess()) {
            LOG.warn("The Forwarder input failed to process message [{}] at journal offset [{}]; it will be sent again.",
                    response.getId(), response.getRequestJournalOffset());
            return;
        }
        synchronized (unacknowledged) {
            if (unacknowledged.remove(response.getRequestJournalOffset()) == null) {
                // The answer to an entry that was sent again.
                return;
            }
            acknowledgedMessages.mark();
            // Every entry before the oldest unconfirmed one is confirmed.
            journal.markJournalOffsetCommitted(unacknowledged.isEmpty() ? lastReadOffset : unacknowledged.firstKey() - 1);
            if (unacknowledged.isEmpty()) {
                unacknowledged.notifyAll();
            }
        }
    }

    @Override
    protected void triggerShutdown() {
        // Frees a send that waits for the stream and stops reconnecting.
        client.drain();
        synchronized (unacknowledged) {
            unacknowledged.notifyAll();
        }
    }

    @Override
    protected void shutDown() {
        client.shutdown();
        metricRegistry.remove(acknowledgedMessagesName);
    }
}
