package org.zennoren.enterprise.integrations;

import com.google.common.collect.ImmutableSet;

import java.util.Collection;

import org.graylog2.plugin.Plugin;
import org.graylog2.plugin.PluginMetaData;
import org.graylog2.plugin.PluginModule;

/**
 * Entry point the server loads: it describes the plugin and hands over its module.
 */
public class EnterpriseIntegrationsPlugin implements Plugin {
    @Override
    public PluginMetaData metadata() {
        return new EnterpriseIntegrationsMetaData();
    }

    @Override
    public Collection<PluginModule> modules() {
        return ImmutableSet.of(new EnterpriseIntegrationsModule());
    }
}
