package org.zennoren.enterprise.integrations.notifications.script;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.floreysoft.jmte.Engine;
import com.google.common.base.Splitter;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

import javax.inject.Inject;

import org.apache.commons.exec.DefaultExecutor;
import org.zennoren.enterprise.integrations.alarmcallbacks.script.ScriptAlarmCallback;
import org.zennoren.enterprise.integrations.alarmcallbacks.script.ScriptExecutionResult;
import org.zennoren.enterprise.integrations.alarmcallbacks.script.ScriptExecutor;
import org.zennoren.enterprise.integrations.configuration.EnterpriseIntegrationsPluginConfiguration;
import org.zennoren.events.notifications.EventNotificationContext;
import org.graylog2.jackson.TypeReferences;
import org.graylog2.plugin.MessageSummary;
import org.graylog2.plugin.configuration.ConfigurationException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs the script a script notification names for an event. The script must be an executable file
 * inside the plug-in's scripts directory; its arguments are resolved from the event data, and the
 * event with its message backlog goes to STDIN as JSON when the config asks for it.
 */
public class ScriptInvoker {
    private static final Logger LOG = LoggerFactory.getLogger(ScriptInvoker.class);

    private static final String FIELD_EVENT = "event";
    private static final String FIELD_MESSAGE_BACKLOG = "message_backlog";

    private final EnterpriseIntegrationsPluginConfiguration pluginConfiguration;
    private final Engine templateEngine;
    private final ObjectMapper objectMapper;

    @Inject
    public ScriptInvoker(EnterpriseIntegrationsPluginConfiguration pluginConfiguration,
                         Engine templateEngine,
                         ObjectMapper objectMapper) {
        this.pluginConfiguration = pluginConfiguration;
        this.templateEngine = templateEngine;
        this.objectMapper = objectMapper;
    }

    public void invokeScript(ScriptEventNotificationConfig config,
                             EventNotificationContext ctx,
                             ImmutableList<MessageSummary> backlog) throws ConfigurationException, ScriptInvocationException, IOException {
        // Both paths are canonicalised, as in the alert callback, so "..", symlinks and relative
        // script directories cannot lead the check astray. Checked on every call, because the
        // script or the directory may have changed since the config was saved.
        final Path permittedScriptPath = pluginConfiguration.getScriptsDirectory().toFile().getCanonicalFile().toPath();
        final Path absoluteScriptPath = Paths.get(pluginConfiguration.getScriptsDirectory().toAbsolutePath().toString(), config.scriptPath())
                .toFile()
                .getCanonicalFile()
                .toPath();
        if (!ScriptAlarmCallback.isScriptLocationValid(permittedScriptPath, absoluteScriptPath)) {
            throw new ConfigurationException(ScriptAlarmCallback.getScriptOutsideOfPathMessage(permittedScriptPath, absoluteScriptPath));
        }
        ScriptAlarmCallback.validateScriptFile(absoluteScriptPath.toFile());

        // The same data feeds the argument templates and the STDIN JSON; each backlog message
        // is given by its field map.
        final Map<String, Object> data = ImmutableMap.of(
                FIELD_EVENT, ctx.event(),
                FIELD_MESSAGE_BACKLOG, backlog.stream().map(summary -> summary.getRawMessage().getFields()).collect(Collectors.toList()));
        final Map<String, Object> model = objectMapper.convertValue(data, TypeReferences.MAP_STRING_OBJECT);

        // Split before the templates are resolved, so a substituted value stays one argument.
        final List<String> resolvedArgs = Splitter.onPattern(ScriptAlarmCallback.SPACE_LINE_BREAK_PATTERN)
                .trimResults()
                .omitEmptyStrings()
                .splitToList(config.scriptArgs())
                .stream()
                .map(arg -> templateEngine.transform(arg, model))
                .collect(Collectors.toList());
        LOG.debug("Resolved arguments [{}].", String.join(", ", resolvedArgs));

        final String jsonForStdin = config.scriptSendStdin() ? objectMapper.writeValueAsString(data) : null;
        final ScriptExecutionResult result = new ScriptExecutor.FactoryImpl().create(
                config.scriptSendStdin(),
                config.scriptTimeoutMillis(),
                absoluteScriptPath.toString(),
                jsonForStdin,
                resolvedArgs,
                new DefaultExecutor()).execute();
        // A non-zero or missing exit value, a timeout included, is a failed invocation.
        if (!result.success()) {
            throw new ScriptInvocationException(result);
        }
        LOG.debug("Script executed successfully. result {}", result);
    }

    /**
     * A script run that failed, timed out or did not start; it carries the run's result.
     */
    public static class ScriptInvocationException extends Exception {
        private final ScriptExecutionResult result;

        public ScriptInvocationException(ScriptExecutionResult result) {
            super(String.format(Locale.US, "Failed to execute script. result [%s]", result));
            this.result = result;
        }

        public ScriptExecutionResult getResult() {
            return result;
        }
    }
}
