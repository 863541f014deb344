package org.graylog2.plugin;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.joda.time.DateTime;

/**
 * Stand-in for the host server's log message: a map of fields with the message, source, timestamp
 * and id among them.
 */
public class Message {
    public static final String FIELD_ID = "_id";
    public static final String FIELD_MESSAGE = "message";
    public static final String FIELD_SOURCE = "source";
    public static final String FIELD_TIMESTAMP = "timestamp";

    private final Map<String, Object> fields = new HashMap<>();

    public Message(String message, String source, DateTime timestamp) {
        fields.put(FIELD_ID, UUID.randomUUID().toString());
        fields.put(FIELD_MESSAGE, message);
        fields.put(FIELD_SOURCE, source);
        fields.put(FIELD_TIMESTAMP, timestamp);
    }

    public Map<String, Object> getFields() {
        return fields;
    }

    public Object getField(String key) {
        return fields.get(key);
    }

    /**
     * Stores key and value as given; Graylog's Message instead trims them, skips invalid keys and
     * drops null or empty string values.
     */
    public void addField(String key, Object value) {
        fields.put(key, value);
    }

    public String getId() {
        return (String) fields.get(FIELD_ID);
    }

    public String getMessage() {
        return (String) fields.get(FIELD_MESSAGE);
    }

    public String getSource() {
        return (String) fields.get(FIELD_SOURCE);
    }

    public DateTime getTimestamp() {
        return (DateTime) fields.get(FIELD_TIMESTAMP);
    }
}
