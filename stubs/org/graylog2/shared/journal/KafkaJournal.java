package org.graylog2.shared.journal;

import com.codahale.metrics.Meter;
import com.codahale.metrics.MetricRegistry;
import com.github.joschi.jadconfig.util.Size;
import com.google.common.util.concurrent.AbstractIdleService;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ScheduledExecutorService;

import org.graylog2.plugin.ServerStatus;
import org.joda.time.Duration;

/**
 * Stand-in for the host server's disk journal: a plain journal kept in one file of
 * length-prefixed entries under the given directory, with the last committed offset in a second
 * file. Offsets count entries from 0. Reading starts after the committed offset when the journal
 * starts, so entries that were never committed are read again after a restart. Started and
 * stopped as a Guava service; segment, retention and flush settings are not applied.
 */
public class KafkaJournal extends AbstractIdleService {
    private static final String ENTRIES_FILE = "entries.log";
    private static final String COMMITTED_FILE = "committed.offset";

    protected final Path journalDirectory;
    protected final String metricPrefix;
    protected final MetricRegistry metricRegistry;
    private final Meter writtenMessages;
    private final Meter readMessages;

    private final List<byte[]> entries = new ArrayList<>();
    private DataOutputStream out;
    private long committedOffset = -1;
    private long nextReadOffset;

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
        this.writtenMessages = metricRegistry.meter(MetricRegistry.name(metricPrefix, "writtenMessages"));
        this.readMessages = metricRegistry.meter(MetricRegistry.name(metricPrefix, "readMessages"));
    }

    @Override
    protected synchronized void startUp() throws IOException {
        Files.createDirectories(journalDirectory);
        final Path entriesFile = journalDirectory.resolve(ENTRIES_FILE);
        if (Files.exists(entriesFile)) {
            try (DataInputStream in = new DataInputStream(new BufferedInputStream(Files.newInputStream(entriesFile)))) {
                while (true) {
                    final byte[] entry = new byte[in.readInt()];
                    in.readFully(entry);
                    entries.add(entry);
                }
            } catch (EOFException endOfJournal) {
                // a partly written last entry is dropped
            }
        }
        final Path committedFile = journalDirectory.resolve(COMMITTED_FILE);
        if (Files.exists(committedFile)) {
            committedOffset = Long.parseLong(Files.readString(committedFile, StandardCharsets.UTF_8).trim());
        }
        nextReadOffset = committedOffset + 1;
        out = new DataOutputStream(new BufferedOutputStream(Files.newOutputStream(entriesFile,
                StandardOpenOption.CREATE, StandardOpenOption.APPEND)));
    }

    @Override
    protected synchronized void shutDown() throws IOException {
        out.close();
    }

    /**
     * Appends one entry and returns its offset.
     */
    public synchronized long write(byte[] payload) {
        try {
            out.writeInt(payload.length);
            out.write(payload);
            out.flush();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        entries.add(payload);
        writtenMessages.mark();
        return entries.size() - 1;
    }

    /**
     * Returns up to maximumCount entries that follow the ones already read, oldest first.
     */
    public synchronized List<JournalReadEntry> read(long maximumCount) {
        final List<JournalReadEntry> read = new ArrayList<>();
        while (nextReadOffset < entries.size() && read.size() < maximumCount) {
            read.add(new JournalReadEntry(entries.get((int) nextReadOffset), nextReadOffset));
            nextReadOffset++;
        }
        readMessages.mark(read.size());
        return read;
    }

    /**
     * Records that every entry up to and including the offset has been handled.
     */
    public synchronized void markJournalOffsetCommitted(long offset) {
        if (offset <= committedOffset) {
            return;
        }
        committedOffset = offset;
        try {
            final Path tmp = journalDirectory.resolve(COMMITTED_FILE + ".tmp");
            Files.writeString(tmp, Long.toString(offset), StandardCharsets.UTF_8);
            Files.move(tmp, journalDirectory.resolve(COMMITTED_FILE), StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public synchronized long getCommittedOffset() {
        return committedOffset;
    }

    public static class JournalReadEntry {
        private final byte[] payload;
        private final long offset;

        public JournalReadEntry(byte[] payload, long offset) {
            this.payload = payload;
            this.offset = offset;
        }

        public byte[] getPayload() {
            return payload;
        }

        public long getOffset() {
            return offset;
        }
    }
}
