/*
 * Runs the LDAP lookup adapter against an in-memory UnboundID directory server that is loaded from
 * an LDIF file and listens on a free local port. The adapter is created the way the host creates
 * it: its JSON config is read through the injector's ObjectMapper, and its factory is looked up
 * under the name LDAP in the injected factory map. The tests cover lookups of present and absent
 * keys, a failed bind at start, a key that contains filter syntax, and a directory that goes away
 * after start.
 */
package org.zennoren.enterprise.integrations.dataadapters;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.ImmutableSet;
import com.google.inject.Guice;
import com.google.inject.Injector;
import com.google.inject.Key;
import com.google.inject.TypeLiteral;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.unboundid.ldap.sdk.LDAPException;

import java.net.InetAddress;
import java.nio.file.Path;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.graylog2.plugin.PluginModule;
import org.graylog2.plugin.lookup.LookupDataAdapter;
import org.graylog2.plugin.lookup.LookupDataAdapterConfiguration;
import org.graylog2.plugin.lookup.LookupResult;
import org.graylog2.shared.bindings.HostModule;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

class LDAPDataAdapterTest {
    private static final String BIND_DN = "cn=Directory Manager";
    private InMemoryDirectoryServer server;
    private Injector injector;

    @BeforeEach
    void setUp(@TempDir Path dataDir) throws Exception {
        final InMemoryDirectoryServerConfig serverConfig = new InMemoryDirectoryServerConfig("dc=example,dc=com");
        // Adds bind credentials on top of the base DN; the adapter's bind_password is checked
        // against these.
        serverConfig.addAdditionalBindCredentials(BIND_DN, "secret");
        // Port 0 lets the system pick a free port, which adapter() reads back with getListenPort.
        // The null argument sets up a plain listener without TLS.
        serverConfig.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", InetAddress.getByName("127.0.0.1"), 0, null));
        server = new InMemoryDirectoryServer(serverConfig);
        // The true argument clears any existing entries before the LDIF file is loaded from the
        // test classpath.
        server.importFromLDIF(true, Path.of(getClass().getResource("/ldap-people.ldif").toURI()).toFile());
        server.startListening();
        // Repeats the module's LDAP line.
        injector = Guice.createInjector(new HostModule(dataDir, ImmutableSet.of()), new PluginModule() {
            @Override
            protected void configure() {
                // Binds the factory under the name LDAP, which is the same name adapter() uses for
                // the JSON type field and for the factory map lookup.
                installLookupDataAdapter("LDAP", LDAPDataAdapter.class,
                        LDAPDataAdapter.Factory.class, LDAPDataAdapter.Config.class);
            }
        });
    }

    @AfterEach
    void tearDown() {
        server.shutDown(true);
    }

    private LookupDataAdapter adapter(String bindPassword) throws Exception {
        // Only the bind password varies between tests. Because the key attribute is uid and the
        // value attribute is cn, a lookup finds an entry by its uid and returns that entry's cn as
        // the single value.
        final String json = String.format(Locale.US, "{\"type\": \"LDAP\", \"host\": \"127.0.0.1\", \"port\": %d, "
                + "\"use_tls\": false, \"bind_dn\": \"%s\", \"bind_password\": \"%s\", "
                + "\"search_base\": \"ou=people,dc=example,dc=com\", \"key_attribute\": \"uid\", \"value_attribute\": \"cn\"}",
                server.getListenPort(), BIND_DN, bindPassword);
        final LookupDataAdapterConfiguration config = injector.getInstance(ObjectMapper.class)
                .readValue(json, LookupDataAdapterConfiguration.class);
        final Map<String, LookupDataAdapter.Factory> factories =
                injector.getInstance(Key.get(new TypeLiteral<Map<String, LookupDataAdapter.Factory>>() {}));
        // Creating the adapter does not connect; start() does, which is why a wrong password only
        // fails there.
        return factories.get("LDAP").create("ldap-1", "people", config);
    }

    @Test
    void looksUpPeopleByUserId() throws Exception {
        final LookupDataAdapter adapter = adapter("secret");
        adapter.start();

        final LookupResult alice = adapter.get("alice");
        assertThat(alice.singleValue()).isEqualTo("Alice Archer");
        // multiValue holds the entry's attributes. An attribute with two values, such as this
        // entry's mail, comes back as a list, while an attribute with a single value comes back as
        // a plain string.
        assertThat(alice.multiValue()).containsEntry("uid", "alice").containsEntry("sn", "Archer")
                .containsEntry("mail", List.of("alice@example.com", "a.archer@example.com"));
        final LookupResult bob = adapter.get("bob");
        assertThat(bob.singleValue()).isEqualTo("Bob Baker");
        assertThat(bob.multiValue()).containsEntry("uid", "bob").containsEntry("mail", "bob@example.com");
        final LookupResult dave = adapter.get("dave");
        // A uid with no matching entry gives an empty result that is not an error.
        assertThat(dave.isEmpty()).isTrue();
        assertThat(dave.hasError()).isFalse();
        adapter.stop();
    }

    @Test
    void wrongBindPasswordFailsTheStartWithTheDirectorysReason() throws Exception {
        final LookupDataAdapter adapter = adapter("wrong");

        // start throws the directory's LDAPException and the adapter also records it, so getError
        // is present afterwards.
        assertThatThrownBy(adapter::start).isInstanceOf(LDAPException.class).hasMessageContaining("provided password was incorrect");
        assertThat(adapter.getError()).isPresent();
    }

    @Test
    void keyIsNoFilterTextAndAnUnreachableDirectoryIsAnError() throws Exception {
        final LookupDataAdapter adapter = adapter("secret");
        adapter.start();

        // The key *)( is expected to be treated as a literal uid value. It should match no entry
        // and report no error, rather than producing a malformed or widened filter.
        final LookupResult injected = adapter.get("*)(");
        assertThat(injected.isEmpty()).isTrue();
        assertThat(injected.hasError()).isFalse();

        // Shutting the server down after start makes the next lookup report an error in its result
        // instead of throwing.
        server.shutDown(true);
        assertThat(adapter.get("alice").hasError()).isTrue();
        adapter.stop();
    }
}
