/*
 * Builds the plugin's injector the way the host does, in three modes: default server, forwarder
 * and cloud. It then checks which registrations each mode binds. The mode comes from a JVM system
 * property that is set before the injector is created and cleared after every test, so one test's
 * mode cannot leak into the next. Registrations are read back from Guice map and set bindings and
 * compared by their short names.
 */
package org.zennoren.enterprise.integrations;

import com.fasterxml.jackson.databind.jsontype.NamedType;
import com.google.common.collect.Iterables;
import com.google.inject.Guice;
import com.google.inject.Injector;
import com.google.inject.Key;
import com.google.inject.TypeLiteral;
import com.google.inject.util.Types;

import java.nio.file.Path;
import java.util.Map;
import java.util.ServiceLoader;
import java.util.Set;
import java.util.stream.Collectors;

import org.graylog2.plugin.Plugin;
import org.graylog2.plugin.PluginModule;
import org.graylog2.plugin.alarms.callbacks.AlarmCallback;
import org.graylog2.plugin.inputs.MessageInput;
import org.graylog2.plugin.inputs.codecs.Codec;
import org.graylog2.plugin.inputs.transports.Transport;
import org.graylog2.plugin.lookup.LookupDataAdapter;
import org.graylog2.plugin.outputs.MessageOutput;
import org.graylog2.shared.bindings.HostModule;
import org.graylog2.shared.rest.RestResourceServer;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.zennoren.enterprise.integrations.outputs.journaled.common.transformers.AbstractOutputTransformer;
import org.zennoren.events.notifications.EventNotification;

import static org.assertj.core.api.Assertions.assertThat;

class EnterpriseIntegrationsModuleTest {
    /**
     * All three modes must bind exactly these inputs.
     */
    private static final String[] INPUTS = {"ForwarderInput", "OktaSyslogInput", "Office365Input", "GmailInput", "WorkspaceInput", "GCPInput"};
    /**
     * Server mode must include these checkpoint subtype names among others, while forwarder mode
     * must bind exactly these and nothing else.
     */
    private static final String[] CHECKPOINTS = {"okta_syslog_checkpoint", "o365_syslog_checkpoint", "Gmail_log_checkpoint",
            "Workspace_log_checkpoint", "GCP_log_checkpoint"};

    /**
     * This temporary directory serves as the host's data directory for every injector the tests
     * build.
     */
    @TempDir
    Path dataDir;

    /**
     * Both properties are cleared whether or not the test set one, because injector() writes them
     * JVM-wide.
     */
    @AfterEach
    void clearMode() {
        System.clearProperty("graylog.forwarder");
        System.clearProperty(PluginModule.CLOUD_PROPERTY);
    }

    private Injector injector(String modeProperty) {
        // A null argument means server mode, so no property is set.
        if (modeProperty != null) {
            System.setProperty(modeProperty, "true");
        }
        // The host finds the plugin through the service loader and installs its modules.
        final Plugin plugin = Iterables.getOnlyElement(ServiceLoader.load(Plugin.class));
        // getOnlyElement fails the test unless the service loader finds exactly one plugin and
        // that plugin has exactly one module.
        final PluginModule module = Iterables.getOnlyElement(plugin.modules());
        return Guice.createInjector(module, new HostModule(dataDir, module.getConfigBeans()));
    }

    @SuppressWarnings("unchecked")
    private static Set<String> names(Injector injector, Class<?> type) {
        // Guice map bindings are exposed as Map<String, T>. Here T is only known at runtime, so
        // the key is built with Types.mapOf, which is why the cast is unchecked.
        final Key<Map<String, ?>> key = (Key<Map<String, ?>>) Key.get(Types.mapOf(String.class, type));
        // A mode that registers nothing of a type has no map binding at all, so a missing binding
        // counts as an empty set rather than an error. Names are cut after their last dot, so
        // a.b.TCPOutput compares as TCPOutput. A name without a dot passes through unchanged,
        // because lastIndexOf returns -1 and substring then starts at 0.
        return injector.getExistingBinding(key) == null ? Set.of()
                : injector.getInstance(key).keySet().stream().map(name -> name.substring(name.lastIndexOf('.') + 1)).collect(Collectors.toSet());
    }

    private static Set<String> subtypes(Injector injector) {
        // Reads the names from the bound Jackson NamedType set. getInstance fails when that set is
        // not bound, so every mode is expected to contribute it.
        return injector.getInstance(Key.get(new TypeLiteral<Set<NamedType>>() {})).stream().map(NamedType::getName).collect(Collectors.toSet());
    }

