/*
 * Accepts stream messages from the server and persists them to a per-output on-disk journal before
 * any sending happens. Incoming messages go into a StreamOutputBuffer that writes them into
 * StreamOutputJournal. A StreamOutputJournalReader reads them back and passes them to a
 * SenderBuffer, which runs the pipeline and transform handlers and the concrete sender. The
 * constructor builds this chain, checks the license, registers a shutdown hook and starts the
 * journal and reader. Shutdown stops the stages in upstream order (reader, sender buffer, input
 * buffer, journal) and deletes the journal directory only when the output no longer exists in
 * OutputService.
 */
package org.zennoren.enterprise.integrations.outputs.journaled.common;

import com.codahale.metrics.MetricFilter;
import com.codahale.metrics.MetricRegistry;
import com.google.inject.Inject;
import com.google.inject.assistedinject.Assisted;
import com.lmax.disruptor.EventFactory;

import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.io.FileUtils;
import org.zennoren.enterprise.integrations.EnterpriseIntegrationsLicenseChecker;
import org.zennoren.enterprise.integrations.outputs.journaled.common.buffers.output.GraylogMessageEvent;
import org.zennoren.enterprise.integrations.outputs.journaled.common.buffers.output.StreamOutputBuffer;
import org.zennoren.enterprise.integrations.outputs.journaled.common.buffers.sender.SenderBuffer;
import org.zennoren.enterprise.integrations.outputs.journaled.common.buffers.sender.SenderConfiguration;
import org.zennoren.enterprise.integrations.outputs.journaled.common.buffers.sender.StreamOutputJournalReader;
import org.zennoren.enterprise.integrations.outputs.journaled.common.journal.JournalConfiguration;
import org.zennoren.enterprise.integrations.outputs.journaled.common.journal.StreamOutputJournal;
import org.zennoren.enterprise.integrations.outputs.journaled.common.senders.AbstractOutputSender;
import org.zennoren.enterprise.integrations.outputs.journaled.common.transformers.AbstractOutputTransformer;
import org.zennoren.enterprise.integrations.outputs.journaled.common.transformers.PipelineHandler;
import org.zennoren.enterprise.integrations.outputs.journaled.common.transformers.TransformHandler;
import org.graylog2.database.NotFoundException;
import org.graylog2.plugin.LocalMetricRegistry;
import org.graylog2.plugin.Message;
import org.graylog2.plugin.configuration.Configuration;
import org.graylog2.plugin.configuration.ConfigurationRequest;
import org.graylog2.plugin.inputs.MisfireException;
import org.graylog2.plugin.inputs.annotations.ConfigClass;
import org.graylog2.plugin.outputs.MessageOutput;
import org.graylog2.plugin.streams.Output;
import org.graylog2.streams.OutputService;
import org.graylog2.system.shutdown.GracefulShutdownHook;
import org.graylog2.system.shutdown.GracefulShutdownService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Subclasses only choose the sender, its config and the factories; creation, writing and shutdown
 * are all handled here, and the class serves as its own graceful-shutdown hook.
 */
public abstract class JournaledMessageOutput implements MessageOutput, GracefulShutdownHook
{
    private static final Logger LOG = LoggerFactory.getLogger(JournaledMessageOutput.class);
    /**
     * Used both as the exception text on a failed startup check and as the message for the
     * scheduled checks.
     */
    private static final String LICENSE_CHECK_FAILED_MESSAGE = "The output has been stopped because a valid " +
            "enterprise license was not found. A valid license is required to use this feature.";
    private final MetricRegistry metricRegistry;
    private final Output output;
    private final OutputService outputService;
    private final StreamOutputJournal streamOutputJournal;
    private final StreamOutputJournalReader<GraylogMessageEvent> streamOutputJournalReader;
    private final StreamOutputBuffer streamOutputBuffer;
    private final GracefulShutdownService gracefulShutdownService;
    /**
     * Stays true from the end of construction until doGracefulShutdown stops the reader and sender
     * buffer.
     */
    private final AtomicBoolean isRunning;
    /**
     * Name shared by the journal's metrics and the local registry, so a single prefix match can
     * remove every metric of this output.
     */
    private final String metricPrefix;
    /**
     * Kept so that shutdown can delete the directory of this output's journal.
     */
    private final Path journalPath;
    private final SenderBuffer<GraylogMessageEvent> senderBuffer;

