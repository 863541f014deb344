/*
 * Adapts KafkaJournal so that each stream output can get its own disk journal built from a
 * JournalConfiguration. The Factory supplies the directory, metric prefix and configuration on
 * each call, while the scheduler, metric registry and server status come from injection.
 */
package org.zennoren.enterprise.integrations.outputs.journaled.common.journal;

import com.codahale.metrics.MetricRegistry;
import com.google.inject.assistedinject.Assisted;

import java.nio.file.Path;
import java.util.concurrent.ScheduledExecutorService;

import javax.inject.Inject;
import javax.inject.Named;

import org.graylog2.plugin.ServerStatus;
import org.graylog2.shared.journal.KafkaJournal;

public class StreamOutputJournal extends KafkaJournal {

    @Inject
    public StreamOutputJournal(
            @Assisted Path journalDirectory,
            @Assisted String metricPrefix,
            @Assisted JournalConfiguration journalConfiguration,
            @Named("scheduler") ScheduledExecutorService scheduler,
            MetricRegistry metricRegistry,
            ServerStatus serverStatus
    )
    {
        // Arguments must follow the order of KafkaJournal's constructor: segment and retention
        // sizes are both Size, and segment, retention and flush ages are all Duration, so a swap
        // would still compile.
        super(journalDirectory,
                scheduler,
                journalConfiguration.getSegmentSize(),
                journalConfiguration.getSegmentAge(),
                journalConfiguration.getRetentionSize(),
                journalConfiguration.getRetentionAge(),
                journalConfiguration.getFlushInterval(),
                journalConfiguration.getFlushAge(),
                -1,
                metricRegistry,
                serverStatus,
                metricPrefix);

    }

    public interface Factory {
        StreamOutputJournal create(Path journalDirectory, String metricPrefix, JournalConfiguration journalConfiguration);
    }

}
