/*
 * Lookup data adapter whose every get is passed straight to GreyNoiseFullIPClient with the
 * configured API token; the client builds the LookupResult. The adapter holds no data of its own,
 * so refresh is switched off and writes are refused. Config is the JSON form of its settings,
 * Descriptor gives the type name and a default Config, and Factory is the assisted-injection
 * factory that creates adapters from an id, a name and a configuration.
 */
package org.zennoren.enterprise.integrations.dataadapters.greynoise;

import com.codahale.metrics.MetricRegistry;
import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.google.auto.value.AutoValue;
import com.google.inject.assistedinject.Assisted;

import javax.inject.Inject;

import org.graylog2.plugin.lookup.LookupCachePurge;
import org.graylog2.plugin.lookup.LookupDataAdapter;
import org.graylog2.plugin.lookup.LookupDataAdapterConfiguration;
import org.graylog2.plugin.lookup.LookupResult;
import org.joda.time.Duration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Lookup adapter that asks the GreyNoise API about each IP address it is given. Nothing is stored,
 * so start, stop and refresh have no work to do.
 */
public class GreyNoiseFullIPDataAdapter extends LookupDataAdapter {
    private static final Logger LOG = LoggerFactory.getLogger(GreyNoiseFullIPDataAdapter.class);

    public static final String NAME = "GreyNoise Lookup [Enterprise]";

    private final Config config;
    private final GreyNoiseFullIPClient client;

    @Inject
    public GreyNoiseFullIPDataAdapter(@Assisted("id") String id,
                                      @Assisted("name") String name,
                                      @Assisted LookupDataAdapterConfiguration config,
                                      MetricRegistry metricRegistry,
                                      GreyNoiseFullIPClient client) {
        super(id, name, config, metricRegistry);
        // The configuration must be this adapter's Config; any other type fails here with a
        // ClassCastException.
        this.config = (Config) config;
        this.client = client;
    }

    @Override
    public void doStart() {
        LOG.debug("Starting GreyNoise data adapter");
    }

    @Override
    public void doStop() {
        LOG.debug("Stopping GreyNoise data adapter");
    }

    @Override
    public Duration refreshInterval() {
        // Every lookup asks the API, so there is nothing to refresh.
        return Duration.ZERO;
    }

    @Override
    protected void doRefresh(LookupCachePurge cachePurge) {
    }

    @Override
    public LookupResult doGet(Object key) {
        // The key is turned into a string, so a null key is sent as the text "null".
        return client.getLookupResult(String.valueOf(key), config.apiToken());
    }

    @Override
    public void set(Object key, Object value) {
        // Data comes only from the API, so the adapter is read-only.
        throw new UnsupportedOperationException();
    }

    /**
     * Jackson picks this class for a configuration whose type name is NAME and builds it through
     * the generated builder.
     */
    @JsonAutoDetect
    @AutoValue
    @JsonDeserialize(builder = AutoValue_GreyNoiseFullIPDataAdapter_Config.Builder.class)
    @JsonTypeName(NAME)
    public static abstract class Config implements LookupDataAdapterConfiguration {
        /**
         * Holds the type name; the descriptor's default configuration sets it to NAME.
         */
        @JsonProperty("type")
        public abstract String type();

        @JsonProperty("api_token")
        public abstract String apiToken();

        public static Builder builder() {
            return new AutoValue_GreyNoiseFullIPDataAdapter_Config.Builder();
        }

        @AutoValue.Builder
        public static abstract class Builder {
            @JsonProperty("type")
            public abstract Builder type(String type);

            @JsonProperty("api_token")
            public abstract Builder apiToken(String apiToken);

            public abstract Config build();
        }
    }

    public static class Descriptor extends LookupDataAdapter.Descriptor<Config> {
        public Descriptor() {
            // Passes NAME and Config.class to the base descriptor, tying this adapter type to its
            // configuration class.
            super(NAME, Config.class);
        }

        @Override
        public Config defaultConfiguration() {
            // The user enters the API token.
            return Config.builder()
                    .type(NAME)
                    .apiToken("")
                    .build();
        }
    }

    public interface Factory extends LookupDataAdapter.Factory<GreyNoiseFullIPDataAdapter> {
        @Override
        GreyNoiseFullIPDataAdapter create(@Assisted("id") String id, @Assisted("name") String name, LookupDataAdapterConfiguration config);

        @Override
        GreyNoiseFullIPDataAdapter.Descriptor getDescriptor();
    }
}
