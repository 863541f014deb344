/*
 * Runs an external script through Apache Commons Exec and packs what happened into a
 * ScriptExecutionResult. A Factory builds an executor that holds the script path, arguments,
 * optional stdin text, timeout and a DefaultExecutor, and execute hands those stored values to
 * executeScript. That method builds the command line, attaches a timeout watchdog and in-memory
 * stream handlers, and runs the script from its own folder with only PATH in its environment. It
 * then maps a normal exit, a timeout, other execution failures and I/O errors to distinct results,
 * returning them rather than throwing.
 */
package org.zennoren.enterprise.integrations.alarmcallbacks.script;

import com.google.common.base.Strings;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.exec.CommandLine;
import org.apache.commons.exec.DefaultExecutor;
import org.apache.commons.exec.ExecuteException;
import org.apache.commons.exec.ExecuteWatchdog;
import org.apache.commons.exec.PumpStreamHandler;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ScriptExecutor {

    /**
     * Name of the only environment variable copied into the script's environment.
     */
    public static final String PATH = "PATH";

    /**
     * Default factory: it passes its arguments straight to the package-private constructor.
     */
    public static class FactoryImpl implements Factory {

        @Override
        public ScriptExecutor create(final boolean sendStdin,
                                     final Integer scriptTimeout,
                                     final String absoluteScriptPath,
                                     final String stdin,
                                     final List<String> arguments,
                                     final DefaultExecutor defaultExecutor) {

            return new ScriptExecutor(sendStdin, scriptTimeout, absoluteScriptPath, stdin, arguments, defaultExecutor);
        }
    }

    /**
     * Package-private, so ScriptAlarmCallback can be given another way to create executors.
     */
    interface Factory {
        ScriptExecutor create(boolean sendStdin,
                              Integer scriptTimeout,
                              String absoluteScriptPath,
                              String stdin,
                              List<String> arguments,
                              DefaultExecutor defaultExecutor);
    }

    private static final Logger LOG = LoggerFactory.getLogger(ScriptExecutor.class);

    private boolean sendStdin;
    private Integer scriptTimeout;
    private String absoluteScriptPath;
    private String stdin;
    private List<String> arguments;
    private DefaultExecutor defaultExecutor;

    ScriptExecutor(final boolean sendStdin,
                   final Integer scriptTimeout,
                   final String absoluteScriptPath,
                   final String stdin,
                   final List<String> arguments,
                   final DefaultExecutor defaultExecutor) {
        this.sendStdin = sendStdin;
        this.scriptTimeout = scriptTimeout;
        this.absoluteScriptPath = absoluteScriptPath;
        this.stdin = stdin;
        this.arguments = arguments;
        this.defaultExecutor = defaultExecutor;
    }

    /**
     * Leaves every field null, so calling execute on such an instance returns the "not
     * initialized" result.
     */
    ScriptExecutor() {

    }

    public ScriptExecutionResult execute() {
        // Delegates to executeScript with the configured values.
        return executeScript(sendStdin, stdin, absoluteScriptPath, arguments, scriptTimeout);
    }

    /**
     * The parameters shadow the fields of the same names, but defaultExecutor always comes from
     * the instance.
     */
    ScriptExecutionResult executeScript(boolean sendStdin,
                                        String stdin,
                                        String absoluteScriptPath,
                                        List<String> arguments,
                                        Integer scriptTimeout) {
        // A null path yields a result with only a message and no exit value, which success()
        // reports as a failure.
        if (absoluteScriptPath == null) {
            return ScriptExecutionResult.builder()
                    .message("The script was not initialized.")
                    .build();
        }
        LOG.debug("Beginning script execution.");

        final CommandLine cmdLine = new CommandLine(absoluteScriptPath);
        // Arguments follow the script path in list order, so the script sees them as its
        // positional parameters.
        arguments.forEach(cmdLine::addArgument);

        // The watchdog kills the process once scriptTimeout milliseconds have passed; its
        // killedProcess flag is checked later to tell a timeout from an ordinary failure.
        final ExecuteWatchdog watchdog = new ExecuteWatchdog(scriptTimeout);
        defaultExecutor.setWatchdog(watchdog);
        LOG.debug("Preparing STDIN, STDOUT, STDERR streams.");

        ByteArrayInputStream standardInputStream = null;
        // Input is attached only when enabled and non-empty; otherwise null is passed to
        // PumpStreamHandler as the input stream. Example: stdin "{}" is sent as its two UTF-8
        // bytes.
        if (sendStdin && !Strings.isNullOrEmpty(stdin)) {
            LOG.debug("Standard [in] from execution of script [{}]: {}", absoluteScriptPath, stdin);
            standardInputStream = new ByteArrayInputStream(stdin.getBytes(StandardCharsets.UTF_8));
        }

        // Output and error are collected in memory and decoded only after the process ends.
        final ByteArrayOutputStream standardOutputStream = new ByteArrayOutputStream();
        final ByteArrayOutputStream standardErrorStream = new ByteArrayOutputStream();

        defaultExecutor.setStreamHandler(new PumpStreamHandler(standardOutputStream, standardErrorStream, standardInputStream));

        // set working directory to execute script
        File workingDirectory = Paths.get(absoluteScriptPath).toAbsolutePath().getParent().toFile();
        // The script's own folder becomes the working directory, so relative file names inside the
        // script resolve there.
        LOG.debug("Setting working directory to {}.", workingDirectory);
        defaultExecutor.setWorkingDirectory(workingDirectory);
        final int exitValue;
        try {

            // Only supply the PATH variable to the script.
            HashMap<String, String> environmentMap = new HashMap<>();
            // Passing an explicit map to execute makes it the whole environment, so the script
            // inherits nothing but PATH from the server process.
            String pathEnvironmentVariable = System.getenv(PATH);
            LOG.trace("Only the PATH environment variable is being supplied to the script [{}]", pathEnvironmentVariable);
            environmentMap.put(PATH, pathEnvironmentVariable);

            LOG.debug("Executing script.");
            // Blocks until the script exits or the watchdog kills it.
            exitValue = defaultExecutor.execute(cmdLine, environmentMap);
        } catch (ExecuteException e) {
            // A timeout result carries the message and exit value but none of the captured output.
            if (watchdog.killedProcess()) {
                return ScriptExecutionResult.builder()
                        .message("Script Timeout: The script took longer than [" + scriptTimeout + "ms] to execute and was terminated.")
                        .exitValue(e.getExitValue())
                        .build();
            } else {
                LOG.error("Failed to execute script.", e);

                // Other failures, such as a non-zero exit that DefaultExecutor reports as
                // ExecuteException, keep stdout, stderr and the exit value but have no message.
                return ScriptExecutionResult.builder()
                        .stdout(new String(standardOutputStream.toByteArray()))
                        .stderr(new String(standardErrorStream.toByteArray()))
                        .exitValue(e.getExitValue())
                        .build();
            }
        } catch (IOException e) {
            LOG.error("Failed to execute script.", e);
            // Any IOException gives a result with only a message and no exit value.
            return ScriptExecutionResult.builder().message(e.getMessage()).build();
        }

        LOG.debug("Script finished executing. Exit Value [{}]", exitValue);

        // Reached only when execute returned normally. The message reads as success even if the
        // exit value is non-zero, so callers must rely on success().
        final ScriptExecutionResult result = ScriptExecutionResult.builder()
                .message("Script executed successfully.")
                .exitValue(exitValue)
                .stdout(new String(standardOutputStream.toByteArray()))
                .stderr(new String(standardErrorStream.toByteArray()))
                .build();

        // By default DefaultExecutor throws ExecuteException for an exit value other than 0, so
        // this logs any non-zero value that was returned instead.
        if (!result.success()) {
            // exit code is not 0. Something went wrong.
            LOG.error("Script failed to execute. Result [{}]", result.toString());
        }
        return result;
    }
}
