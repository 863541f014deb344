/*
 * Runs an executable chosen in the settings, from the configured scripts directory, each time an
 * alert condition fires. The host passes in the stored settings through initialize. That must
 * happen first, because call, checkConfiguration and getAttributes all read them. On each call the
 * code checks the license, sends a one-time deprecation notice, resolves the script path and keeps
 * it inside the scripts directory, expands each argument as a JMTE template against a map built
 * from the alert data, optionally serialises the same data to JSON for standard input, and hands
 * everything to a ScriptExecutor. A failed license check, a script outside the directory, and a
 * missing or non-zero exit value each surface as AlarmCallbackException.
 */
package org.zennoren.enterprise.integrations.alarmcallbacks.script;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.floreysoft.jmte.Engine;
import com.google.common.base.Splitter;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import javax.inject.Inject;

import org.apache.commons.exec.DefaultExecutor;
import org.zennoren.enterprise.integrations.configuration.EnterpriseIntegrationsPluginConfiguration;
import org.zennoren.enterprise.integrations.license.IntegrationsLicenseCheck;
import org.graylog2.jackson.TypeReferences;
import org.graylog2.notifications.Notification;
import org.graylog2.notifications.NotificationService;
import org.graylog2.plugin.Message;
import org.graylog2.plugin.MessageSummary;
import org.graylog2.plugin.Tools;
import org.graylog2.plugin.alarms.AlertCondition;
import org.graylog2.plugin.alarms.callbacks.AlarmCallback;
import org.graylog2.plugin.alarms.callbacks.AlarmCallbackException;
import org.graylog2.plugin.configuration.Configuration;
import org.graylog2.plugin.configuration.ConfigurationException;
import org.graylog2.plugin.configuration.ConfigurationRequest;
import org.graylog2.plugin.configuration.fields.BooleanField;
import org.graylog2.plugin.configuration.fields.ConfigurationField;
import org.graylog2.plugin.configuration.fields.NumberField;
import org.graylog2.plugin.configuration.fields.TextField;
import org.graylog2.plugin.streams.Stream;
import org.graylog2.plugin.system.NodeId;
import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

// Notes:
// - The ScriptAlarmCallback may be removed in Graylog 4.1.

public class ScriptAlarmCallback implements AlarmCallback {

    private static final Logger LOG = LoggerFactory.getLogger(ScriptAlarmCallback.class);

    private static final String SCRIPT_ALERT_CALLBACK_NAME = "Script Alert Callback [Deprecated]";

    // matches spaces and various line break combinations.
    public static final String SPACE_LINE_BREAK_PATTERN = "\\s|\\r\\n|\\n";

    // configuration constants
    static final String CK_SCRIPT_PATH = "script_path";
    /**
     * With this empty default the resolved path is the scripts directory itself, which
     * checkConfiguration rejects as a folder.
     */
    private static final String SCRIPT_PATH_DEFAULT_VALUE = "";
    private static final String SCRIPT_PATH_HUMAN_NAME = "Script Path";

    static final String CK_SCRIPT_ARGS = "script_args";
    /**
     * One JMTE placeholder per argument; each ${name} is looked up in the map that call builds
     * from AlarmCallbackData, so the names must match the keys ObjectMapper produces for that
     * type.
     */
    static final String SCRIPT_ARGS_DEFAULT_VALUE = "${stream_id} ${stream_name} ${stream_description} " +
            "${stream_url} ${alert_description} ${alert_triggered_at} ${condition_id} ${condition_description} " +
            "${condition_title} ${condition_type} ${condition_grace} ${condition_repeat_notifications}";
    private static final String SCRIPT_ARGS_DESCRIPTION = "The script arguments. Arguments can be space or new-line separated. See documentation.";
    private static final String SCRIPT_ARGS_HUMAN_NAME = "Script Arguments";

    static final String CK_SCRIPT_SEND_STDIN = "script_stdin";
    static final boolean SCRIPT_SEND_STDIN_DEFAULT_VALUE = true;
    private static final String SCRIPT_SEND_STDIN_HUMAN_NAME = "Send Alert Data Through STDIN";
    private static final String SCRIPT_SEND_STDIN_DESCRIPTION = "Send a JSON object containing alert data to the script through STDIN. See documentation for parsing information.";

