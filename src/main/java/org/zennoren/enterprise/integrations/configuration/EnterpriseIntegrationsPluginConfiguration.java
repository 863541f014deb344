package org.zennoren.enterprise.integrations.configuration;

import com.github.joschi.jadconfig.Parameter;

import java.net.URI;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.graylog2.plugin.PluginConfigBean;

/**
 * The plugin's settings, read from the server configuration file.
 */
public class EnterpriseIntegrationsPluginConfiguration implements PluginConfigBean {
    public static final String INTEGRATIONS_WEB_INTERFACE_URI = "integrations_web_interface_uri";
    public static final String INTEGRATIONS_SCRIPTS_DIR = "integrations_scripts_dir";

    // Base URI of the web interface, used to build links to streams. Unset means no link can be
    // built.
    @Parameter(value = INTEGRATIONS_WEB_INTERFACE_URI)
    private URI interfaceUrl;

    // Scripts run by the script callbacks and notifications must lie inside this directory.
    @Parameter(value = INTEGRATIONS_SCRIPTS_DIR)
    private Path scriptsDirectory = Paths.get("scripts");

    public URI getInterfaceUrl() {
        return interfaceUrl;
    }

    public Path getScriptsDirectory() {
        return scriptsDirectory;
    }
}
