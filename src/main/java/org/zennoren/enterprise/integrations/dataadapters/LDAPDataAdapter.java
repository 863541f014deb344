package org.zennoren.enterprise.integrations.dataadapters;

import com.codahale.metrics.MetricRegistry;
import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.google.auto.value.AutoValue;
import com.google.inject.assistedinject.Assisted;
import com.unboundid.ldap.sdk.Attribute;
import com.unboundid.ldap.sdk.Filter;
import com.unboundid.ldap.sdk.LDAPConnection;
import com.unboundid.ldap.sdk.LDAPConnectionOptions;
import com.unboundid.ldap.sdk.LDAPConnectionPool;
import com.unboundid.ldap.sdk.LDAPException;
import com.unboundid.ldap.sdk.SearchResultEntry;
import com.unboundid.ldap.sdk.SearchScope;
import com.unboundid.util.ssl.HostNameSSLSocketVerifier;
import com.unboundid.util.ssl.SSLUtil;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.inject.Inject;
import javax.net.SocketFactory;
import javax.validation.constraints.Max;
import javax.validation.constraints.Min;

import org.graylog2.plugin.lookup.LookupCachePurge;
import org.graylog2.plugin.lookup.LookupDataAdapter;
import org.graylog2.plugin.lookup.LookupDataAdapterConfiguration;
import org.graylog2.plugin.lookup.LookupResult;
import org.joda.time.Duration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Lookup adapter that searches a directory for the entry whose key attribute equals the lookup key.
 * The single value is one attribute of that entry, the multi value holds all of its attributes.
 */
public class LDAPDataAdapter extends LookupDataAdapter {
    private static final Logger LOG = LoggerFactory.getLogger(LDAPDataAdapter.class);

    public static final String NAME = "LDAP";

    private final Config config;
    private LDAPConnectionPool connectionPool;

    @Inject
    public LDAPDataAdapter(@Assisted("id") String id,
                           @Assisted("name") String name,
                           @Assisted LookupDataAdapterConfiguration config,
                           MetricRegistry metricRegistry) {
        super(id, name, config, metricRegistry);
        this.config = (Config) config;
    }

    @Override
    protected void doStart() throws Exception {
        LOG.debug("Starting LDAP data adapter for {}:{}", config.host(), config.port());
        final LDAPConnectionOptions options = new LDAPConnectionOptions();
        // Used only with TLS: the server's certificate must name the configured host.
        options.setSSLSocketVerifier(new HostNameSSLSocketVerifier(true));
        // With TLS the connection is TLS from the start (LDAPS), trusting the JVM's trust store.
        final SocketFactory socketFactory = config.useTls() ? new SSLUtil().createSSLSocketFactory() : null;
        // A failed connect or bind throws here with the directory's reason, so the start fails.
        final LDAPConnection connection = new LDAPConnection(socketFactory, options, config.host(), config.port(),
                config.bindDn(), config.bindPassword());
        connectionPool = new LDAPConnectionPool(connection, 1);
        // A connection the server has dropped is replaced, with the same bind, and the search retried.
        connectionPool.setRetryFailedOperationsDueToInvalidConnections(true);
    }

    @Override
    protected void doStop() throws Exception {
        LOG.debug("Stopping LDAP data adapter");
        if (connectionPool != null) {
            connectionPool.close();
        }
    }

    @Override
    protected void doRefresh(LookupCachePurge cachePurge) throws Exception {
        // Every lookup asks the directory, there is nothing to reload.
    }

    @Override
    public Duration refreshInterval() {
        return Duration.ZERO;
    }

    @Override
    protected LookupResult doGet(Object key) {
        // The key is an assertion value of the filter, escaped by the SDK, never filter text.
        final Filter filter = Filter.createEqualityFilter(config.keyAttribute(), String.valueOf(key));
        try {
            // More than one matching entry fails the search, the key is expected to name one entry.
            final SearchResultEntry entry = connectionPool.searchForEntry(config.searchBase(), SearchScope.SUB, filter);
            if (entry == null) {
                return LookupResult.empty();
            }
            final Map<Object, Object> attributes = new HashMap<>();
            for (Attribute attribute : entry.getAttributes()) {
                final String[] values = attribute.getValues();
                attributes.put(attribute.getName(), values.length == 1 ? values[0] : Arrays.asList(values));
            }
            return LookupResult.multi(entry.getAttributeValue(config.valueAttribute()), attributes);
        } catch (LDAPException e) {
            LOG.warn("LDAP search for {} failed: {}", filter, e.getMessage());
            return LookupResult.withError();
        }
    }

    @Override
    public void set(Object key, Object value) {
        // The directory is only read.
        throw new UnsupportedOperationException();
    }

    @JsonAutoDetect
    @AutoValue
    @JsonDeserialize(builder = AutoValue_LDAPDataAdapter_Config.Builder.class)
    @JsonTypeName(NAME)
    public static abstract class Config implements LookupDataAdapterConfiguration {
        @Override
        @JsonProperty("type")
        public abstract String type();

        @JsonProperty("host")
        public abstract String host();

        @JsonProperty("port")
        @Min(1)
        @Max(65535)
        public abstract int port();

        @JsonProperty("use_tls")
        public abstract boolean useTls();

        @JsonProperty("bind_dn")
        public abstract String bindDn();

        @JsonProperty("bind_password")
        public abstract String bindPassword();

        @JsonProperty("search_base")
        public abstract String searchBase();

        @JsonProperty("key_attribute")
        public abstract String keyAttribute();

        @JsonProperty("value_attribute")
        public abstract String valueAttribute();

        public static Builder builder() {
            return new AutoValue_LDAPDataAdapter_Config.Builder();
        }

        @AutoValue.Builder
        public static abstract class Builder {
            @JsonProperty("type")
            public abstract Builder type(String type);

            @JsonProperty("host")
            public abstract Builder host(String host);

            @JsonProperty("port")
            public abstract Builder port(int port);

            @JsonProperty("use_tls")
            public abstract Builder useTls(boolean useTls);

            @JsonProperty("bind_dn")
            public abstract Builder bindDn(String bindDn);

            @JsonProperty("bind_password")
            public abstract Builder bindPassword(String bindPassword);

            @JsonProperty("search_base")
            public abstract Builder searchBase(String searchBase);

            @JsonProperty("key_attribute")
            public abstract Builder keyAttribute(String keyAttribute);

            @JsonProperty("value_attribute")
            public abstract Builder valueAttribute(String valueAttribute);

            public abstract Config build();
        }
    }

    public static class Descriptor extends LookupDataAdapter.Descriptor<Config> {
        public Descriptor() {
            super(NAME, Config.class);
        }

        @Override
        public Config defaultConfiguration() {
            // An anonymous bind to a local directory, matching people by user id and answering their
            // common name.
            return Config.builder()
                    .type(NAME)
                    .host("localhost")
                    .port(389)
                    .useTls(false)
                    .bindDn("")
                    .bindPassword("")
                    .searchBase("")
                    .keyAttribute("uid")
                    .valueAttribute("cn")
                    .build();
        }
    }

    public interface Factory extends LookupDataAdapter.Factory<LDAPDataAdapter> {
        @Override
        LDAPDataAdapter create(@Assisted("id") String id, @Assisted("name") String name, LookupDataAdapterConfiguration config);

        @Override
        LDAPDataAdapter.Descriptor getDescriptor();
    }
}
