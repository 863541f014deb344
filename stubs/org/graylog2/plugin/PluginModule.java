package org.graylog2.plugin;

import com.fasterxml.jackson.databind.jsontype.NamedType;
import com.google.inject.AbstractModule;
import com.google.inject.TypeLiteral;
import com.google.inject.assistedinject.FactoryModuleBuilder;
import com.google.inject.multibindings.MapBinder;
import com.google.inject.multibindings.Multibinder;
import com.google.inject.name.Names;

import java.util.Arrays;
import java.util.Collections;
import java.util.Set;

import org.graylog2.plugin.alarms.callbacks.AlarmCallback;
import org.graylog2.plugin.audit.PluginAuditEventTypes;
import org.graylog2.plugin.inputs.MessageInput;
import org.graylog2.plugin.inputs.codecs.Codec;
import org.graylog2.plugin.inputs.transports.Transport;
import org.graylog2.plugin.lookup.LookupDataAdapter;
import org.graylog2.plugin.lookup.LookupDataAdapterConfiguration;
import org.graylog2.plugin.outputs.MessageOutput;
import org.zennoren.events.notifications.EventNotification;
import org.zennoren.events.notifications.EventNotificationConfig;

/**
 * Stand-in for the host server's plug-in module. Each registration is bound into a Guice map keyed
 * by the name it is registered under (or the class name where none is given), so the host finds a
 * component by name; what the host creates with a user's settings comes from an assisted factory.
 */
@SuppressWarnings({"rawtypes", "unchecked"})
public abstract class PluginModule extends AbstractModule {
    /** The host setting that runs the server in cloud mode. */
    public static final String CLOUD_PROPERTY = "graylog.cloud";

    public Set<? extends PluginConfigBean> getConfigBeans() {
        return Collections.emptySet();
    }

    protected boolean isCloud() {
        return Boolean.parseBoolean(System.getProperty(CLOUD_PROPERTY));
    }

    protected void installLookupDataAdapter(String name,
                                            Class<? extends LookupDataAdapter> adapterClass,
                                            Class<? extends LookupDataAdapter.Factory> factoryClass,
                                            Class<? extends LookupDataAdapterConfiguration> configClass) {
        install(new FactoryModuleBuilder().implement(LookupDataAdapter.class, adapterClass).build(factoryClass));
        MapBinder.newMapBinder(binder(), String.class, LookupDataAdapter.Factory.class).addBinding(name).to(factoryClass);
        registerJacksonSubtype(configClass, name);
    }

    protected void addRestResource(Class<?> restResourceClass) {
        Multibinder.newSetBinder(binder(), new TypeLiteral<Class<?>>() {}, Names.named("rest resources"))
                .addBinding().toInstance(restResourceClass);
    }

    protected void addAuditEventTypes(Class<? extends PluginAuditEventTypes> auditEventTypesClass) {
        Multibinder.newSetBinder(binder(), PluginAuditEventTypes.class).addBinding().to(auditEventTypesClass);
    }

    protected void addAlarmCallback(Class<? extends AlarmCallback> alarmCallbackClass) {
        MapBinder.newMapBinder(binder(), String.class, AlarmCallback.class)
                .addBinding(alarmCallbackClass.getCanonicalName()).to(alarmCallbackClass);
    }

    protected <T extends MessageOutput> void addMessageOutput2(Class<T> outputClass,
                                                               Class<? extends MessageOutput.Factory2<T>> factoryClass) {
        install(new FactoryModuleBuilder().build(factoryClass));
        MapBinder.newMapBinder(binder(), String.class, MessageOutput.Factory2.class)
                .addBinding(outputClass.getCanonicalName()).to(factoryClass);
    }

    protected void addNotificationType(String name,
                                       Class<? extends EventNotificationConfig> notificationConfigClass,
                                       Class<? extends EventNotification> notificationClass,
                                       Class<? extends EventNotification.Factory> notificationFactoryClass) {
        install(new FactoryModuleBuilder().build(notificationFactoryClass));
        MapBinder.newMapBinder(binder(), String.class, EventNotification.Factory.class)
                .addBinding(name).to(notificationFactoryClass);
        registerJacksonSubtype(notificationConfigClass, name);
    }

    protected void addCodec(String name, Class<? extends Codec> codecClass) {
        addNestedFactory(Codec.Factory.class, name, codecClass);
    }

    protected void addTransport(String name, Class<? extends Transport> transportClass) {
        addNestedFactory(Transport.Factory.class, name, transportClass);
    }

    protected void addMessageInput(Class<? extends MessageInput> messageInputClass) {
        addNestedFactory(MessageInput.Factory.class, messageInputClass.getCanonicalName(), messageInputClass);
    }

    protected void registerJacksonSubtype(Class<?> subtypeClass, String name) {
        Multibinder.newSetBinder(binder(), NamedType.class).addBinding().toInstance(new NamedType(subtypeClass, name));
    }

    /**
     * Binds, under the given name, the assisted factory nested in the component class as "Factory".
     */
    private void addNestedFactory(Class<?> factoryType, String name, Class<?> componentClass) {
        // The host finds a component's factory by its factory annotation; this stub picks the
        // first nested class named Factory of the right type.
        final Class factoryClass = Arrays.stream(componentClass.getDeclaredClasses())
                .filter(c -> c.getSimpleName().equals("Factory") && factoryType.isAssignableFrom(c))
                .findFirst()
                .orElseThrow(() -> new IllegalArgumentException(componentClass + " has no nested Factory"));
        install(new FactoryModuleBuilder().build(factoryClass));
        MapBinder.newMapBinder(binder(), String.class, (Class) factoryType).addBinding(name).to(factoryClass);
    }
}
