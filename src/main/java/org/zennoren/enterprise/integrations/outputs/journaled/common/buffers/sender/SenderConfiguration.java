/*
 * Reads the send buffer settings of a journaled output, with defaults, and describes the same two
 * settings as form fields. Both methods use the same key constants, so values entered in the form
 * are the ones read back.
 */
package org.zennoren.enterprise.integrations.outputs.journaled.common.buffers.sender;

import com.google.common.collect.ImmutableList;

import java.util.List;

import org.graylog2.plugin.configuration.Configuration;
import org.graylog2.plugin.configuration.fields.ConfigurationField;
import org.graylog2.plugin.configuration.fields.NumberField;

/**
 * Settings of the sender buffer of a journaled output: its ring size and how many senders work
 * through it at once.
 */
public class SenderConfiguration {
    private static final String SEND_BUFFER_SIZE = "send_buffer_size";
    private static final String SEND_BUFFER_SENDERS = "send_buffer_senders";
    /**
     * A power of two, as the Disruptor ring requires.
     */
    private static final int SEND_BUFFER_SIZE_DEFAULT = 1024;
    /**
     * One sender keeps messages in journal order.
     */
    private static final int SEND_BUFFER_SENDERS_DEFAULT = 1;

    private int sendBufferSize;
    private int sendBufferSenders;

    /**
     * getInt returns the default when the key is missing. Values are not checked here, so a size
     * that is not a power of two fails only when the sender buffer builds its Disruptor.
     */
    public static SenderConfiguration fromConfiguration(Configuration config) {
        final SenderConfiguration sc = new SenderConfiguration();
        sc.sendBufferSize = config.getInt(SEND_BUFFER_SIZE, SEND_BUFFER_SIZE_DEFAULT);
        sc.sendBufferSenders = config.getInt(SEND_BUFFER_SENDERS, SEND_BUFFER_SENDERS_DEFAULT);
        return sc;
    }

    /**
     * NOT_OPTIONAL and ONLY_POSITIVE restrict the form input; the power-of-two rule is stated only
     * in the description text.
     */
    public static List<ConfigurationField> configurationFields() {
        return ImmutableList.of(
                new NumberField(
                        SEND_BUFFER_SIZE,
                        "Send Buffer Size",
                        SEND_BUFFER_SIZE_DEFAULT,
                        "The size of the post-journal send buffer. This number must be a power of two.",
                        ConfigurationField.Optional.NOT_OPTIONAL,
                        NumberField.Attribute.ONLY_POSITIVE
                ),
                new NumberField(
                        SEND_BUFFER_SENDERS,
                        "Concurrent Senders",
                        SEND_BUFFER_SENDERS_DEFAULT,
                        "The number of concurrent senders. More than one may change the order in which messages are sent.",
                        ConfigurationField.Optional.NOT_OPTIONAL,
                        NumberField.Attribute.ONLY_POSITIVE
                )
        );
    }

    public int getSendBufferSize() {
        return sendBufferSize;
    }

    /**
     * Number of workers in the sender stage of the sender buffer.
     */
    public int getSendBufferSenders() {
        return sendBufferSenders;
    }
}
