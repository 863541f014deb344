package org.graylog2.cluster;

/**
 * Stand-in for the host server's exception of a node missing from the node registry.
 */
public class NodeNotFoundException extends Exception {
    public NodeNotFoundException(String message) {
        super(message);
    }
}
