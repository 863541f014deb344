package org.graylog2.plugin;

/**
 * Stand-in for the host server's summary of a message found by a search.
 */
public class MessageSummary {
    private final String index;
    private final Message message;

    public MessageSummary(String index, Message message) {
        this.index = index;
        this.message = message;
    }

    public String getIndex() {
        return index;
    }

    public Message getRawMessage() {
        return message;
    }
}
