/*
 * Parses and checks the Forwarder output settings once, in the constructor; afterwards the fields
 * never change. All but the certificate path go through read. read looks up the string, or the
 * default's text form, trims it and hands it to a parser. Each parser either returns the typed
 * value or throws. read wraps the failure and keeps the parser's exception as the cause. Three
 * settings are checked but not stored, and the getters only return what the constructor parsed.
 */
package org.zennoren.enterprise.integrations.outputs.forwarder;

import com.github.joschi.jadconfig.util.Size;

import java.util.Locale;
import java.util.function.Function;

import org.graylog2.plugin.configuration.Configuration;
import org.joda.time.Duration;

/**
 * Reads the settings that ForwarderOutput.Config offers, filling a value the user left unset from
 * the same default. A value that cannot be read raises an IllegalArgumentException whose message
 * is the setting's key.
 */
public class OutputConfiguration {
    private static final String HOSTNAME = "hostname";
    private static final String PORT = "port";
    private static final String ENABLE_COMPRESSION = "enable_compression";
    private static final String JOURNAL_SEGMENT_SIZE = "message_journal_segment_size";
    private static final String JOURNAL_SEGMENT_AGE = "message_journal_segment_age";
    private static final String JOURNAL_MAX_SIZE = "message_journal_max_size";
    private static final String JOURNAL_MAX_AGE = "message_journal_max_age";
    private static final String JOURNAL_FLUSH_INTERVAL = "message_journal_flush_interval";
    private static final String JOURNAL_FLUSH_AGE = "message_journal_flush_age";
    private static final String BUFFER_SIZE = "buffer_size";
    private static final String ENCODERS = "encoders";
    private static final String SEND_BUFFER_SIZE = "send_buffer_size";
    private static final String SEND_ENCODERS = "send_encoders";
    private static final String SENDERS = "senders";
    private static final String REQUEST_TIMEOUT = "request_timeout";
    private static final String JOURNAL_MAX_READ_BATCH_SIZE = "message_journal_max_read_batch_size";
    private static final String TLS_TRUST_CERT_CHAIN = "tls_trust_cert_chain";
    private static final String ENABLE_TLS = "enable_tls";

    private final String hostname;
    private final int port;
    private final boolean enableCompression;
    private final Size segmentSize;
    private final Duration segmentAge;
    private final Size retentionSize;
    private final Duration retentionAge;
    private final long flushInterval;
    private final Duration flushAge;
    private final int bufferSize;
    private final int numberOfHandlers;
    private final int requestTimeout;
    private final int maxReadBatchSize;
    private final String tlsTrustCertChain;
    private final boolean enableTls;

    public OutputConfiguration(Configuration configuration) {
        // The hostname has no usable default: the empty default fails notBlank, so a missing
        // hostname makes construction throw with the message hostname.
        hostname = read(configuration, HOSTNAME, "", OutputConfiguration::notBlank);
        // Non-numeric text or a port outside 1 to 65535 fails. For example, 70000 throws "Value
        // [70000] is not between 1 and 65535", wrapped under the key port.
        port = read(configuration, PORT, 13301, value -> number(value, 65535));
        enableCompression = read(configuration, ENABLE_COMPRESSION, false, OutputConfiguration::parseBoolean);
        // The defaults are strings such as 100mb, so they pass through Size::parse exactly like a
        // value the user typed.
        segmentSize = read(configuration, JOURNAL_SEGMENT_SIZE, "100mb", Size::parse);
        segmentAge = read(configuration, JOURNAL_SEGMENT_AGE, "1h", OutputConfiguration::parseDuration);
        retentionSize = read(configuration, JOURNAL_MAX_SIZE, "5gb", Size::parse);
        retentionAge = read(configuration, JOURNAL_MAX_AGE, "12h", OutputConfiguration::parseDuration);
        // positive parses an int, which is widened into the long field, so the accepted range is 1
        // to Integer.MAX_VALUE.
        flushInterval = read(configuration, JOURNAL_FLUSH_INTERVAL, 1000000, OutputConfiguration::positive);
        flushAge = read(configuration, JOURNAL_FLUSH_AGE, "1m", OutputConfiguration::parseDuration);
        // Must be a positive power of two: 1024 passes, while 1000 fails because six of its bits
        // are set.
        bufferSize = read(configuration, BUFFER_SIZE, 1024, OutputConfiguration::powerOfTwo);
        numberOfHandlers = read(configuration, ENCODERS, 3, OutputConfiguration::positive);
        // The journal reader sends on one stream of its own, so the send buffer settings are only
        // checked.
        read(configuration, SEND_BUFFER_SIZE, 1024, OutputConfiguration::powerOfTwo);
        read(configuration, SEND_ENCODERS, 3, OutputConfiguration::positive);
        read(configuration, SENDERS, 1, OutputConfiguration::positive);
        requestTimeout = read(configuration, REQUEST_TIMEOUT, 10000, OutputConfiguration::positive);
        maxReadBatchSize = read(configuration, JOURNAL_MAX_READ_BATCH_SIZE, 500, OutputConfiguration::positive);
        // The output itself checks the certificate path when TLS is on.
        tlsTrustCertChain = configuration.getString(TLS_TRUST_CERT_CHAIN, "");
        enableTls = read(configuration, ENABLE_TLS, false, OutputConfiguration::parseBoolean);
    }

