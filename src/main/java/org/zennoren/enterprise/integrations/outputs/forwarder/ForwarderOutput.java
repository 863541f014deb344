/*
 * Stages stream messages in an on-disk journal, which a ForwarderJournalReader built with the
 * destination settings and optional TLS chain file consumes. The output refuses to start without a
 * valid enterprise license, and it schedules its own removal from the output registry when a later
 * periodic check fails. After that, the constructor validates settings and builds the
 * ForwarderJournal, then a JournalBuffer that reaches it through a serializer handler and a
 * journalling handler, then the reader over the same journal. The journal and reader start
 * together as one Guava ServiceManager. write() feeds the buffer until doGracefulShutdown sets
 * isShutdown, and shutdown stops the reader, the buffer and then the journal.
 */
package org.zennoren.enterprise.integrations.outputs.forwarder;

import com.codahale.metrics.Counter;
import com.codahale.metrics.Meter;
import com.codahale.metrics.MetricRegistry;
import com.google.common.util.concurrent.Service;
import com.google.common.util.concurrent.ServiceManager;
import com.google.inject.AbstractModule;
import com.google.inject.assistedinject.Assisted;

import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;
import javax.inject.Named;

import org.zennoren.enterprise.integrations.EnterpriseIntegrationsLicenseChecker;
import org.zennoren.enterprise.integrations.outputs.forwarder.buffer.ForwarderJournallingMessageHandler;
import org.zennoren.enterprise.integrations.outputs.forwarder.buffer.ForwarderMessageSerializerHandler;
import org.zennoren.enterprise.integrations.outputs.forwarder.buffer.JournalBuffer;
import org.zennoren.enterprise.integrations.outputs.forwarder.journal.ForwarderJournal;
import org.zennoren.enterprise.integrations.outputs.forwarder.journal.ForwarderJournalReader;
import org.graylog2.outputs.OutputRegistry;
import org.graylog2.plugin.Message;
import org.graylog2.plugin.ServerStatus;
import org.graylog2.plugin.cluster.ClusterConfigService;
import org.graylog2.plugin.cluster.ClusterId;
import org.graylog2.plugin.configuration.Configuration;
import org.graylog2.plugin.configuration.ConfigurationRequest;
import org.graylog2.plugin.configuration.fields.BooleanField;
import org.graylog2.plugin.configuration.fields.ConfigurationField;
import org.graylog2.plugin.configuration.fields.NumberField;
import org.graylog2.plugin.configuration.fields.TextField;
import org.graylog2.plugin.outputs.MessageOutput;
import org.graylog2.plugin.outputs.MessageOutputConfigurationException;
import org.graylog2.plugin.streams.Output;
import org.graylog2.plugin.streams.Stream;
import org.graylog2.plugin.system.NodeId;
import org.graylog2.system.shutdown.GracefulShutdownHook;
import org.graylog2.system.shutdown.GracefulShutdownService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ForwarderOutput extends AbstractModule implements MessageOutput, GracefulShutdownHook {

    private static final Logger LOG = LoggerFactory.getLogger(ForwarderOutput.class);
    public static final String NAME = "Forwarder Output";
    /**
     * Used both when the counter is created and when it is removed in doGracefulShutdown; the two
     * MetricRegistry.name calls must match, or the metric outlives the output.
     */
    private static final String WRITTEN_BYTES_COUNTER = "writtenBytes";
    private static final String FORWARDED_MESSAGES_METER = "forwardedMessages";
    private final Output output;
    private final GracefulShutdownService gracefulShutdownService;
    private final MetricRegistry metricRegistry;
    private final JournalBuffer journalBuffer;
    private final ServiceManager serviceManager;
    private final ForwarderJournal forwarderJournal;
    private final ForwarderJournalReader journalReader;
    private final EnterpriseIntegrationsLicenseChecker forwarderLicenseChecker;

    /**
     * Set once during shutdown and read by every write call, so messages arriving after the reader
     * has stopped are dropped instead of entering a buffer that is being shut down.
     */
    private volatile AtomicBoolean isShutdown = new AtomicBoolean(false);
    private Meter forwardedMessagesMetric;

    /**
     * Shared by the immediate check, the scheduled recheck, the thrown exception and the
     * notification description, so one edit changes all four.
     */
    public static final String LICENSE_CHECK_FAILED_MESSAGE = "The Graylog Forwarder output has been stopped, because a valid enterprise license was not found. A valid license is required to use this feature.";

    @SuppressWarnings("UnstableApiUsage")
    @Inject
    public ForwarderOutput(@Assisted final Output output,
                           @Assisted final Configuration configuration,
                           final MetricRegistry metricRegistry,
                           @Named("data_dir") final Path dataDir,
                           @Named("scheduler") final ScheduledExecutorService scheduler,
                           final ServerStatus serverStatus,
                           final GracefulShutdownService gracefulShutdownService,
                           final ClusterConfigService clusterConfigService,
                           final NodeId nodeId,
                           final EnterpriseIntegrationsLicenseChecker forwarderLicenseChecker,
                           final OutputRegistry outputRegistry)
            throws MessageOutputConfigurationException {

        LOG.info("Launching Forwarder output [{}/{}].", output.getTitle(), output.getId());

        this.output = output;
        // Set the output member.
        this.metricRegistry = metricRegistry;
        this.forwarderLicenseChecker = forwarderLicenseChecker;

        this.gracefulShutdownService = gracefulShutdownService;

        // Checking the license in the output, allows the output to shutdown this bad boy.
        if (!forwarderLicenseChecker.checkLicenseStatus(LICENSE_CHECK_FAILED_MESSAGE)) {
            // Thrown before anything is scheduled or created, so an unlicensed output leaves no
            // timer, journal directory or metric behind; the checker has already logged and
            // published the notification.
            throw new MessageOutputConfigurationException(LICENSE_CHECK_FAILED_MESSAGE);
        }
        LOG.debug("A valid Enterprise License was found.");

        // In order to stop the forwarder output when there is no license, we need to give the
        // Forwarder License Checker a callback. The Forwarder License Checker will run
        // the callback when its scheduled job runs. Running the callback is to remove
        // the Outputs with the Forwarder Output type.
        forwarderLicenseChecker.scheduleLicenseCheck(LICENSE_CHECK_FAILED_MESSAGE,
                () -> outputRegistry.removeOutput(output));

        // Build the Output Configuration object now that we know we have a valid license.
        OutputConfiguration outputConfiguration;
        try {
            // A bad setting surfaces as IllegalArgumentException, and its message goes inside the
            // brackets: a message of port gives "Failed to read configuration variable [port]". It
            // is rethrown as the MessageOutputConfigurationException the constructor declares.
            outputConfiguration  = new OutputConfiguration(configuration);
        } catch (IllegalArgumentException e) {
            final String errorMessage = String.format(Locale.US, "Failed to read configuration variable [%s]", e.getMessage());
            LOG.error(errorMessage, e);
            throw new MessageOutputConfigurationException(errorMessage);
        }

        // Stays null when TLS is disabled, and the reader then receives that null.
        File certChainFile = null;

        if ( outputConfiguration.getEnableTls() ) {
            // getAbsoluteFile resolves a relative path against the process working directory, so
            // certs/chain.pem becomes <working dir>/certs/chain.pem before the directory and
            // existence checks.
            certChainFile = new File(outputConfiguration.getTlsTrustCertChain()).getAbsoluteFile();
            // Check to make sure the certificate file is legit, readable, etc.
            if (certChainFile.getAbsoluteFile().isDirectory()) {
                // File is directory
                throw new MessageOutputConfigurationException("The specified TLS Trusted Certificate Chain File is invalid. The specified path is a directory");
            }

            // A missing chain file makes construction of the whole output fail here.
            if (!certChainFile.exists()) {
                // File doesn't exist.
                throw new MessageOutputConfigurationException("The specified TLS Trusted Certificate Chain File is invalid. The file does not exist.");
            }
        }

        // Create some metrics.
        forwardedMessagesMetric = metricRegistry.meter(
                MetricRegistry.name(this.getClass(), output.getId(), FORWARDED_MESSAGES_METER));

        // Create the thing used for journalling.
        // Prepend with the ID of the output, so there is a guarantee this journal will be unique.
        // The ID of the output is a GUID, which is unique. My personal preference would have been for the name of the Output
        // to be the prefix but we don't have at runtime, a guaranteed unique name of the output,
        // whereas the output ID is guaranteed unique.
        final Path forwarderDataDir = dataDir.resolve("forwarder-journal").resolve("forwarder-" + output.getId());

        // Journal files live under dataDir/forwarder-journal/forwarder-<output id>. Segment,
        // retention and flush limits all come from the parsed configuration, and the journal uses
        // the injected "scheduler" executor, not the "daemonScheduler" the license checker is
        // built with.
        this.forwarderJournal = new ForwarderJournal(
                forwarderDataDir,
                scheduler,
                outputConfiguration.getSegmentSize(),
                outputConfiguration.getSegmentAge(),
                outputConfiguration.getRetentionSize(),
                outputConfiguration.getRetentionAge(),
                outputConfiguration.getFlushInterval(),
                outputConfiguration.getFlushAge(),
                metricRegistry,
                serverStatus,
                output.getId()
        );

        // Pre-Journal Buffer.
        // The Journal Buffer gets the cluster id from the Cluster Config Manager thing.
        final ClusterId clusterId = clusterConfigService.getOrDefault(ClusterId.class, ClusterId.create("UNKNOWN"));

        // Named per output id so several Forwarder outputs keep separate byte counts; the counter
        // goes to the journalling handler together with the journal it writes to.
        final Counter writtenBytesCounter = metricRegistry.counter(
                MetricRegistry.name(ForwarderJournallingMessageHandler.class, output.getId(), WRITTEN_BYTES_COUNTER));

        final ForwarderJournallingMessageHandler messageHandler = new ForwarderJournallingMessageHandler(
                writtenBytesCounter,
                forwarderJournal
        );

        // Put an encoder layer here.
        final ForwarderMessageSerializerHandler encoderHandler = new ForwarderMessageSerializerHandler(clusterId, nodeId);

        // The serializer carries the cluster id fetched above, which falls back to a ClusterId
        // created from UNKNOWN when the cluster config holds none, plus this node's id. Buffer
        // size and handler count come from the parsed configuration, and the Config description
        // requires the buffer size to be a power of two.
        this.journalBuffer = new JournalBuffer(
                encoderHandler,
                messageHandler,
                metricRegistry,
                output.getId(),
                outputConfiguration.getBufferSize(),
                outputConfiguration.getNumberOfHandlers()
        );

        // Reads the same ForwarderJournal instance the buffer writes into and gets the whole
        // configuration plus the chain file, which is null when TLS is off.
        this.journalReader = new ForwarderJournalReader(
                forwarderJournal,
                metricRegistry,
                output.getId(),
                outputConfiguration,
                certChainFile
        );

        // Aggregate the Services to a group which can be launched.
        final List<Service> forwarderOutputServices = new ArrayList<>();
        // Only the journal and the reader are Guava services; the buffer is not in this group and
        // is stopped by its own call in doGracefulShutdown.
        forwarderOutputServices.add(forwarderJournal);
        forwarderOutputServices.add(journalReader);

        this.serviceManager = new ServiceManager(forwarderOutputServices);
        // startAsync returns without waiting for the services to reach RUNNING, so the constructor
        // can finish before the journal and reader are up.
        this.serviceManager.startAsync();
        // Registered only once every part exists, so an output whose construction throws leaves
        // no shutdown hook behind.
        this.gracefulShutdownService.register(this);

        LOG.info("Launched Forwarder output [{}/{}] successfully.",
                output.getTitle(), output.getId());
    }

    /**
     * Stops in dependency order. The reader goes first and is awaited, then the flag that makes
     * write drop messages is set, then the buffer is shut down. The journal stops last in the
     * finally block, so it stops even if an earlier step throws. After that the method removes
     * this output's two metrics and cancels the license check.
     */
    public void doGracefulShutdown() {
        LOG.info("Beginning shutdown for output [{} ({})]", output.getTitle(), output.getId());
        LOG.debug("Draining forwarder write buffer.");

        try {
            LOG.debug("Shutting down journal reader");
            this.journalReader.stopAsync().awaitTerminated();

            LOG.debug("Messages will no longer be accepted beyond this point in the shutdown sequence.");
            // Until this line write still passes messages into the buffer and journal; after it,
            // every write returns early.
            this.isShutdown.set(true);

            LOG.debug("Shutting down journal buffer");
            this.journalBuffer.shutdown();

        } catch (Exception e) {
            // Logged, not rethrown, so the journal stop, the metric removal and the license check
            // cancellation still run.
            LOG.error("Error shutting down services", e);
        } finally {
            LOG.debug("Shutting down journal");
            this.forwarderJournal.stopAsync().awaitTerminated();
        }

        // Remove the metrics registered by this output.
        metricRegistry.remove(MetricRegistry.name(this.getClass(), output.getId(), FORWARDED_MESSAGES_METER));
        metricRegistry.remove(MetricRegistry.name(ForwarderJournallingMessageHandler.class, output.getId(), WRITTEN_BYTES_COUNTER));
        // Cancels through the checker's single stored future, which is the task from the most
        // recent scheduleLicenseCheck call.
        forwarderLicenseChecker.shutdownLicenseCheckScheduler();
    }

    /**
     * To be called when the server wants to stop this output.
     */
    public void stop() {
        doGracefulShutdown();

        try {
            this.gracefulShutdownService.unregister(this);
        } catch (IllegalStateException e) {
            // Our service may have been unregistered during graceful shutdown hook.
            LOG.debug("Couldn't unregister from graceful shutdown service: {}", e.getMessage());
        }
    }

    @Override
    public boolean isRunning() {
        // Returns true in every state, including after doGracefulShutdown; isShutdown is not
        // consulted.
        return true;
    }

    @Override
    public void write(final Message message) {

        // Never do anything while an output is shutting down and would not flush its buffers.
        if (this.isShutdown.get()) {
            return;
        }

        // Marked before the insert, so the meter counts messages accepted into the buffer,
        // whatever happens to them later.
        forwardedMessagesMetric.mark();
        this.journalBuffer.insert(message);
    }

    @Override
    public void write(final List<Message> messages) {
        LOG.debug("Write multiple method called.");

        // Each message goes through the single-message write, so the shutdown check repeats per
        // message and the rest of the list is dropped if shutdown starts mid-loop; an empty list
        // does nothing beyond the debug log.
        for (final Message m : messages) {

            write(m);
        }
    }

    public interface Factory extends MessageOutput.Factory2<ForwarderOutput> {
        @Override
        ForwarderOutput create(Output output, Stream stream, Configuration configuration);

        @Override
        Config getConfig();

        @Override
        Descriptor getDescriptor();
    }

    public static class Config extends MessageOutput.Config {
        @Override
        public ConfigurationRequest getRequestedConfiguration() {
            // Fields are added to the request in this order, each with its default, for example
            // port 13301, a 100mb segment size, a 5gb journal maximum and a 12h maximum message
            // age.
            final ConfigurationRequest configurationRequest = new ConfigurationRequest();
            final List<ConfigurationField> fields = new ArrayList<>();

            fields.add(new TextField(
                    "hostname",
                    "Hostname",
                    "",
                    "The destination host name or IP address where the Graylog Forwarder input is running.",
                    ConfigurationField.Optional.NOT_OPTIONAL
                    ));

            fields.add(new NumberField(
                    "port",
                    "Port",
                    13301,
                    "The destination port that the Graylog Forwarder input is listening on.",
                    ConfigurationField.Optional.NOT_OPTIONAL,
                    NumberField.Attribute.IS_PORT_NUMBER
                    ));

            fields.add(new BooleanField(
                    "enable_compression",
                    "Enable Compression",
                    false,
                    "The option to compress messages when they are transported"
                    ));

            // Sizes and ages are text fields holding values with units, such as 100mb or 1h, which
            // reach OutputConfiguration as given; counts and the port are number fields.
            fields.add(new TextField(
                    "message_journal_segment_size",
                    "Journal Segment Size",
                    "100mb",
                    "The soft maximum for the size of a segment file in the log.",
                    ConfigurationField.Optional.NOT_OPTIONAL
                    ));

            fields.add(new TextField(
                    "message_journal_segment_age",
                    "Journal Segment Age",
                    "1h",
                    "The disk journal segment age.",
                    ConfigurationField.Optional.NOT_OPTIONAL
                    ));

            fields.add(new TextField(
                    "message_journal_max_size",
                    "Maximum Journal Size",
                    "5gb",
                    "The maximum size for the disk journal.",
                    ConfigurationField.Optional.NOT_OPTIONAL
                    ));

            fields.add(new TextField(
                    "message_journal_max_age",
                    "Maximum Journal Message Age",
                    "12h",
                    "The maximum time that a message will be stored in the disk journal.",
                    ConfigurationField.Optional.NOT_OPTIONAL
                    ));

            fields.add(new NumberField(
                    "message_journal_flush_interval",
                    "Journal Message Flush Interval",
                    1000000,
                    "The number of messages that can be written to the log before a flush is forced.",
                    ConfigurationField.Optional.NOT_OPTIONAL
                    ));

            fields.add(new TextField(
                    "message_journal_flush_age",
                    "Maximum Journal Flush Age",
                    "1m",
                    "The amount of time the log can have dirty data before a flush is forced.",
                    ConfigurationField.Optional.NOT_OPTIONAL
                    ));

            // Pre-journal buffer.
            fields.add(new NumberField(
                    "buffer_size",
                    "Journal Buffer Size",
                    1024,
                    "The size of the pre-journal buffer. This number must be a power of two.",
                    ConfigurationField.Optional.NOT_OPTIONAL
            ));

            fields.add(new NumberField(
                    "encoders",
                    "Number of Handlers Journal Buffer Encoders",
                    3,
                    "The number of concurrent journal encoders. This is a fast operation. A low number (3) is probably acceptable.",
                    ConfigurationField.Optional.NOT_OPTIONAL
            ));

            // Send Buffer
            fields.add(new NumberField(
                    "send_buffer_size",
                    "Send Buffer Size",
                    1024,
                    "The size of the post-journal send buffer. This number must be a power of two.",
                    ConfigurationField.Optional.NOT_OPTIONAL
            ));

            // The constructor reads no send-side getter itself; these settings travel only inside
            // the OutputConfiguration passed to the ForwarderJournalReader.
            fields.add(new NumberField(
                    "send_encoders",
                    "Sender Encoders",
                    3,
                    "The number of concurrent send encoders. This is a fast operation. A low number (3) is probably acceptable.",
                    ConfigurationField.Optional.NOT_OPTIONAL
            ));

            fields.add(new NumberField(
                    "senders",
                    "Concurrent Network Senders",
                    1,
                    "The number of concurrent network senders. Use multiple senders to increase throughput. This number generally should not exceed the number of cores on a machine.",
                    ConfigurationField.Optional.NOT_OPTIONAL
                    ));

            // Given in milliseconds, so the default of 10000 is a 10 second timeout.
            fields.add(new NumberField(
                    "request_timeout",
                    "GRPC Request Timeout",
                    10000,
                    "Request timeout for GRPC in milliseconds",
                    ConfigurationField.Optional.NOT_OPTIONAL
                    ));

            fields.add(new NumberField(
                       "message_journal_max_read_batch_size",
                    "Maximum Journal Read Batch Size",
                    500,
                    "The maximum number of messages read from the journal at once.",
                    ConfigurationField.Optional.NOT_OPTIONAL
            ));

            // Optional because the constructor checks this path only when TLS is enabled, and then
            // it rejects a directory or a missing file.
            fields.add(
                    new TextField(
                            "tls_trust_cert_chain",
                            "TLS Trusted Certificate Chain File",
                            "",
                            "Path to the trusted certificate chain file for verifying the remote endpoint's certificate. " +
                                    "The file should contain an X.509 certificate collection in PEM format.",
                            ConfigurationField.Optional.OPTIONAL));

            fields.add(new BooleanField(
                    "enable_tls",
                    "Enable TLS",
                    false,
                    "Option to enable TLS."
            ));

            configurationRequest.addFields(fields);

            return configurationRequest;
        }
    }

    public static class Descriptor extends MessageOutput.Descriptor {
        public Descriptor() {
            super(NAME, false, "", NAME);
        }
    }
}
