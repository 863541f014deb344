package org.graylog2.shared.bindings;

import au.com.bytecode.opencsv.CSVParser;

import com.codahale.metrics.MetricRegistry;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.jsontype.NamedType;
import com.fasterxml.jackson.datatype.guava.GuavaModule;
import com.fasterxml.jackson.datatype.jdk8.Jdk8Module;
import com.fasterxml.jackson.datatype.joda.JodaModule;
import com.floreysoft.jmte.Engine;
import com.google.common.eventbus.EventBus;
import com.google.inject.AbstractModule;
import com.google.inject.Provides;
import com.google.inject.Singleton;
import com.google.inject.multibindings.Multibinder;
import com.google.inject.name.Names;

import java.nio.file.Path;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

import okhttp3.OkHttpClient;

import org.graylog2.notifications.NotificationService;
import org.graylog2.plugin.PluginConfigBean;
import org.graylog2.plugin.ServerStatus;
import org.graylog2.plugin.system.NodeId;
import org.zennoren.plugins.license.api.LicenseManager;

/**
 * Stand-in for the host server's own bindings: what the host hands a plug-in (node id,
 * notification service, licence manager, object mapper, template engine, metric registry, data
 * directory, schedulers) and the plug-in's settings beans as the host read them.
 */
public class HostModule extends AbstractModule {
    private final Path dataDirectory;
    private final Set<? extends PluginConfigBean> configBeans;

    public HostModule(Path dataDirectory, Set<? extends PluginConfigBean> configBeans) {
        this.dataDirectory = dataDirectory;
        this.configBeans = configBeans;
    }

    @Override
    @SuppressWarnings({"rawtypes", "unchecked"})
    protected void configure() {
        bind(NodeId.class).toInstance(new NodeId("stand-in-node"));
        bind(NotificationService.class).in(Singleton.class);
        bind(LicenseManager.class).in(Singleton.class);
        bind(ServerStatus.class).in(Singleton.class);
        bind(MetricRegistry.class).in(Singleton.class);
        bind(EventBus.class).in(Singleton.class);
        // The host's database, on a served MongoDB-protocol server.
        install(new MongoDatabaseModule());
        bind(Path.class).annotatedWith(Names.named("data_dir")).toInstance(dataDirectory);
        Multibinder.newSetBinder(binder(), NamedType.class);
        for (PluginConfigBean bean : configBeans) {
            bind((Class) bean.getClass()).toInstance(bean);
        }
    }

    @Provides
    @Singleton
    ObjectMapper objectMapper(Set<NamedType> subtypes) {
        final ObjectMapper objectMapper = new ObjectMapper()
                .registerModule(new JodaModule())
                .registerModule(new GuavaModule())
                .registerModule(new Jdk8Module());
        objectMapper.registerSubtypes(subtypes.toArray(new NamedType[0]));
        return objectMapper;
    }

    /**
     * A parser of quoted CSV fields, one per user (it keeps state between lines): characters outside
     * the quotes, such as a space after each separator, are left out.
     */
    @Provides
    CSVParser csvParser() {
        return new CSVParser(CSVParser.DEFAULT_SEPARATOR, CSVParser.DEFAULT_QUOTE_CHARACTER, CSVParser.DEFAULT_ESCAPE_CHARACTER, true);
    }

    @Provides
    @Singleton
    Engine templateEngine() {
        return Engine.createEngine();
    }

    @Provides
    @Singleton
    @javax.inject.Named("scheduler")
    ScheduledExecutorService scheduler() {
        return Executors.newScheduledThreadPool(2);
    }

    @Provides
    @Singleton
    @javax.inject.Named("daemonScheduler")
    ScheduledExecutorService daemonScheduler() {
        return Executors.newSingleThreadScheduledExecutor(r -> {
            final Thread thread = new Thread(r, "daemon-scheduler");
            thread.setDaemon(true);
            return thread;
        });
    }

    /** The host's HTTP client; it trusts the JVM's trust store and resolves names as the JVM does. */
    @Provides
    @Singleton
    OkHttpClient okHttpClient() {
        return new OkHttpClient();
    }
}
