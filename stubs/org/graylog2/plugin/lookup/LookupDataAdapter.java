package org.graylog2.plugin.lookup;

import com.codahale.metrics.MetricRegistry;
import com.google.inject.assistedinject.Assisted;

import java.util.Optional;

import org.joda.time.Duration;

/**
 * Stand-in for the host server's lookup data adapter, created with a user's settings through its
 * factory. The host starts it, refreshes it every refresh interval, asks it for keys and stops it;
 * a failed start or refresh is kept as the adapter's error.
 */
public abstract class LookupDataAdapter {
    private final String id;
    private final String name;
    private final LookupDataAdapterConfiguration config;
    private volatile Throwable error;

    protected LookupDataAdapter(String id, String name, LookupDataAdapterConfiguration config, MetricRegistry metricRegistry) {
        this.id = id;
        this.name = name;
        this.config = config;
    }

    public String id() {
        return id;
    }

    public String name() {
        return name;
    }

    public LookupDataAdapterConfiguration getConfig() {
        return config;
    }

    public void start() throws Exception {
        try {
            doStart();
            clearError();
        } catch (Exception e) {
            error = e;
            throw e;
        }
    }

    public void stop() throws Exception {
        doStop();
    }

    public void refresh(LookupCachePurge cachePurge) {
        try {
            doRefresh(cachePurge);
        } catch (Exception e) {
            error = e;
        }
    }

    /**
     * Unlike the host's adapter, which answers with an error result when it is not running, this
     * stub passes every key to doGet.
     */
    public LookupResult get(Object key) {
        return doGet(key);
    }

    public Optional<Throwable> getError() {
        return Optional.ofNullable(error);
    }

    protected void clearError() {
        error = null;
    }

    protected abstract void doStart() throws Exception;

    protected abstract void doStop() throws Exception;

    protected abstract void doRefresh(LookupCachePurge cachePurge) throws Exception;

    protected abstract LookupResult doGet(Object key);

    public abstract Duration refreshInterval();

    public abstract void set(Object key, Object value);

    public interface Factory<T extends LookupDataAdapter> {
        T create(@Assisted("id") String id, @Assisted("name") String name, LookupDataAdapterConfiguration configuration);

        Descriptor getDescriptor();
    }

    public abstract static class Descriptor<C extends LookupDataAdapterConfiguration> {
        private final String type;

        public Descriptor(String type, Class<C> configClass) {
            this.type = type;
        }

        public String getType() {
            return type;
        }

        public abstract C defaultConfiguration();
    }
}
