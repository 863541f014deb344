package org.graylog2.plugin.lookup;

/**
 * Stand-in for the host server's settings of a lookup data adapter, told apart by their type.
 */
public interface LookupDataAdapterConfiguration {
    String type();
}
