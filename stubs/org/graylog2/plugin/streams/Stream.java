package org.graylog2.plugin.streams;

/**
 * Stand-in for the host server's stream of messages.
 */
public interface Stream {
    String getId();

    String getTitle();

    String getDescription();
}
