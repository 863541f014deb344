package org.graylog2.plugin.journal;

import java.util.UUID;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

/**
 * Stand-in for the host server's raw message: the bytes a transport received, before a codec
 * decodes them.
 */
public class RawMessage {
    private final UUID id = UUID.randomUUID();
    private final DateTime timestamp = DateTime.now(DateTimeZone.UTC);
    private final byte[] payload;

    public RawMessage(byte[] payload) {
        this.payload = payload;
    }

    public UUID getId() {
        return id;
    }

    public DateTime getTimestamp() {
        return timestamp;
    }

    public byte[] getPayload() {
        return payload;
    }
}
