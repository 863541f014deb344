package org.graylog2.plugin;

import javax.inject.Inject;

import org.graylog2.plugin.system.NodeId;

/**
 * Stand-in for the host server's status of the running node.
 */
public class ServerStatus {
    private final NodeId nodeId;

    @Inject
    public ServerStatus(NodeId nodeId) {
        this.nodeId = nodeId;
    }

    public NodeId getNodeId() {
        return nodeId;
    }
}
