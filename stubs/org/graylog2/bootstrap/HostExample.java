package org.graylog2.bootstrap;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.jsontype.NamedType;
import com.github.joschi.jadconfig.JadConfig;
import com.github.joschi.jadconfig.repositories.PropertiesRepository;
import com.google.common.collect.Lists;
import com.google.inject.Guice;
import com.google.inject.Injector;
import com.google.inject.Key;
import com.google.inject.Module;
import com.google.inject.TypeLiteral;
import com.google.inject.util.Types;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Proxy;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.ServiceLoader;
import java.util.Set;
import java.util.concurrent.CountDownLatch;

import org.graylog2.jackson.TypeReferences;
import org.graylog2.plugin.Message;
import org.graylog2.plugin.MessageSummary;
import org.graylog2.plugin.Plugin;
import org.graylog2.plugin.PluginConfigBean;
import org.graylog2.plugin.PluginModule;
import org.graylog2.plugin.alarms.AlertCondition;
import org.graylog2.plugin.alarms.callbacks.AlarmCallback;
import org.graylog2.plugin.configuration.Configuration;
import org.graylog2.plugin.inputs.MessageInput;
import org.graylog2.plugin.inputs.codecs.Codec;
import org.graylog2.plugin.inputs.transports.Transport;
import org.graylog2.plugin.lookup.LookupDataAdapter;
import org.graylog2.plugin.lookup.LookupDataAdapterConfiguration;
import org.graylog2.plugin.outputs.MessageOutput;
import org.graylog2.plugin.streams.Output;
import org.graylog2.plugin.streams.Stream;
import org.graylog2.shared.bindings.HostModule;
import org.graylog2.shared.rest.RestResourceServer;
import org.joda.time.DateTime;
import org.zennoren.events.event.EventDto;
import org.zennoren.events.notifications.EventNotification;
import org.zennoren.events.notifications.EventNotificationConfig;
import org.zennoren.events.notifications.EventNotificationContext;

/**
 * Stand-in for the host server's start, and the one place that runs components by hand. It finds
 * the plug-in through the service loader, reads the plug-in's settings beans from a settings file,
 * builds the injector from the plug-in's modules and the host's own bindings (a Forwarder with
 * -Dgraylog.forwarder=true, cloud mode with -Dgraylog.cloud=true), and then runs one registered
 * component named as the module names it, with a JSON settings file:
 * <pre>
 *   HostExample SETTINGS                                     list what is registered
 *   HostExample SETTINGS input NAME SETTINGS.json SECONDS    print decoded messages as JSON lines
 *   HostExample SETTINGS output NAME SETTINGS.json           write the JSON messages read from stdin
 *   HostExample SETTINGS adapter NAME CONFIG.json KEY...     start, then look up each key
 *   HostExample SETTINGS callback NAME SETTINGS.json ALERT.json
 *   HostExample SETTINGS notification NAME CONFIG.json EVENT.json
 *   HostExample SETTINGS rest PORT                           serve the REST resources on 127.0.0.1
 * </pre>
 */
public class HostExample {
    private static final String DATA_DIR = "data_dir";

    public static void main(String[] args) throws Exception {
        // A failed run prints its exception as before and ends, although the host's servers (lookup storage) keep running
        Thread.currentThread().setUncaughtExceptionHandler((thread, e) -> {
            thread.getThreadGroup().uncaughtException(thread, e);
            System.exit(1);
        });
        final Injector injector = createInjector(Paths.get(args[0]));
        final ObjectMapper objectMapper = injector.getInstance(ObjectMapper.class);
        if (args.length == 1) {
            listRegistrations(injector);
            return;
        }
        final String kind = args[1];
        if (kind.equals("rest")) {
            final RestResourceServer server = new RestResourceServer(injector, URI.create("http://127.0.0.1:" + args[2] + "/"));
            System.out.println("Serving " + RestResourceServer.resourceClasses(injector) + " on 127.0.0.1:" + server.port());
            new CountDownLatch(1).await();
        }
        final String name = args[2];
        final Map<String, Object> settings = objectMapper.readValue(Paths.get(args[3]).toFile(), TypeReferences.MAP_STRING_OBJECT);
        switch (kind) {
            case "input": {
                final MessageInput input = (MessageInput) registered(injector, MessageInput.Factory.class).get(name).create(new Configuration(settings));
                input.setMessageHandler(message -> print(objectMapper, message.getFields()));
                input.launch();
                Thread.sleep(Long.parseLong(args[4]) * 1000);
                input.stop();
                break;
            }
            case "output": {
                final MessageOutput output = (MessageOutput) registered(injector, MessageOutput.Factory2.class).get(name)
                        .create(exampleOutput(name), null, new Configuration(settings));
                final BufferedReader stdin = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
                for (String line = stdin.readLine(); line != null; line = stdin.readLine()) {
                    output.write(message(objectMapper.readValue(line, TypeReferences.MAP_STRING_OBJECT)));
                }
                output.stop();
                break;
            }
            case "adapter": {
                final LookupDataAdapter adapter = registered(injector, LookupDataAdapter.Factory.class).get(name)
                        .create("example-adapter", name, objectMapper.convertValue(settings, LookupDataAdapterConfiguration.class));
                adapter.start();
                for (int i = 4; i < args.length; i++) {
                    System.out.println(args[i] + " -> " + adapter.get(args[i]));
                }
                adapter.stop();
                break;
            }
            case "callback": {
                final AlarmCallback callback = registered(injector, AlarmCallback.class).get(name);
                callback.initialize(new Configuration(settings));
                final Map<String, Object> alert = objectMapper.readValue(Paths.get(args[4]).toFile(), TypeReferences.MAP_STRING_OBJECT);
                callback.call(fromJson(Stream.class, alert), fromJson(AlertCondition.CheckResult.class, alert));
                break;
            }
            case "notification": {
                final EventNotification notification = registered(injector, EventNotification.Factory.class).get(name).create();
                final Map<String, Object> event = objectMapper.readValue(Paths.get(args[4]).toFile(), TypeReferences.MAP_STRING_OBJECT);
                notification.execute(new EventNotificationContext(objectMapper.convertValue(settings, EventNotificationConfig.class),
                        new EventDto((String) event.get("id"), (String) event.get("event_definition_id"), (String) event.get("message"),
                                DateTime.parse((String) event.get("timerange_start")), DateTime.parse((String) event.get("timerange_end")))));
                break;
            }
            default:
                throw new IllegalArgumentException("Unknown kind " + kind);
        }
        System.exit(0);
    }

