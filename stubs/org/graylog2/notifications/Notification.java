package org.graylog2.notifications;

import java.util.LinkedHashMap;
import java.util.Map;

import org.joda.time.DateTime;

/**
 * Stand-in for the host server's system notification shown to administrators.
 */
public class Notification {
    public enum Type { GENERIC }

    public enum Severity { NORMAL, URGENT }

    private final DateTime timestamp;
    private final Map<String, Object> details = new LinkedHashMap<>();
    private String nodeId;
    private Type type;
    private Severity severity;

    public Notification(DateTime timestamp) {
        this.timestamp = timestamp;
    }

    public Notification addNode(String nodeId) {
        this.nodeId = nodeId;
        return this;
    }

    public Notification addType(Type type) {
        this.type = type;
        return this;
    }

    public Notification addSeverity(Severity severity) {
        this.severity = severity;
        return this;
    }

    public Notification addDetail(String key, Object value) {
        details.put(key, value);
        return this;
    }

    public Type getType() {
        return type;
    }

    public Object getDetail(String key) {
        return details.get(key);
    }

    @Override
    public String toString() {
        return String.format("%s %s %s on node %s: %s", timestamp, severity, type, nodeId, details);
    }
}
