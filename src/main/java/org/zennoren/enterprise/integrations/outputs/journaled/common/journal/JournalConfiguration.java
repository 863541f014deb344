/*
 * Holds the disk journal's settings: fromConfiguration reads them from a plugin Configuration by
 * key and parses human-readable sizes and durations, while configurationFields describes keys with
 * the same defaults as form fields. Because both methods share the key and default constants, a
 * setting left at its form default parses to the same value as one left unset. The getters hand
 * the parsed values on to the journal, which takes sizes as jadconfig Size objects and durations
 * as Joda Duration objects.
 */
package org.zennoren.enterprise.integrations.outputs.journaled.common.journal;

import com.github.joschi.jadconfig.util.Size;
import com.google.common.collect.ImmutableList;

import java.util.List;

import org.graylog2.plugin.configuration.Configuration;
import org.graylog2.plugin.configuration.fields.ConfigurationField;
import org.graylog2.plugin.configuration.fields.NumberField;
import org.graylog2.plugin.configuration.fields.TextField;
import org.joda.time.Duration;

public class JournalConfiguration {

    /**
     * These six keys are read by fromConfiguration and offered as form fields by
     * configurationFields; a stored setting is found only under its exact key, so renaming one
     * orphans values already saved.
     */
    private static final String JOURNAL_SEGMENT_SIZE = "journal_segment_size";
    private static final String JOURNAL_SEGMENT_AGE = "journal_segment_age";
    private static final String JOURNAL_MAX_SIZE = "journal_max_size";
    private static final String JOURNAL_MAX_AGE = "journal_max_age";
    private static final String JOURNAL_FLUSH_INTERVAL = "journal_flush_interval";
    private static final String JOURNAL_FLUSH_AGE = "journal_flush_age";
    @SuppressWarnings("unused")
    private static  final String JOURNAL_BUFFER_SIZE = "journal_buffer_size";
    @SuppressWarnings("unused")
    private static final String JOURNAL_BUFFER_ENCODERS = "journal_buffer_encoders";

    /**
     * Defaults are kept in the same text form a user would type and are parsed exactly like user
     * input, so "100mb" becomes a 100 megabyte Size and "1h" a one hour duration.
     */
    private static  final String JOURNAL_SEGMENT_SIZE_DEFAULT = "100mb";
    private static  final String JOURNAL_SEGMENT_AGE_DEFAULT = "1h";
    private static  final String JOURNAL_MAX_SIZE_DEFAULT = "5gb";
    private static  final String JOURNAL_MAX_AGE_DEFAULT = "12h";
    /**
     * Counted in messages rather than written as a size or duration string, which is why it is
     * read with getInt and offered as a NumberField instead of a TextField.
     */
    private static  final int JOURNAL_FLUSH_INTERVAL_DEFAULT = 1000000;
    private static  final String JOURNAL_FLUSH_AGE_DEFAULT = "1m";
    private static  final int JOURNAL_MAX_READ_BATCH_SIZE_DEFAULT = 500;
    @SuppressWarnings("unused")
    private static  final int JOURNAL_BUFFER_SIZE_DEFAULT = 1024;
    @SuppressWarnings("unused")
    private static  final int JOURNAL_BUFFER_ENCODERS_DEFAULT = 3;

    static  final String JOURNAL_MAX_READ_BATCH_SIZE_HUMAN_NAME = "Maximum Journal Read Batch Size";
    static  final String JOURNAL_MAX_READ_BATCH_SIZE_DESCRIPTION = "The maximum number of messages read from the journal at once.";

    /**
     * There are no setters, so outside fromConfiguration these values never change once an
     * instance is built.
     */
    private Size segmentSize;
    private Duration segmentAge;
    private Size retentionSize;
    private Duration retentionAge;
    private long flushInterval;
    private Duration flushAge;
    private long maxReadBatchSize;