    private static boolean hasTransformers(Injector injector) {
        // Only checks whether the transformer set is bound. The server test expects it to be
        // bound, and the forwarder and cloud tests expect it to be absent.
        return injector.getExistingBinding(Key.get(new TypeLiteral<Set<AbstractOutputTransformer>>() {})) != null;
    }

    @Test
    void serverBindsEveryRegistration() {
        final Injector injector = injector(null);

        assertThat(names(injector, MessageInput.Factory.class)).containsExactlyInAnyOrder(INPUTS);
        assertThat(names(injector, Codec.Factory.class)).containsExactlyInAnyOrder("Forwarder", "forwarder-gelf", "OktaSyslogCodec",
                "Office365Codec", "GmailCodec", "WorkspaceCodec", "GCPCodec");
        // Only the count and two of the six transport names are pinned.
        assertThat(names(injector, Transport.Factory.class)).hasSize(6).contains("Cluster-to-Cluster Forwarder", "Okta Log Events");
        // Uses contains, not an exact match, because server mode also registers other subtypes,
        // such as the LDAP, threatfox and script notification types.
        assertThat(subtypes(injector)).contains(CHECKPOINTS).contains("LDAP", "threatfox", "script-notification-v1");
        assertThat(names(injector, MessageOutput.Factory2.class)).containsExactlyInAnyOrder("ForwarderOutput", "StdOutOutput",
                "TCPOutput", "UDPOutput", "TCPSyslogOutput", "BigQueryOutput", "NullOutput");
        assertThat(names(injector, LookupDataAdapter.Factory.class)).containsExactlyInAnyOrder("LDAP",
                "GreyNoise Lookup [Enterprise]", "urlhaus", "threatfox");
        assertThat(names(injector, AlarmCallback.class)).containsExactly("ScriptAlarmCallback");
        assertThat(names(injector, EventNotification.Factory.class)).containsExactly("script-notification-v1");
        // Server mode binds four REST resource classes. Cloud mode expects the same four and
        // forwarder mode expects none.
        assertThat(RestResourceServer.resourceClasses(injector)).hasSize(4);
        assertThat(hasTransformers(injector)).isTrue();
    }

    @Test
    void forwarderBindsOnlyTheUniversalRegistrations() {
        final Injector injector = injector("graylog.forwarder");

        assertThat(names(injector, MessageInput.Factory.class)).containsExactlyInAnyOrder(INPUTS);
        // Codec and transport counts match server mode, seven and six, but only the counts are
        // checked here.
        assertThat(names(injector, Codec.Factory.class)).hasSize(7);
        assertThat(names(injector, Transport.Factory.class)).hasSize(6);
        assertThat(subtypes(injector)).containsExactlyInAnyOrder(CHECKPOINTS);
        // These empty results depend on names() treating a missing map binding as an empty set.
        assertThat(names(injector, MessageOutput.Factory2.class)).isEmpty();
        assertThat(names(injector, LookupDataAdapter.Factory.class)).isEmpty();
        assertThat(names(injector, AlarmCallback.class)).isEmpty();
        assertThat(names(injector, EventNotification.Factory.class)).isEmpty();
        assertThat(RestResourceServer.resourceClasses(injector)).isEmpty();
        assertThat(hasTransformers(injector)).isFalse();
    }

    @Test
    void cloudLeavesOutScriptsForwarderOutputAndJournaledOutputs() {
        final Injector injector = injector(PluginModule.CLOUD_PROPERTY);

        assertThat(names(injector, MessageInput.Factory.class)).containsExactlyInAnyOrder(INPUTS);
        // Lookup adapters stay at four and REST resources at four, as in server mode, while
        // outputs, script callbacks and script notifications drop to none.
        assertThat(names(injector, LookupDataAdapter.Factory.class)).hasSize(4);
        assertThat(RestResourceServer.resourceClasses(injector)).hasSize(4);
        assertThat(names(injector, MessageOutput.Factory2.class)).isEmpty();
        assertThat(names(injector, AlarmCallback.class)).isEmpty();
        assertThat(names(injector, EventNotification.Factory.class)).isEmpty();
        // Leaving out the journaled outputs also leaves the transformer set unbound.
        assertThat(hasTransformers(injector)).isFalse();
    }
}