    private static <T> T read(Configuration configuration, String key, Object defaultValue, Function<String, T> parser) {
        // String.valueOf turns a default such as 1024 or false into "1024" or "false", so it meets
        // the same parser. Trimming ignores surrounding spaces and makes a value of only spaces
        // empty.
        final String value = configuration.getString(key, String.valueOf(defaultValue)).trim();
        try {
            return parser.apply(value);
        } catch (RuntimeException e) {
            // Only RuntimeExceptions are wrapped. The key becomes the message, and the parser's
            // exception is kept as the cause, for example the NumberFormatException for "abc".
            throw new IllegalArgumentException(key, e);
        }
    }

    private static String notBlank(String value) {
        // The value has already been trimmed in read, so a value of only whitespace is rejected
        // here too.
        if (value.isEmpty()) {
            throw new IllegalArgumentException("The value is empty");
        }
        return value;
    }

    private static int number(String value, int maximum) {
        // parseInt throws NumberFormatException for text, decimals or numbers beyond int range,
        // and read wraps that like a range error.
        final int number = Integer.parseInt(value);
        // Both ends are inclusive, so zero and negative numbers are rejected for every caller.
        if (number < 1 || number > maximum) {
            throw new IllegalArgumentException(String.format(Locale.US, "Value [%s] is not between 1 and %d", value, maximum));
        }
        return number;
    }

    private static int positive(String value) {
        // With Integer.MAX_VALUE as the maximum, the range check only enforces a value of at least
        // 1.
        return number(value, Integer.MAX_VALUE);
    }

    private static int powerOfTwo(String value) {
        final int number = positive(value);
        // A power of two has exactly one bit set. positive has already excluded zero and
        // negatives, which would otherwise give a bit count of 0 or 32.
        if (Integer.bitCount(number) != 1) {
            throw new IllegalArgumentException(String.format(Locale.US, "Value [%s] is not a power of two", value));
        }
        return number;
    }

    private static boolean parseBoolean(String value) {
        // Needed because Boolean.parseBoolean returns false for any other text, so a typo such as
        // "ture" would otherwise quietly mean false. Case is ignored, so TRUE passes.
        if (!value.equalsIgnoreCase("true") && !value.equalsIgnoreCase("false")) {
            throw new IllegalArgumentException(String.format(Locale.US, "Value [%s] is not a boolean", value));
        }
        return Boolean.parseBoolean(value);
    }

    private static Duration parseDuration(String value) {
        // The jadconfig Duration parses text such as 1h and is carried over to a Joda Duration
        // through milliseconds, so 1h becomes 3600000 ms.
        return new Duration(com.github.joschi.jadconfig.util.Duration.parse(value).toMilliseconds());
    }

    /**
     * The getters return the values parsed in the constructor and never read the Configuration
     * again.
     */
    public String getHostname() {
        return hostname;
    }

    public int getPort() {
        return port;
    }

    public boolean getEnableCompression() {
        return enableCompression;
    }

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

    public int getBufferSize() {
        return bufferSize;
    }

    public int getNumberOfHandlers() {
        return numberOfHandlers;
    }

    public int getRequestTimeout() {
        return requestTimeout;
    }

    public int getMaxReadBatchSize() {
        return maxReadBatchSize;
    }

    public String getTlsTrustCertChain() {
        return tlsTrustCertChain;
    }

    public boolean getEnableTls() {
        return enableTls;
    }
}
