package org.zennoren.enterprise.integrations.outputs.forwarder.journal;

import com.codahale.metrics.MetricRegistry;
import com.github.joschi.jadconfig.util.Size;

import java.nio.file.Path;
import java.util.concurrent.ScheduledExecutorService;

import org.graylog2.plugin.ServerStatus;
import org.graylog2.shared.journal.KafkaJournal;
import org.joda.time.Duration;

/**
 * Disk journal of one Forwarder output, built on the shared Kafka-based journal like the
 * stream-output journal. Its metrics are named after the output id.
 */
public class ForwarderJournal extends KafkaJournal {

    public ForwarderJournal(Path journalDirectory,
                            ScheduledExecutorService scheduler,
                            Size segmentSize,
                            Duration segmentAge,
                            Size retentionSize,
                            Duration retentionAge,
                            long flushInterval,
                            Duration flushAge,
                            MetricRegistry metricRegistry,
                            ServerStatus serverStatus,
                            String outputId) {
        // As in the stream-output journal, -1 turns off the throttle threshold.
        super(journalDirectory,
                scheduler,
                segmentSize,
                segmentAge,
                retentionSize,
                retentionAge,
                flushInterval,
                flushAge,
                -1,
                metricRegistry,
                serverStatus,
                MetricRegistry.name(ForwarderJournal.class, outputId));
    }
}
