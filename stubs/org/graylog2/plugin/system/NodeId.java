package org.graylog2.plugin.system;

/**
 * Stand-in for the host server's id of the node the plug-in runs on.
 */
public class NodeId {
    private final String id;

    public NodeId(String id) {
        this.id = id;
    }

    @Override
    public String toString() {
        return id;
    }
}
