package org.graylog2.cluster;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.graylog2.plugin.system.NodeId;

/**
 * Stand-in for the host server's node registry. The cluster is this one node, registered as the
 * master when the host starts.
 */
@Singleton
public class NodeService {
    private final Map<String, Node> nodes = new ConcurrentHashMap<>();

    @Inject
    public NodeService(NodeId nodeId) {
        nodes.put(nodeId.toString(), new Node(true));
    }

    public Node byNodeId(NodeId nodeId) throws NodeNotFoundException {
        final Node node = nodes.get(nodeId.toString());
        if (node == null) {
            throw new NodeNotFoundException("Unable to find node " + nodeId);
        }
        return node;
    }
}
