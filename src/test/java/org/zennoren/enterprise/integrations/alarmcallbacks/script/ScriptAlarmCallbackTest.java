/*
 * Tests the script alarm callback and its executor against real shell scripts written into a
 * temporary scripts directory. Each test gets a fresh injector whose plugin settings point the
 * scripts directory at that folder; the settings are loaded through JadConfig from an in-memory
 * map. The callback tests take the callback from the injector and initialize it with a script path
 * relative to that directory. The executor tests build ScriptExecutor directly and run scripts
 * through a Commons Exec DefaultExecutor.
 */
package org.zennoren.enterprise.integrations.alarmcallbacks.script;

import com.github.joschi.jadconfig.JadConfig;
import com.github.joschi.jadconfig.repositories.InMemoryRepository;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.inject.Guice;
import com.google.inject.Injector;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.List;

import org.apache.commons.exec.DefaultExecutor;
import org.graylog2.notifications.NotificationService;
import org.graylog2.plugin.alarms.callbacks.AlarmCallbackException;
import org.graylog2.plugin.configuration.Configuration;
import org.graylog2.plugin.configuration.ConfigurationException;
import org.graylog2.shared.bindings.HostModule;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.zennoren.enterprise.integrations.configuration.EnterpriseIntegrationsPluginConfiguration;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

class ScriptAlarmCallbackTest {
    @TempDir
    Path dataDir;
    private Path scriptsDir;
    private Injector injector;

    @BeforeEach
    void setUp() throws Exception {
        // The scripts folder sits inside the data directory, so a file written to the data
        // directory is one level up and can be reached as ../outside.sh.
        scriptsDir = Files.createDirectories(dataDir.resolve("scripts"));
        final EnterpriseIntegrationsPluginConfiguration settings = new EnterpriseIntegrationsPluginConfiguration();
        // process() copies the in-memory value into the settings bean; without this call the
        // scripts directory setting would not come from this map.
        new JadConfig(new InMemoryRepository(ImmutableMap.of(
                EnterpriseIntegrationsPluginConfiguration.INTEGRATIONS_SCRIPTS_DIR, scriptsDir.toString())), settings).process();
        // Only the prepared settings bean is handed to the host module, so the callback sees the
        // temporary scripts folder.
        injector = Guice.createInjector(new HostModule(dataDir, ImmutableSet.of(settings)));
    }

    /**
     * Writes a POSIX sh script with a shebang and sets its permissions: rwx------ gives an
     * owner-only executable, while rw------- gives a readable file that is not executable.
     * setPosixFilePermissions throws UnsupportedOperationException on file systems without POSIX
     * attributes, so these tests need one.
     */
    private Path script(Path dir, String name, String body, String permissions) throws IOException {
        final Path file = dir.resolve(name);
        Files.writeString(file, "#!/bin/sh\n" + body + "\n");
        Files.setPosixFilePermissions(file, PosixFilePermissions.fromString(permissions));
        return file;
    }

    /**
     * Builds a new callback on each call, initialized with nothing but the script path setting.
     */
    private ScriptAlarmCallback callback(String scriptPath) {
        final ScriptAlarmCallback callback = injector.getInstance(ScriptAlarmCallback.class);
        callback.initialize(new Configuration(ImmutableMap.of(ScriptAlarmCallback.CK_SCRIPT_PATH, scriptPath)));
        return callback;
    }

    @Test
    void callIsRefusedByTheLicenceAndNotified() throws Exception {
        // The script would create this marker file, so its absence after the call shows the script
        // never ran.
        final Path marker = dataDir.resolve("ran");
        script(scriptsDir, "alert.sh", "touch " + marker, "rwx------");
        final ScriptAlarmCallback callback = callback("alert.sh");

        // The call is expected to fail with the licence message even when given a null stream and
        // null result.
        assertThatThrownBy(() -> callback.call(null, null))
                .isInstanceOf(AlarmCallbackException.class)
                .hasMessageContaining("A valid enterprise license was not found");
        assertThat(marker).doesNotExist();
        // containsExactly requires exactly one stored notification, and it must carry the script
        // failure title.
        assertThat(injector.getInstance(NotificationService.class).all())
                .extracting(n -> n.getDetail("title"))
                .containsExactly("Script Alert Notification Failed");
    }

    @Test
    void checkConfigurationAcceptsOnlyExecutableFilesInsideTheScriptsDirectory() throws Exception {
        script(scriptsDir, "ok.sh", "exit 0", "rwx------");
        script(scriptsDir, "plain.sh", "exit 0", "rw-------");
        Files.createDirectories(scriptsDir.resolve("folder"));
        script(dataDir, "outside.sh", "exit 0", "rwx------");

        // Passing means no exception is thrown. Each later case trips a different check: a
        // directory, a missing file, a file without execute permission, and a path that leaves the
        // scripts directory through .. even though its target exists and is executable.
        callback("ok.sh").checkConfiguration();
        assertThatThrownBy(() -> callback("folder").checkConfiguration())
                .isInstanceOf(ConfigurationException.class).hasMessageContaining("is a folder");
        assertThatThrownBy(() -> callback("missing.sh").checkConfiguration())
                .isInstanceOf(ConfigurationException.class).hasMessageContaining("does not exist");
        assertThatThrownBy(() -> callback("plain.sh").checkConfiguration())
                .isInstanceOf(ConfigurationException.class).hasMessageContaining("is not executable");
        assertThatThrownBy(() -> callback("../outside.sh").checkConfiguration())
                .isInstanceOf(ConfigurationException.class).hasMessageContaining("is not within the scripts directory");
    }

    @Test
    void executorRunsTheScriptWithArgumentsAndStdin() throws Exception {
        // The script prints its two arguments joined by a dash, copies stdin to stdout, writes one
        // line to stderr and exits with 3.
        final Path file = script(scriptsDir, "echo.sh", "echo \"$1-$2\"; cat; echo oops >&2; exit 3", "rwx------");

        final ScriptExecutionResult result = new ScriptExecutor.FactoryImpl()
                .create(true, 5000, file.toString(), "{\"alert\":1}", List.of("a", "b"), new DefaultExecutor())
                .execute();

        // A non-zero exit, 3 here, makes the result unsuccessful, yet both output streams are
        // still captured.
        assertThat(result.success()).isFalse();
        assertThat(result.exitValue()).isEqualTo(3);
        // The JSON input has no trailing newline and cat copies stdin as it is, so stdout ends
        // right after the JSON. The stderr line keeps echo's newline.
        assertThat(result.stdout()).isEqualTo("a-b\n{\"alert\":1}");
        assertThat(result.stderr()).isEqualTo("oops\n");
    }

    @Test
    void executorEndsAScriptThatRunsPastItsTimeout() throws Exception {
        // exec replaces the shell with sleep, so ending the process ends the sleep itself and
        // leaves no child process behind.
        final Path file = script(scriptsDir, "slow.sh", "exec sleep 10", "rwx------");

        final long start = System.nanoTime();
        final ScriptExecutionResult result = new ScriptExecutor.FactoryImpl()
                .create(false, 300, file.toString(), null, List.of(), new DefaultExecutor())
                .execute();

        // The timeout is 300 ms against a 10 s sleep, and 5_000_000_000 ns is 5 s. Returning
        // within that time shows the executor ended the script instead of waiting for it to
        // finish.
        assertThat(System.nanoTime() - start).isLessThan(5_000_000_000L);
        assertThat(result.success()).isFalse();
        assertThat(result.message()).startsWith("Script Timeout");
    }
}