    static final String CK_SCRIPT_TIMEOUT_MS = "script_timeout";
    /**
     * Milliseconds handed to the ExecuteWatchdog; 30000 lets a script run for 30 seconds before it
     * is killed.
     */
    static final int SCRIPT_TIMEOUT_MS_DEFAULT_VALUE = 30000;
    private static final String SCRIPT_TIMEOUT_MS_DESCRIPTION = "The script timeout in milliseconds.";
    private static final String SCRIPT_TIMEOUT_MS_HUMAN_NAME = "Script Timeout";

    /**
     * Static, so it is shared by every instance in the JVM and the deprecation notice goes out at
     * most once per process, however many callbacks are configured.
     */
    private static final AtomicBoolean DEPRECATION_NOTICE_SENT = new AtomicBoolean(false);

    /**
     * The public constructor fixes this to FactoryImpl; the package-private constructor accepts
     * another Factory implementation in its place.
     */
    private ScriptExecutor.Factory scriptExecutorFactory;
    /**
     * Null until initialize runs; call, checkConfiguration, getAttributes and
     * buildAbsoluteScriptPath read it without a null check.
     */
    private Configuration configuration;
    private Engine templateEngine;
    private ObjectMapper objectMapper;
    private IntegrationsLicenseCheck licenseCheck;
    private EnterpriseIntegrationsPluginConfiguration pluginConfiguration;

    private NodeId nodeId;
    private NotificationService notificationService;

    @Inject
    public ScriptAlarmCallback(final Engine templateEngine,
                               final ObjectMapper objectMapper,
                               final IntegrationsLicenseCheck licenseCheck,
                               final NodeId nodeId,
                               final NotificationService notificationService,
                               final EnterpriseIntegrationsPluginConfiguration pluginConfiguration) {
        // Injection entry point: supplies FactoryImpl as the executor factory and delegates to the
        // package-private constructor.
        this(new ScriptExecutor.FactoryImpl(), templateEngine, objectMapper,
                licenseCheck, nodeId, notificationService, pluginConfiguration);
    }

    ScriptAlarmCallback(final ScriptExecutor.Factory scriptExecutorFactory,
                        final Engine templateEngine,
                        final ObjectMapper objectMapper,
                        final IntegrationsLicenseCheck licenseCheck,
                        final NodeId nodeId,
                        final NotificationService notificationService,
                        final EnterpriseIntegrationsPluginConfiguration pluginConfiguration) {
        this.scriptExecutorFactory = scriptExecutorFactory;
        this.templateEngine = templateEngine;
        this.objectMapper = objectMapper;
        this.licenseCheck = licenseCheck;
        this.pluginConfiguration = pluginConfiguration;

        // for notifications
        this.nodeId = nodeId;
        this.notificationService = notificationService;
    }

