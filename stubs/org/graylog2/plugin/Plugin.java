package org.graylog2.plugin;

import java.util.Collection;

/**
 * Stand-in for the host server's plug-in entry point, found through the service loader: it
 * describes the plug-in and hands the host its modules.
 */
public interface Plugin {
    PluginMetaData metadata();

    Collection<PluginModule> modules();
}
