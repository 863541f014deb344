package org.graylog2.cluster;

/**
 * Stand-in for the host server's entry of a node in the cluster's node registry.
 */
public class Node {
    private final boolean master;

    public Node(boolean master) {
        this.master = master;
    }

    public boolean isMaster() {
        return master;
    }
}
