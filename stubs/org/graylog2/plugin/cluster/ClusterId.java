package org.graylog2.plugin.cluster;

/**
 * Stand-in for the host server's id of the cluster, kept in its cluster configuration.
 */
public final class ClusterId {
    private final String clusterId;

    private ClusterId(String clusterId) {
        this.clusterId = clusterId;
    }

    public static ClusterId create(String clusterId) {
        return new ClusterId(clusterId);
    }

    public String clusterId() {
        return clusterId;
    }
}
