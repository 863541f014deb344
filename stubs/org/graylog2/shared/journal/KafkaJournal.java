package org.graylog2.shared.journal;

import com.codahale.metrics.MetricRegistry;
import com.github.joschi.jadconfig.util.Size;
import com.google.common.util.concurrent.AbstractIdleService;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.ScheduledExecutorService;

import org.graylog2.plugin.ServerStatus;
import org.joda.time.Duration;

/**
 * Stand-in for the host server's disk journal: a plain journal kept in files under the given
 * directory, started and stopped as a Guava service.
 */
public class KafkaJournal extends AbstractIdleService {
    protected final Path journalDirectory;
    protected final String metricPrefix;
    protected final MetricRegistry metricRegistry;

    public KafkaJournal(Path journalDirectory,
                        ScheduledExecutorService scheduler,
                        Size segmentSize,
                        Duration segmentAge,
                        Size retentionSize,
                        Duration retentionAge,
                        long flushInterval,
                        Duration flushAge,
                        int throttleThresholdPercentage,
                        MetricRegistry metricRegistry,
                        ServerStatus serverStatus,
                        String metricPrefix) {
        this.journalDirectory = journalDirectory;
        this.metricRegistry = metricRegistry;
        this.metricPrefix = metricPrefix;
    }

    @Override
    protected void startUp() throws Exception {
        Files.createDirectories(journalDirectory);
    }

    @Override
    protected void shutDown() {
    }
}
