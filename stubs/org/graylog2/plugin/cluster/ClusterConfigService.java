package org.graylog2.plugin.cluster;

/**
 * Stand-in for the host server's cluster configuration. It holds no stored configuration, so a
 * lookup gives the caller's default.
 */
public class ClusterConfigService {
    public <T> T getOrDefault(Class<T> type, T defaultValue) {
        return defaultValue;
    }
}
