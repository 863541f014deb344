package org.graylog2.plugin;

/**
 * Stand-in for the host server's description of a plug-in.
 */
public interface PluginMetaData {
    String getUniqueId();

    String getName();

    String getDescription();

    Version getVersion();
}