    /**
     * Each invocation reads the current configuration afresh; the only state kept between calls is
     * the static deprecation flag.
     */
    @Override
    public void call(Stream stream, AlertCondition.CheckResult checkResult) throws AlarmCallbackException {
        LOG.debug("Checking if license exists to execute script.");
        // Without a valid license the method publishes an urgent notification and throws before
        // reading any configuration, so no script runs.
        if (!licenseCheck.isValid()) {

            final String message = "Unable to execute script. A valid enterprise license was not found. A valid license is required to use this feature.";
            LOG.error(message);

            final Notification notification = notificationService.buildNow()
                    .addNode(nodeId.toString())
                    .addType(Notification.Type.GENERIC)
                    .addSeverity(Notification.Severity.URGENT)
                    .addDetail("title", "Script Alert Notification Failed")
                    .addDetail("description", message);

            notificationService.publishIfFirst(notification);

            throw new AlarmCallbackException(message);
        }

        // Send the deprecation notification only once.
        if (DEPRECATION_NOTICE_SENT.compareAndSet(false, true)) {
            // compareAndSet flips the flag before the notice is built, so only one thread sends it
            // even when several alerts fire at once, and a failure while sending is not retried.
            sendDeprecationNotification();
        }

        // get all parameters out of the config, resolve template into final format,
        // and execute script.

        String scriptArgs = configuration.getString(CK_SCRIPT_ARGS, SCRIPT_ARGS_DEFAULT_VALUE);
        // Missing keys fall back to the defaults: all twelve placeholders, stdin enabled, and a
        // 30000 ms timeout.
        boolean sendStdin = configuration.getBoolean(CK_SCRIPT_SEND_STDIN, SCRIPT_SEND_STDIN_DEFAULT_VALUE);
        int scriptTimeout = configuration.getInt(CK_SCRIPT_TIMEOUT_MS, SCRIPT_TIMEOUT_MS_DEFAULT_VALUE);

        LOG.debug("Script Alert Notification called with args [{}] sendStandardIn [{}] timeout [{}]", scriptArgs, sendStdin, scriptTimeout);

        final Path absoluteScriptPath;
        try {
            // Both paths are canonical, so ".", ".." and symlinks are resolved before the prefix
            // check. Unlike checkConfiguration, this path does not test whether the file exists or
            // is executable, so such problems show up as a failed execution result instead.
            absoluteScriptPath = buildAbsoluteScriptPath();
            final Path permittedScriptPath = buildPermittedScriptPath();
            if (!isScriptLocationValid(permittedScriptPath, absoluteScriptPath)) {
                throw new AlarmCallbackException(getScriptOutsideOfPathMessage(permittedScriptPath, absoluteScriptPath));
            }

        } catch (IOException e) {
            // An IOException from canonicalisation, or from the relative-path guard in
            // isScriptLocationValid, is reported as a callback failure.
            throw new AlarmCallbackException("An error occurred when getting the absolute script path: " + e.getMessage());
        }

        // preparing args
        LOG.debug("Splitting arguments [{}].", scriptArgs);
        // Example: "${stream_id}\n\n  ${stream_name}" becomes ["${stream_id}", "${stream_name}"].
        // Splitting happens before template expansion, so a placeholder whose value contains
        // spaces still stays one list element.
        final List<String> args = Splitter.onPattern(SPACE_LINE_BREAK_PATTERN)
                .trimResults()
                .omitEmptyStrings()
                .splitToList(scriptArgs);
        AlarmCallbackData alertData = buildAlertCallbackData(stream, checkResult);
        LOG.debug("Building model for arguments.");
        // The same AlarmCallbackData and the same ObjectMapper produce both the template model and
        // the stdin JSON, so both views carry the same field names and values.
        Map<String, Object> model = objectMapper.convertValue(alertData, TypeReferences.MAP_STRING_OBJECT);

        // Each argument is expanded on its own; for example, with stream_id mapped to "abc",
        // "id=${stream_id}" becomes "id=abc".
        List<String> resolvedArgs = args.stream()
                .map(arg -> templateEngine.transform(arg, model))
                .collect(Collectors.toList());
        LOG.debug("Resolved arguments [{}].", String.join(", ", resolvedArgs));

        // Stays null when stdin is disabled, and ScriptExecutor then attaches no input.
        String jsonForStdin = null;
        if (sendStdin) {
            jsonForStdin = serializeToJSON(alertData);
        }

        // prepare and execute script
        LOG.debug("Preparing to execute script.");
        // A new DefaultExecutor is created for each call, because ScriptExecutor sets its
        // watchdog, stream handler and working directory on it.
        ScriptExecutor scriptExecutor = scriptExecutorFactory.create(
                sendStdin,
                scriptTimeout,
                absoluteScriptPath.toString(),
                jsonForStdin,
                resolvedArgs,
                new DefaultExecutor());
        final ScriptExecutionResult result = scriptExecutor.execute();
        if (result.success()) {
            LOG.debug("Script executed successfully. result {}", result);
            return;
        }

        // The result's toString, with exit value, stdout, stderr and message, becomes part of the
        // exception text.
        throw new AlarmCallbackException(String.format(Locale.US, "Failed to execute script. result [%s]", result));
    }