    public JournaledMessageOutput(
            MetricRegistry metricRegistry,
            Output output,
            Path dataDir,
            Configuration configuration,
            StreamOutputJournal.Factory streamOutputJournalFactory,
            StreamOutputJournalReader.Factory<GraylogMessageEvent> streamOutputJournalReaderFactory,
            StreamOutputBuffer.Factory streamOutputBufferFactory,
            GracefulShutdownService gracefulShutdownService,
            PipelineHandler pipelineHandler,
            TransformHandler transformHandler,
            AbstractOutputSender sender,
            SenderBuffer.Factory<GraylogMessageEvent> senderBufferFactory,
            EventFactory<GraylogMessageEvent> eventFactory,
            OutputService outputService,
            EnterpriseIntegrationsLicenseChecker licenseChecker)
            throws MisfireException
    {
        // MetricRegistry.name joins the parts with dots, e.g. "<subclass name>.<output id>", which
        // keeps names distinct per output and per output type.
        this.metricPrefix = MetricRegistry.name(this.getClass(), output.getId());
        final LocalMetricRegistry localMetricRegistry = new LocalMetricRegistry();
        // Registers the local registry in the global one under the prefix; doGracefulShutdown
        // later removes everything starting with this prefix.
        metricRegistry.register(metricPrefix, localMetricRegistry);
        this.metricRegistry = metricRegistry;
        this.output = output;
        // Gives each output its own journal directory, <data_dir>/stream-output/<output id>, so
        // outputs never share journal files.
        this.journalPath = dataDir.resolve("stream-output").resolve(output.getId());
        this.streamOutputJournal = streamOutputJournalFactory.create(journalPath,
                                                                     metricPrefix,
                                                                     JournalConfiguration.fromConfiguration(configuration));
        // The sender buffer gets the journal as well as the handlers and sender, so it works on
        // the same journal the reader drains.
        this.senderBuffer = senderBufferFactory.create(output,
                                                       eventFactory,
                                                       pipelineHandler,
                                                       transformHandler,
                                                       sender,
                                                       SenderConfiguration.fromConfiguration(configuration),
                                                       localMetricRegistry,
                                                       streamOutputJournal);

        // Built after the sender buffer because it needs that buffer as the place to hand off the
        // events it reads.
        this.streamOutputJournalReader = streamOutputJournalReaderFactory.create(this.streamOutputJournal,
                                                                                 output,
                                                                                 this.senderBuffer);

        // This is the entry point used by write: messages inserted here are written into the
        // journal, not sent directly.
        this.streamOutputBuffer = streamOutputBufferFactory.create(this.streamOutputJournal,
                                                                   localMetricRegistry,
                                                                   4096,
                                                                   1,
                                                                   output);
        this.gracefulShutdownService = gracefulShutdownService;
        this.outputService = outputService;

        // The check runs after all parts are built but before anything is registered or started,
        // so a failed check leaves no running threads and no shutdown hook.
        if (!licenseChecker.checkLicenseStatus(LICENSE_CHECK_FAILED_MESSAGE))
        {
            throw new MisfireException(LICENSE_CHECK_FAILED_MESSAGE);
        }
        LOG.debug(
                "A valid Enterprise License was found.");
        // Passes stop as the callback, so a later failed check shuts the output down through the
        // same path as a normal stop.
        licenseChecker.scheduleLicenseCheck(LICENSE_CHECK_FAILED_MESSAGE,
                                            this::stop);

        // Registering makes server shutdown call doGracefulShutdown, so journalled data is flushed
        // even without an explicit stop.
        gracefulShutdownService.register(this);

        this.isRunning = new AtomicBoolean(true);
        // The journal starts before its reader, because the reader consumes what the journal
        // holds.
        this.streamOutputJournal.startAsync();
        this.streamOutputJournalReader.startAsync();
    }

    @Override
    public boolean isRunning()
    {
        return isRunning.get();
    }

    /**
     * Returns once the message is queued for the journal; delivery to the destination happens
     * later on the reader's side.
     */
    @Override
    public void write(Message message)
    {
        streamOutputBuffer.insert(message);
    }

    /**
     * Inserts each message in list order through the same path as the single-message write; an
     * empty list does nothing.
     */
    @Override
    public void write(List<Message> messages)
    {
        messages.forEach(streamOutputBuffer::insert);
    }

    /**
     * Runs the full shutdown first, then unregisters so the shutdown service does not call it a
     * second time.
     */
    @Override
    public void stop()
    {
        doGracefulShutdown();
        try
        {
            gracefulShutdownService.unregister(this);
        }
        catch (IllegalStateException e)
        {
            // An IllegalStateException from unregister is logged at debug and swallowed, so stop
            // still completes after the shutdown has run.
            LOG.debug("Couldn't unregister from graceful shutdown service: {}", e.getMessage());
        }
    }

