package org.graylog2.plugin.streams;

/**
 * Stand-in for the host server's stored definition of an output.
 */
public interface Output {
    String getId();

    String getTitle();
}
