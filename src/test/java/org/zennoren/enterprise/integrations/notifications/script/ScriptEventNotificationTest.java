/*
 * Exercises the script notification through a Guice injector built from the host module plus a
 * module that registers the notification type, with JadConfig pointing the scripts directory at a
 * folder inside a per-test temporary directory. Tests write small shell scripts there. Some run
 * the notification through its factory, where the licence check stops it before any script runs.
 * Others call ScriptInvoker directly to check argument templating, the event JSON on stdin, exit
 * codes, timeouts and script-path checks. Config validation and the content-pack round trip are
 * checked without running a script, and setUp gives every test a fresh directory, settings object
 * and injector.
 */
package org.zennoren.enterprise.integrations.notifications.script;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.github.joschi.jadconfig.JadConfig;
import com.github.joschi.jadconfig.repositories.InMemoryRepository;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.inject.Guice;
import com.google.inject.Injector;
import com.google.inject.Key;
import com.google.inject.TypeLiteral;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.List;
import java.util.Map;

import org.graylog2.contentpacks.EntityDescriptorIds;
import org.graylog2.notifications.NotificationService;
import org.graylog2.plugin.Message;
import org.graylog2.plugin.MessageSummary;
import org.graylog2.plugin.PluginModule;
import org.graylog2.plugin.configuration.ConfigurationException;
import org.graylog2.plugin.rest.ValidationResult;
import org.graylog2.shared.bindings.HostModule;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.zennoren.enterprise.integrations.configuration.EnterpriseIntegrationsPluginConfiguration;
import org.zennoren.events.event.EventDto;
import org.zennoren.events.notifications.EventNotification;
import org.zennoren.events.notifications.EventNotificationContext;
import org.zennoren.events.notifications.EventNotificationService;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

class ScriptEventNotificationTest {
    /**
     * Fixed UTC instant in whole minutes, and the event spans from T0 to five minutes later. The
     * backlog test places messages at one and two minutes and one at nine minutes, and expects
     * only the nine-minute message to be left out.
     */
    private static final DateTime T0 = new DateTime(2024, 5, 1, 12, 0, DateTimeZone.UTC);
    private static final EventDto EVENT = new EventDto("ev-1", "def-1", "disk full", T0, T0.plusMinutes(5));

    /** The line of the plug-in's module that registers the notification. */
    static class NotificationModule extends PluginModule {
        @Override
        protected void configure() {
            // The type name is the key under which the licence test finds the factory in the
            // injected factory map.
            addNotificationType("script-notification-v1", ScriptEventNotificationConfig.class, ScriptEventNotification.class, ScriptEventNotification.Factory.class);
        }
    }

    /**
     * JUnit creates a new directory per test, and it serves as both the host data directory and
     * the parent of the scripts folder. A script written straight into it therefore lies outside
     * the scripts directory.
     */
    @TempDir
    Path dataDir;
    private Path scriptsDir;
    private Injector injector;

    @BeforeEach
    void setUp() throws Exception {
        scriptsDir = Files.createDirectories(dataDir.resolve("scripts"));
        final EnterpriseIntegrationsPluginConfiguration settings = new EnterpriseIntegrationsPluginConfiguration();
        // JadConfig fills the settings object from an in-memory repository holding only the
        // scripts directory. This must run before the injector is built, because HostModule
        // receives the already-processed settings.
        new JadConfig(new InMemoryRepository(ImmutableMap.of(
                EnterpriseIntegrationsPluginConfiguration.INTEGRATIONS_SCRIPTS_DIR, scriptsDir.toString())), settings).process();
        injector = Guice.createInjector(new HostModule(dataDir, ImmutableSet.of(settings)), new NotificationModule());
    }

    /**
     * Prepends a shebang so the file runs under /bin/sh and ends it with a newline. Owner-only rwx
     * makes it executable, which needs a POSIX file system.
     */
    private void script(Path dir, String name, String body) throws IOException {
        final Path file = dir.resolve(name);
        Files.writeString(file, "#!/bin/sh\n" + body + "\n");
        Files.setPosixFilePermissions(file, PosixFilePermissions.fromString("rwx------"));
    }

    /**
     * Stdin is always on, and the timeout stays a string so validation can be fed non-numeric or
     * zero values.
     */
    private static ScriptEventNotificationConfig config(String path, String args, String timeout) {
        return ScriptEventNotificationConfig.builder()
                .scriptPath(path).scriptArgs(args).scriptSendStdin(true).scriptTimeout(timeout).build();
    }

    /**
     * Runs the invoker with the fixed argument x and an empty backlog; the config goes in as the
     * first argument while the context holds none.
     */
    private void invoke(String path, String timeout) throws Exception {
        injector.getInstance(ScriptInvoker.class)
                .invokeScript(config(path, "x", timeout), new EventNotificationContext(null, EVENT), ImmutableList.of());
    }

    @Test
    void executeIsRefusedByTheLicenceAndRunsNothing() throws Exception {
        // The script would create this file, so its absence shows the script never started.
        final Path marker = dataDir.resolve("ran");
        script(scriptsDir, "notify.sh", "touch " + marker);
        final EventNotification notification = injector.getInstance(Key.get(new TypeLiteral<Map<String, EventNotification.Factory>>() {}))
                .get("script-notification-v1").create();

        notification.execute(new EventNotificationContext(config("notify.sh", "x", "5000"), EVENT));

        assertThat(marker).doesNotExist();
        // Exactly one system notification is expected, carrying the licence failure text in its
        // description detail.
        assertThat(injector.getInstance(NotificationService.class).all())
                .extracting(n -> n.getDetail("description"))
                .containsExactly("Script notification failed because a valid Enterprise license was not found. " +
                        "A valid Enterprise license is required to use this feature.");
    }