    public static Injector createInjector(Path settingsFile) throws Exception {
        final Plugin plugin = ServiceLoader.load(Plugin.class).iterator().next();
        final List<Module> modules = Lists.newArrayList(plugin.modules());
        final Set<PluginConfigBean> beans = new HashSet<>();
        plugin.modules().forEach(module -> beans.addAll(module.getConfigBeans()));
        new JadConfig(new PropertiesRepository(settingsFile.toFile()), beans.toArray()).process();
        final Properties properties = new Properties();
        try (FileInputStream in = new FileInputStream(settingsFile.toFile())) {
            properties.load(in);
        }
        final Path dataDir = Files.createDirectories(Paths.get(properties.getProperty(DATA_DIR, "data")));
        modules.add(new HostModule(dataDir, beans));
        return Guice.createInjector(modules);
    }

    /**
     * The components registered under their names, or none where nothing of the kind is registered.
     */
    @SuppressWarnings("unchecked")
    public static <T> Map<String, T> registered(Injector injector, Class<T> type) {
        final Key<Map<String, T>> key = (Key<Map<String, T>>) Key.get(Types.mapOf(String.class, type));
        return injector.getExistingBinding(key) == null ? Collections.emptyMap() : injector.getInstance(key);
    }

    private static void listRegistrations(Injector injector) {
        System.out.println("inputs: " + registered(injector, MessageInput.Factory.class).keySet());
        System.out.println("codecs: " + registered(injector, Codec.Factory.class).keySet());
        System.out.println("transports: " + registered(injector, Transport.Factory.class).keySet());
        System.out.println("outputs: " + registered(injector, MessageOutput.Factory2.class).keySet());
        System.out.println("lookup data adapters: " + registered(injector, LookupDataAdapter.Factory.class).keySet());
        System.out.println("alert callbacks: " + registered(injector, AlarmCallback.class).keySet());
        System.out.println("notifications: " + registered(injector, EventNotification.Factory.class).keySet());
        System.out.println("REST resources: " + RestResourceServer.resourceClasses(injector));
        final Key<Set<NamedType>> subtypes = Key.get(new TypeLiteral<Set<NamedType>>() {});
        System.out.println("JSON subtypes: " + injector.getInstance(subtypes).stream().map(NamedType::getName).sorted().toList());
    }

    private static void print(ObjectMapper objectMapper, Object value) {
        try {
            System.out.println(objectMapper.writeValueAsString(value));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static Message message(Map<String, Object> fields) {
        final Message message = new Message(String.valueOf(fields.get(Message.FIELD_MESSAGE)),
                String.valueOf(fields.get(Message.FIELD_SOURCE)),
                fields.containsKey(Message.FIELD_TIMESTAMP) ? DateTime.parse(fields.get(Message.FIELD_TIMESTAMP).toString()) : DateTime.now());
        fields.forEach((key, value) -> {
            if (!key.equals(Message.FIELD_TIMESTAMP)) {
                message.addField(key, value);
            }
        });
        return message;
    }

    private static Output exampleOutput(String name) {
        return new Output() {
            @Override
            public String getId() {
                return "example-output";
            }

            @Override
            public String getTitle() {
                return name;
            }
        };
    }

    /**
     * An object of the given interface whose getters answer from a JSON object: getTriggeredAt and
     * shouldRepeatNotifications read "triggered_at" and "repeat_notifications"; objects, times and
     * messages are made from their JSON in turn.
     */
    @SuppressWarnings("unchecked")
    private static <T> T fromJson(Class<T> type, Map<String, Object> json) {
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, method, args) -> {
            final String key = method.getName().replaceFirst("^(get|should)", "")
                    .replaceAll("([a-z])([A-Z])", "$1_$2").toLowerCase(Locale.ENGLISH);
            final Object value = json.get(key);
            if (method.getReturnType() == DateTime.class) {
                return value == null ? DateTime.now() : DateTime.parse(value.toString());
            } else if (method.getReturnType().isInterface() && method.getReturnType() != Map.class && method.getReturnType() != List.class) {
                return fromJson(method.getReturnType(), (Map<String, Object>) value);
            } else if (method.getReturnType() == List.class) {
                return ((List<Map<String, Object>>) value).stream().map(m -> new MessageSummary("example", message(m))).toList();
            }
            return value == null && method.getReturnType().isPrimitive() ? (method.getReturnType() == boolean.class ? false : 0) : value;
        });
    }
}
