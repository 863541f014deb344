package org.graylog2.plugin.lookup;

/**
 * Stand-in for the host server's handle that purges the caches in front of a data adapter.
 */
public interface LookupCachePurge {
    void purgeAll();
}