    @Test
    void invokerRunsTheScriptWithTemplatedArgumentsAndTheEventOnStdin() throws Exception {
        final Path out = dataDir.resolve("out");
        // The script prints each argument on its own line and then appends stdin. The first lines
        // of the output file are therefore the arguments, and the line after them is the stdin
        // payload.
        script(scriptsDir, "notify.sh", "printf '%s\\n' \"$@\" > " + out + "; cat >> " + out);
        final EventNotificationService events = injector.getInstance(EventNotificationService.class);
        // Added out of time order: the messages at one and two minutes are expected in the
        // backlog, and the one at nine minutes is not.
        events.add(new MessageSummary("idx", new Message("first", "host-a", T0.plusMinutes(1))));
        events.add(new MessageSummary("idx", new Message("too late", "host-a", T0.plusMinutes(9))));
        events.add(new MessageSummary("idx", new Message("second", "host-b", T0.plusMinutes(2))));
        // The template splits on the space and the newline into three arguments: ev-1, def-1 and
        // the event message. The message contains a space but stays one argument.
        final var ctx = new EventNotificationContext(
                config("notify.sh", "${event.id} ${event.event_definition_id}\n${event.message}", "5000"), EVENT);

        // The config is taken back out of the context, and the backlog comes from the notification
        // service for this context.
        injector.getInstance(ScriptInvoker.class).invokeScript(
                (ScriptEventNotificationConfig) ctx.notificationConfig(), ctx, events.getBacklogForEvent(ctx));

        final List<String> lines = Files.readAllLines(out);
        // A resolved value with a space stays one argument; the executor's commons-exec quotes it.
        assertThat(lines.subList(0, 3)).containsExactly("ev-1", "def-1", "\"disk full\"");
        // The fourth line must hold the whole JSON document, so the payload is expected on a
        // single line.
        final JsonNode stdin = new ObjectMapper().readTree(lines.get(3));
        assertThat(stdin.at("/event/message").asText()).isEqualTo("disk full");
        // findValuesAsText gathers every source field in the backlog array in array order, giving
        // host-a for first and host-b for second.
        assertThat(stdin.get("message_backlog").findValuesAsText("source")).containsExactly("host-a", "host-b");
        assertThat(stdin.get("message_backlog").findValuesAsText("message")).containsExactly("first", "second");
    }

    @Test
    void invokerReportsFailuresTimeoutsAndBadScriptPaths() throws Exception {
        // fail.sh exits with 3 for the exit-value check. slow.sh uses exec, so the shell is
        // replaced by sleep and the process the timeout stops is sleep itself.
        script(scriptsDir, "fail.sh", "exit 3");
        script(scriptsDir, "slow.sh", "exec sleep 10");
        script(dataDir, "outside.sh", "exit 0");

        assertThatThrownBy(() -> invoke("fail.sh", "5000"))
                .isInstanceOfSatisfying(ScriptInvoker.ScriptInvocationException.class,
                        e -> assertThat(e.getResult().exitValue()).isEqualTo(3));
        // A 300 ms timeout against a ten-second sleep makes the timeout result certain.
        assertThatThrownBy(() -> invoke("slow.sh", "300"))
                .isInstanceOfSatisfying(ScriptInvoker.ScriptInvocationException.class,
                        e -> assertThat(e.getResult().message()).startsWith("Script Timeout"));
        // Resolved against the scripts folder this points into the data directory, so the path
        // check rejects it.
        assertThatThrownBy(() -> invoke("../outside.sh", "5000"))
                .isInstanceOf(ConfigurationException.class).hasMessageContaining("is not within the scripts directory");
        assertThatThrownBy(() -> invoke("missing.sh", "5000"))
                .isInstanceOf(ConfigurationException.class).hasMessageContaining("does not exist");
    }

    @Test
    void validateRejectsBadPathsArgumentsAndTimeouts() {
        assertThat(config("notify.sh", "x", "5000").validate().failed()).isFalse();
        // Empty path, empty arguments and a zero timeout each give one error key, and no other key
        // appears.
        final ValidationResult empty = config("", "", "0").validate();
        assertThat(empty.getErrors().asMap()).containsOnlyKeys("script_path", "script_args", "script_timeout");
        assertThat(empty.getErrors().get("script_timeout")).containsExactly("Script Timeout must be greater than 0.");
        // A non-number timeout gets a different message from zero, and a path going up a level is
        // refused as relative.
        final ValidationResult relative = config("../x.sh", "x", "5s").validate();
        assertThat(relative.getErrors().get("script_path")).containsExactly("Relative paths are not allowed.");
        assertThat(relative.getErrors().get("script_timeout")).containsExactly("Script Timeout must be a number greater than 0.");
    }

    @Test
    void contentPackExportAndImportGiveBackAnEqualConfig() throws Exception {
        final ScriptEventNotificationConfig config = config("notify.sh", "${event.id}", "5000");
        final ObjectMapper mapper = injector.getInstance(ObjectMapper.class);

        // Serialises the exported entity with the injector's mapper and reads it back as the
        // entity class. Turned back with empty parameter and native-entity maps, it must equal the
        // starting config.
        final String json = mapper.writeValueAsString(config.toContentPackEntity(new EntityDescriptorIds()));
        final ScriptEventNotificationConfigEntity entity = mapper.readValue(json, ScriptEventNotificationConfigEntity.class);

        assertThat(entity.toNativeEntity(Map.of(), Map.of())).isEqualTo(config);
    }
}
