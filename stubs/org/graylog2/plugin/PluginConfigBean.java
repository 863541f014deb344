package org.graylog2.plugin;

/**
 * Stand-in for the host server's marker of a plug-in's settings bean, filled from the host's
 * settings file.
 */
public interface PluginConfigBean {
}