    /**
     * Builds a fresh instance and fills each field from the configuration; each key falls back to
     * its default constant when the configuration has no value for it.
     */
    public static JournalConfiguration fromConfiguration(Configuration config) {

        JournalConfiguration jc = new JournalConfiguration();

        // A size string such as the "5gb" default is parsed into a Size that keeps its unit,
        // rather than a raw byte count.
        jc.segmentSize = Size.parse(config.getString(JOURNAL_SEGMENT_SIZE, JOURNAL_SEGMENT_SIZE_DEFAULT));
        // Ages pass through two Duration types: the jadconfig parser turns "1h" into a duration
        // whose toMilliseconds gives 3,600,000, and that count builds the Joda Duration the
        // journal constructor expects.
        jc.segmentAge = new Duration(com.github.joschi.jadconfig.util.Duration.parse(config.getString(JOURNAL_SEGMENT_AGE, JOURNAL_SEGMENT_AGE_DEFAULT)).toMilliseconds());
        jc.retentionSize = Size.parse(config.getString(JOURNAL_MAX_SIZE, JOURNAL_MAX_SIZE_DEFAULT));
        jc.retentionAge = new Duration(com.github.joschi.jadconfig.util.Duration.parse(config.getString(JOURNAL_MAX_AGE, JOURNAL_MAX_AGE_DEFAULT)).toMilliseconds());
        // getInt returns an int that is widened to long here; with the default, up to 1,000,000
        // messages may be written before a flush is forced.
        jc.flushInterval = config.getInt(JOURNAL_FLUSH_INTERVAL, JOURNAL_FLUSH_INTERVAL_DEFAULT);
        jc.flushAge = new Duration(com.github.joschi.jadconfig.util.Duration.parse(config.getString(JOURNAL_FLUSH_AGE, JOURNAL_FLUSH_AGE_DEFAULT)).toMilliseconds());

        return jc;
    }

    /**
     * Returns an immutable list of form fields, each reusing a key and default constant from above
     * so the form and the parser stay in step; every field in it is marked NOT_OPTIONAL.
     */
    public static List<ConfigurationField> configurationFields() {
        return ImmutableList.of(
                new TextField(
                        JOURNAL_SEGMENT_SIZE,
                        "Journal Segment Size",
                        JOURNAL_SEGMENT_SIZE_DEFAULT,
                        "The soft maximum for the size of a segment file in the log.",
                        ConfigurationField.Optional.NOT_OPTIONAL
                ),
                new TextField(
                        JOURNAL_SEGMENT_AGE,
                        "Journal Segment Age",
                        JOURNAL_SEGMENT_AGE_DEFAULT,
                        "The disk journal segment age.",
                        ConfigurationField.Optional.NOT_OPTIONAL),
                new TextField(
                        JOURNAL_MAX_SIZE,
                        "Maximum Journal Size",
                        JOURNAL_MAX_SIZE_DEFAULT,
                        "The maximum size for the disk journal.", ConfigurationField.Optional.NOT_OPTIONAL
                ),
                new TextField(
                        JOURNAL_MAX_AGE,
                        "Maximum Journal Message Age",
                        JOURNAL_MAX_AGE_DEFAULT,
                        "The maximum time that a message will be stored in the disk journal.",
                        ConfigurationField.Optional.NOT_OPTIONAL
                ),
                new NumberField(
                        JOURNAL_FLUSH_INTERVAL,
                        "Journal Message Flush Interval",
                        JOURNAL_FLUSH_INTERVAL_DEFAULT,
                        "The number of messages that can be written to the log before a flush is forced.",
                        ConfigurationField.Optional.NOT_OPTIONAL
                ),
                new TextField(
                        JOURNAL_FLUSH_AGE,
                        "Maximum Journal Flush Age",
                        JOURNAL_FLUSH_AGE_DEFAULT,
                        "The amount of time the log can have dirty data before a flush is forced.",
                        ConfigurationField.Optional.NOT_OPTIONAL
                ),
                new NumberField(
                        JOURNAL_BUFFER_SIZE,
                        "Journal Buffer Size",
                        JOURNAL_BUFFER_SIZE_DEFAULT,
                        "The size of the pre-journal buffer. This number must be a power of two.",
                        ConfigurationField.Optional.NOT_OPTIONAL
                ),
                new NumberField(
                        JOURNAL_BUFFER_ENCODERS,
                        "Number of Handlers Journal Buffer Encoders",
                        JOURNAL_BUFFER_ENCODERS_DEFAULT,
                        "The number of concurrent journal encoders. This is a fast operation. A low number (3) is probably acceptable.",
                        ConfigurationField.Optional.NOT_OPTIONAL
                )
        );
    }

    /**
     * The getters return the parsed values unchanged; StreamOutputJournal passes them straight
     * into the KafkaJournal constructor.
     */
    public Size getSegmentSize() {
        return segmentSize;
    }

    public Duration getSegmentAge() {
        return segmentAge;
    }

    public Size getRetentionSize() {
        return retentionSize;
    }

    public Duration getRetentionAge() {
        return retentionAge;
    }

    public long getFlushInterval() {
        return flushInterval;
    }

    public Duration getFlushAge() {
        return flushAge;
    }

    public long getMaxReadBatchSize() {
        return maxReadBatchSize;
    }

}
