package org.graylog2.plugin;

/**
 * Stand-in for the host server's summary of a message found by a search.
 */
public class MessageSummary {
    private final Message message;

    public MessageSummary(String index, Message message) {
        this.message = message;
    }

    public Message getRawMessage() {
        return message;
    }
}