    /**
     * Jackson's JsonProcessingException is rethrown as AlarmCallbackException, keeping the
     * original as the cause.
     */
    private String serializeToJSON(AlarmCallbackData alertData) throws AlarmCallbackException {
        LOG.debug("About to build JSON [{}]", alertData);

        final String jsonForStandardIn;
        try {
            jsonForStandardIn = objectMapper.writeValueAsString(alertData);
        } catch (JsonProcessingException e) {
            throw new AlarmCallbackException("Could not serialize alert data", e);
        }
        LOG.debug("Done building JSON [{}]", jsonForStandardIn);
        return jsonForStandardIn;
    }


    /**
     * Gathers stream, alert and condition fields into one AlarmCallbackData; the backlog size
     * recorded is the length of the list actually included, not the condition's configured
     * backlog.
     */
    private AlarmCallbackData buildAlertCallbackData(Stream stream, AlertCondition.CheckResult result) {
        LOG.debug("Building AlertCallbackData.");
        final AlertCondition condition = result.getTriggeredCondition();

        // gather message backlog for Stdin
        List<Map<String, Object>> messageBacklog = getMessageBacklog(result);

        // build URL
        String streamUrl = buildAlertStreamDetailsURL(pluginConfiguration.getInterfaceUrl(), result, stream);

        return AlarmCallbackData.builder()
                // stream fields
                .streamTitle(stream.getTitle())
                .streamId(stream.getId())
                .streamDescription(stream.getDescription())
                .streamUrl(streamUrl)

                // alert fields
                .alertDescription(result.getResultDescription())
                .alertTriggeredAt(result.getTriggeredAt())

                // condition fields
                .conditionId(condition.getId())
                .conditionDescription(condition.getDescription())
                .conditionTitle(condition.getTitle())
                .conditionType(condition.getType())
                .conditionGrace(condition.getGrace())
                .conditionParameters(condition.getParameters())
                .conditionRepeatNotifications(condition.shouldRepeatNotifications())

                .messageBacklog(messageBacklog)
                .messageBacklogSize(messageBacklog.size())
                .build();
    }

    /**
     * Links to the stream's messages over an absolute window that ends at the trigger time and
     * starts "time" minutes earlier. Example: time 10 and a trigger at 12:00 give from=11:50 and
     * to=12:00 in ISO 8601. Without a base URI that has a host, a fixed explanatory sentence is
     * returned instead, and the script receives that text as its stream URL.
     */
    private String buildAlertStreamDetailsURL(URI baseUri, AlertCondition.CheckResult checkResult, Stream stream) {
        if (baseUri == null || Strings.isNullOrEmpty(baseUri.getHost())) {
            return "Cannot build Stream URL. Please configure 'integrations_web_interface_uri' in your Graylog configuration file.";
        }

        // default to 5 minutes
        int time = 5;

        // The condition's "time" parameter must hold an Integer, or the cast throws
        // ClassCastException; when the parameter is absent, the 5-minute default stands.
        if (checkResult.getTriggeredCondition().getParameters().get("time") != null) {
            time = (Integer) checkResult.getTriggeredCondition().getParameters().get("time");
        }
        final DateTime dateAlertEnd = checkResult.getTriggeredAt();
        final DateTime dateAlertStart = dateAlertEnd.minusMinutes(time);
        final String alertStart = Tools.getISO8601String(dateAlertStart);
        final String alertEnd = Tools.getISO8601String(dateAlertEnd);

        // baseUri is concatenated as it is, so a trailing slash in the configured URI leads to a
        // double slash before "streams".
        return baseUri + "/streams/" + stream.getId() + "/messages?rangetype=absolute&from=" + alertStart + "&to=" + alertEnd + "&q=*";
    }