    /**
     * Each sub-config may be null; a null sub-config simply adds no fields.
     */
    @ConfigClass
    public static class Config extends MessageOutput.Config
    {
        private final AbstractOutputTransformer.Config transformerConfig;
        private final AbstractOutputSender.Config senderConfig;
        private final PipelineHandler.Config pipelineConfig;

        @Inject
        public Config(
                @Assisted PipelineHandler.Config pipelineConfig,
                @Assisted AbstractOutputTransformer.Config transformerConfig,
                @Assisted AbstractOutputSender.Config senderConfig
        )
        {
            this.pipelineConfig = pipelineConfig;
            this.transformerConfig = transformerConfig;
            this.senderConfig = senderConfig;
        }

        @Override
        public ConfigurationRequest getRequestedConfiguration()
        {
            // Field order in the request: base fields, then sender-buffer and journal settings,
            // then pipeline, transformer and sender fields.
            ConfigurationRequest cr = super.getRequestedConfiguration();
            cr.addFields(SenderConfiguration.configurationFields());
            cr.addFields(JournalConfiguration.configurationFields());
            if (null != pipelineConfig)
            {
                cr.putAll(pipelineConfig.getRequestedConfiguration().getFields());
            }
            if (null != transformerConfig)
            {
                cr.putAll(transformerConfig.getRequestedConfiguration().getFields());
            }
            if (null != senderConfig)
            {
                cr.putAll(senderConfig.getRequestedConfiguration().getFields());
            }
            return cr;
        }
    }

    @Override
    public void doGracefulShutdown()
    {
        // Order matters: the reader stops first so no more events leave the journal. Then the
        // sender buffer shuts down, and only after that does the input buffer close.
        LOG.info("Beginning shutdown for output [{} ({})]",
                 output.getTitle(),
                 output.getId());
        LOG.debug("Draining write buffer.");
        try
        {
            LOG.debug("Shutting down journal reader");
            // awaitTerminated blocks until the reader has fully stopped, so the sender buffer is
            // not shut down while the reader may still hand it events.
            streamOutputJournalReader.stopAsync().awaitTerminated();

            senderBuffer.shutdown();

            LOG.debug("Messages will no longer be accepted beyond this point in the shutdown sequence.");
            // Cleared before the input buffer shuts down, so isRunning reports false while the
            // final writes into the journal are drained.
            isRunning.set(false);

            LOG.debug("Shutting down journal buffer");
            streamOutputBuffer.shutdown();
        }
        catch (Exception e)
        {
            // A failure in any earlier step skips the remaining steps in this block, but the
            // finally block still stops the journal and runs disk cleanup.
            LOG.error("Error shutting down services", e);
        }
        finally
        {
            LOG.debug("Shutting down journal");
            // The journal is stopped and awaited before cleanup, so its files are no longer in use
            // if the directory is deleted.
            streamOutputJournal.stopAsync().awaitTerminated();

            handleJournalDiskCleanup();
        }
        // Runs only if the finally block completed without throwing; it removes all metrics under
        // this output's prefix.
        metricRegistry.removeMatching(MetricFilter.startsWith(metricPrefix));
    }

    /**
     * Keeps the journal on disk while the output still exists, so a restart can pick up unsent
     * entries. A deleted output leaves no directory behind.
     */
    private void handleJournalDiskCleanup()
    {
        try
        {
            // Attempt to load the stream output from the service.
            // If this succeeds the output has not been removed
            // from the configurations and we keep the disk journal for that output on disk.
            // If the output has been deleted, the notfound exception will trigger a cleanup
            // of the on-disk journal
            outputService.load(output.getId());
            LOG.trace("Output [{}/{}] still tracked by OutputService, no disk cleanup", output.getTitle(), output.getId());
        }
        catch (NotFoundException nfe)
        {
            LOG.info("Output [{}/{}] has been deleted, cleaning up on-disk journal [{}]",
                     output.getTitle(),
                     output.getId(),
                     journalPath);
            try
            {
                // Deletes the whole per-output directory; a failure is logged and not rethrown, so
                // shutdown continues.
                FileUtils.deleteDirectory(journalPath.toFile());
            }
            catch (Exception ex)
            {
                LOG.error("Problem cleaning up on-disk journal [{}]", journalPath, ex);
            }
        }
    }
}
