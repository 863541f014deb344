/*
 * Supplies the fixed name, description, version and identifier that the server shows for this
 * plugin.
 */
package org.zennoren.enterprise.integrations;

import org.graylog2.plugin.PluginMetaData;
import org.graylog2.plugin.Version;

/**
 * Describes the plugin to the server.
 */
public class EnterpriseIntegrationsMetaData implements PluginMetaData {

    @Override
    public String getUniqueId() {
        // The id comes from the entry class's fully qualified name, so moving or renaming that
        // class changes it.
        return EnterpriseIntegrationsPlugin.class.getCanonicalName();
    }

    @Override
    public String getName() {
        return "Enterprise Integrations";
    }

    @Override
    public String getDescription() {
        return "Enterprise inputs, outputs, lookup data adapters, script alert callbacks and script notifications.";
    }

    @Override
    public Version getVersion() {
        return new Version(1, 0, 0);
    }
}