    /**
     * Returns the raw fields of at most getBacklog() matching messages, in the order the check
     * result lists them. Example: backlog 5 with 3 matches gives 3 field maps; backlog 0 or no
     * matches gives an empty list.
     */
    private List<Map<String, Object>> getMessageBacklog(AlertCondition.CheckResult result) {
        LOG.debug("Building message backlog.");
        final AlertCondition alertCondition = result.getTriggeredCondition();
        final List<MessageSummary> matchingMessages = result.getMatchingMessages();

        // limit number of backlog messages to requested size from alert condition.
        final int effectiveBacklogSize = Math.min(alertCondition.getBacklog(), matchingMessages.size());
        if (effectiveBacklogSize == 0) {
            return Collections.emptyList();
        }

        // subList is a view into the check result's list and is only read within this method.
        final List<MessageSummary> backlogSummaries = matchingMessages.subList(0, effectiveBacklogSize);
        final List<Message> backlog = Lists.newArrayListWithCapacity(effectiveBacklogSize);

        for (final MessageSummary messageSummary : backlogSummaries) {
            final Message message = messageSummary.getRawMessage();
            backlog.add(message);
        }
        LOG.debug("Done building message backlog.");
        // Only the field maps are kept, so both the JSON and the template model carry plain maps
        // rather than Message objects.
        return backlog.stream().map(Message::getFields).collect(Collectors.toList());
    }

    @Override
    public void initialize(Configuration config) {
        // The Configuration is stored as given; it is not validated here, because
        // checkConfiguration does that.
        this.configuration = config;

    }

    @Override
    public ConfigurationRequest getRequestedConfiguration() {
        // Describes four settings; script path and timeout are required, and the timeout field
        // accepts only positive numbers.
        final ConfigurationRequest configurationRequest = new ConfigurationRequest();
        configurationRequest.addField(new TextField(CK_SCRIPT_PATH, SCRIPT_PATH_HUMAN_NAME, "your-script.py",
                buildPathDescription(),
                ConfigurationField.Optional.NOT_OPTIONAL));

        configurationRequest.addField(new TextField(CK_SCRIPT_ARGS, SCRIPT_ARGS_HUMAN_NAME, SCRIPT_ARGS_DEFAULT_VALUE,
                SCRIPT_ARGS_DESCRIPTION,
                ConfigurationField.Optional.OPTIONAL,
                TextField.Attribute.TEXTAREA));

        configurationRequest.addField(new BooleanField(CK_SCRIPT_SEND_STDIN, SCRIPT_SEND_STDIN_HUMAN_NAME, SCRIPT_SEND_STDIN_DEFAULT_VALUE, SCRIPT_SEND_STDIN_DESCRIPTION));

        configurationRequest.addField(new NumberField(CK_SCRIPT_TIMEOUT_MS, SCRIPT_TIMEOUT_MS_HUMAN_NAME, SCRIPT_TIMEOUT_MS_DEFAULT_VALUE, SCRIPT_TIMEOUT_MS_DESCRIPTION,
                ConfigurationField.Optional.NOT_OPTIONAL, NumberField.Attribute.ONLY_POSITIVE));
        return configurationRequest;
    }

    /**
     * Puts the absolute scripts directory in the field help, so users can see which folder the
     * script path is resolved against.
     */
    private String buildPathDescription() {
        return String.format(Locale.US, "The path to the script file within the script folder [%s]. See requirements in documentation.",
                pluginConfiguration.getScriptsDirectory().toAbsolutePath().toString());
    }

    @Override
    public String getName() {
        return SCRIPT_ALERT_CALLBACK_NAME;
    }

    @Override
    public Map<String, Object> getAttributes() {
        return configuration.getSource();
    }

    /**
     * Stricter than the check in call: the path must not be a folder, must exist, must be
     * executable and must lie inside the scripts directory. The file checks run first, so a
     * missing file outside the directory is reported as missing.
     */
    @Override
    public void checkConfiguration() throws ConfigurationException {
        try {
            final Path absoluteScriptPath = buildAbsoluteScriptPath();
            final Path permittedScriptPath = buildPermittedScriptPath();

            validateScriptFile(absoluteScriptPath.toFile());
            if (!isScriptLocationValid(permittedScriptPath, absoluteScriptPath)) {
                throw new ConfigurationException(getScriptOutsideOfPathMessage(permittedScriptPath, absoluteScriptPath));
            }
        } catch (IOException e) {
            throw new ConfigurationException("An error occurred when getting the absolute script path: " + e.getMessage());
        }
    }

