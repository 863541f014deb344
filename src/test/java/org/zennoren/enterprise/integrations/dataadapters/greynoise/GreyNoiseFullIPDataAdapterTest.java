/*
 * Runs the GreyNoise lookup adapter, registered under its display name, against a handler that
 * answers for the API host from a JSON resource file and accepts one API key. Two adapters are
 * started from one injector, one with the accepted key and one with another key. Lookups made
 * while the servers run show the fields returned and the refused key's empty result. A lookup made
 * after the servers close shows an error.
 */
package org.zennoren.enterprise.integrations.dataadapters.greynoise;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.inject.Guice;
import com.google.inject.Injector;
import com.google.inject.Key;
import com.google.inject.TypeLiteral;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.graylog2.plugin.PluginModule;
import org.graylog2.plugin.lookup.LookupDataAdapter;
import org.graylog2.plugin.lookup.LookupDataAdapterConfiguration;
import org.graylog2.plugin.lookup.LookupResult;
import org.graylog2.shared.bindings.HostModule;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.zennoren.standin.GreyNoiseApi;
import org.zennoren.standin.OutsideServers;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.entry;

class GreyNoiseFullIPDataAdapterTest {
    /**
     * Both the registration name and the "type" in the configuration JSON, so the two must match
     * exactly, spaces and brackets included.
     */
    private static final String NAME = "GreyNoise Lookup [Enterprise]";
    private static final String KEY = "test-key";

    /** The line of the plug-in's module that registers the adapter. */
    static class GreyNoiseModule extends PluginModule {
        @Override
        protected void configure() {
            // The first argument is the factory-map key that startAdapter reads with NAME.
            installLookupDataAdapter("GreyNoise Lookup [Enterprise]", GreyNoiseFullIPDataAdapter.class, GreyNoiseFullIPDataAdapter.Factory.class, GreyNoiseFullIPDataAdapter.Config.class);
        }
    }

    @TempDir
    Path dataDir;

    @SuppressWarnings("rawtypes")
    private static LookupDataAdapter startAdapter(Injector injector, String token) throws Exception {
        // A configuration holding only the type and api_token. The token also makes each adapter's
        // id distinct, for example "adapter-test-key".
        final String json = String.format(Locale.US, "{\"type\":\"%s\",\"api_token\":\"%s\"}", NAME, token);
        final LookupDataAdapterConfiguration config = injector.getInstance(ObjectMapper.class)
                .readValue(json, LookupDataAdapterConfiguration.class);
        final LookupDataAdapter adapter = injector.getInstance(Key.get(new TypeLiteral<Map<String, LookupDataAdapter.Factory>>() {}))
                .get(NAME).create("adapter-" + token, "greynoise", config);
        // Started before the servers are up, so start has to succeed without reaching the API.
        adapter.start();
        return adapter;
    }

    @Test
    void looksUpIpsAtTheApi() throws Exception {
        final Injector injector = Guice.createInjector(new HostModule(dataDir, Set.of()), new GreyNoiseModule());
        final LookupDataAdapter adapter = startAdapter(injector, KEY);
        final LookupDataAdapter wrongToken = startAdapter(injector, "wrong-key");
        // Converting the resource URL to a Path works only while the resource is a plain file on
        // disk.
        final Path ips = Paths.get(getClass().getResource("/greynoise-ips.json").toURI());

        // try-with-resources closes the servers at the end of the block, so the last lookup below
        // finds no server to answer.
        try (OutsideServers servers = new OutsideServers().register("api.greynoise.io", new GreyNoiseApi(ips, KEY)).start(443)) {
            // Seen scanning; RIOT answers 404, read as not in RIOT.
            assertThat(adapter.get("203.0.113.7").multiValue()).contains(
                    entry("seen", true), entry("riot", false), entry("classification", "malicious"),
                    entry("tags", "[SSH Bruteforcer, Web Crawler]"), entry("category", "hosting"), entry("asn", "AS64500"),
                    entry("scan_ports", "[22, 443, 53]"), entry("scan_protocols", "[tcp, udp]"),
                    entry("scan_tcp", "[22, 443]"), entry("scan_udp", "[53]"),
                    entry("paths", "[/, /.env]"), entry("useragents", "[curl/7.68.0]"),
                    entry("ja3_ports", "[443]"), entry("ja3_fingerprints", "[e7d705a3286e19ea42f587b344ee6865]"),
                    entry("hassh_ports", "[22]"), entry("hassh_fingerprints", "[51cba57125523ce4b9db67714a90bf6e]"));
            // In RIOT: its category replaces the one from the IP context.
            assertThat(adapter.get("198.51.100.53").multiValue()).contains(
                    entry("seen", true), entry("classification", "benign"), entry("riot", true),
                    entry("category", "public_dns"), entry("name", "Example DNS"), entry("trust_level", "1"));
            // An IP the file does not know gives only ip, seen false and riot false, and no other
            // fields.
            assertThat(adapter.get("192.0.2.99").multiValue()).containsOnly(
                    entry("ip", "192.0.2.99"), entry("seen", false), entry("riot", false));

            // A refused key yields an empty result that is not flagged as an error.
            final LookupResult refused = wrongToken.get("203.0.113.7");
            assertThat(refused.isEmpty()).isTrue();
            assertThat(refused.hasError()).isFalse();
        }
        // With the servers closed, the same lookup that succeeded before now reports an error.
        assertThat(adapter.get("203.0.113.7").hasError()).isTrue();
    }
}