    private Path buildPermittedScriptPath() throws IOException {
        // Canonical form of the scripts directory: every resolved script path must start with it.
        return pluginConfiguration.getScriptsDirectory().toFile().getCanonicalFile().toPath();
    }

    /**
     * Joins the configured script path onto the absolute scripts directory and canonicalises the
     * result. Example: directory /opt/scripts with script path "../etc/run.sh" resolves to
     * /opt/etc/run.sh, which then fails the location check.
     */
    private Path buildAbsoluteScriptPath() throws IOException {
        final String scriptPath = configuration.getString(CK_SCRIPT_PATH, SCRIPT_PATH_DEFAULT_VALUE);
        LOG.debug("Script path [{}]", scriptPath);
        final String absoluteScriptDirectory = pluginConfiguration.getScriptsDirectory().toAbsolutePath().toString();
        return Paths.get(absoluteScriptDirectory, scriptPath)
                .toFile()
                .getCanonicalFile()
                .toPath();
    }

    /**
     * Rejects, in this order, a folder, a missing file, and a file the server process cannot
     * execute; the first failing check decides the message.
     */
    public static void validateScriptFile(File scriptFile) throws ConfigurationException {
        String absolutePath = scriptFile.getAbsolutePath();
        if (scriptFile.isDirectory()) {
            throw new ConfigurationException(
                    "The specified path is a folder. " +
                            "Please specify the full path to the file eg. /usr/share/graylog-server/scripts/my-script.sh");
        }
        if (!scriptFile.exists()) {
            throw new ConfigurationException(
                    String.format(Locale.US, "The specified script [%s] does not exist.", absolutePath)
            );
        }
        if (!scriptFile.canExecute()) {
            throw new ConfigurationException(
                    String.format(Locale.US, "The specified script [%s] is not executable.", absolutePath)
            );
        }
    }

    /**
     * Path.startsWith compares whole name elements, so /opt/scripts/a.sh lies inside /opt/scripts
     * while /opt/scripts2/a.sh does not. Both arguments are expected to be canonical already, and
     * a string containing "../" raises an IOException instead of returning false.
     */
    public static boolean isScriptLocationValid(final Path permittedScriptPath, final Path absoluteScriptPath) throws IOException {
        if (permittedScriptPath.toString().contains("../") || absoluteScriptPath.toString().contains("../")) {
            throw new IOException("The indicated script path contains relative paths. All relative paths should be resolved by this point.");
        }

        return absoluteScriptPath.startsWith(permittedScriptPath);
    }

    /**
     * Shared by call and checkConfiguration, so both report a misplaced script with the same text.
     */
    public static String getScriptOutsideOfPathMessage(final Path permittedScriptPath, final Path absoluteScriptPath) {
        return String.format(Locale.US, "The specified script [%s] is not within the scripts directory [%s]." +
                        "Please move the script and try again.",
                absoluteScriptPath, permittedScriptPath);
    }

    /**
     * Builds an urgent notification tagged with this node's id; call reaches it only through the
     * flag check.
     */
    private void sendDeprecationNotification() {
        final Notification notification = notificationService.buildNow()
                .addNode(nodeId.toString())
                .addType(Notification.Type.GENERIC)
                .addSeverity(Notification.Severity.URGENT)
                .addDetail("title", "Legacy Script Alert Callback Deprecation Warning")
                .addDetail("description", "As of Graylog 4.0, the Legacy Script Alert Callback feature has been replaced with a new Script Notification feature."
                        + "  All Legacy Alarm Callbacks will be removed in Graylog 4.1, thus it is strongly recommended that you migrate from using Legacy Script Alert Callback to Script Notification as soon as possible.");

        notificationService.publishIfFirst(notification);
    }
}
