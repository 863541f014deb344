/*
 * Builds a stream output whose delivery work is done by the shared journaled pipeline in
 * JournaledMessageOutput, with an injected TCPSyslogSender as the sending stage. The constructor
 * only forwards its injected parts, plus GraylogMessageEvent::new as the event factory, to the
 * base constructor, which creates, license-checks and starts the whole chain. The nested Factory,
 * SenderBufferFactory and JournalReaderFactory interfaces exist for Guice assisted injection and
 * pin the generic event type to GraylogMessageEvent. Config adds the sender's settings to the
 * form, and Descriptor supplies the display name.
 */
package org.zennoren.enterprise.integrations.outputs.journaled;

import com.codahale.metrics.MetricRegistry;
import com.google.inject.Inject;
import com.google.inject.assistedinject.Assisted;
import com.lmax.disruptor.EventFactory;

import java.nio.file.Path;

import javax.inject.Named;

import org.zennoren.enterprise.integrations.EnterpriseIntegrationsLicenseChecker;
import org.zennoren.enterprise.integrations.outputs.journaled.common.JournaledMessageOutput;
import org.zennoren.enterprise.integrations.outputs.journaled.common.buffers.output.GraylogMessageEvent;
import org.zennoren.enterprise.integrations.outputs.journaled.common.buffers.output.StreamOutputBuffer;
import org.zennoren.enterprise.integrations.outputs.journaled.common.buffers.sender.SenderBuffer;
import org.zennoren.enterprise.integrations.outputs.journaled.common.buffers.sender.SenderConfiguration;
import org.zennoren.enterprise.integrations.outputs.journaled.common.buffers.sender.StreamOutputJournalReader;
import org.zennoren.enterprise.integrations.outputs.journaled.common.journal.StreamOutputJournal;
import org.zennoren.enterprise.integrations.outputs.journaled.common.senders.AbstractOutputSender;
import org.zennoren.enterprise.integrations.outputs.journaled.common.senders.TCPSyslogSender;
import org.zennoren.enterprise.integrations.outputs.journaled.common.transformers.PipelineHandler;
import org.zennoren.enterprise.integrations.outputs.journaled.common.transformers.TransformHandler;
import org.graylog2.plugin.LocalMetricRegistry;
import org.graylog2.plugin.configuration.Configuration;
import org.graylog2.plugin.configuration.ConfigurationRequest;
import org.graylog2.plugin.inputs.MisfireException;
import org.graylog2.plugin.outputs.MessageOutput;
import org.graylog2.plugin.streams.Output;
import org.graylog2.plugin.streams.Stream;
import org.graylog2.streams.OutputService;
import org.graylog2.system.shutdown.GracefulShutdownService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Each instance serves one configured Output; Guice supplies Output and Configuration per instance
 * through the assisted Factory and takes every other argument from the injector.
 */
public class TCPSyslogOutput extends JournaledMessageOutput
{
    private static final Logger LOG = LoggerFactory.getLogger(TCPSyslogOutput.class);
    /**
     * Passed as both the name and the human-readable name in Descriptor.
     */
    private static final String NAME = "TCP Syslog [Enterprise]";

    /**
     * Constructing an instance starts delivery, because the base constructor starts the journal
     * and its reader before returning; a failed license check surfaces here as MisfireException
     * and no instance is produced.
     */
    @Inject
    public TCPSyslogOutput(@Assisted Output output,
                           @Assisted Configuration configuration,
                           MetricRegistry metricRegistry,
                           @Named("data_dir") Path dataDir,
                           GracefulShutdownService gracefulShutdownService,
                           StreamOutputJournal.Factory streamOutputJournalFactory,
                           JournalReaderFactory journalReaderFactory,
                           StreamOutputBuffer.Factory streamOutputBufferFactory,
                           PipelineHandler pipelineHandler,
                           TransformHandler transformHandler,
                           TCPSyslogSender sender,
                           SenderBufferFactory senderBufferFactory,
                           OutputService outputService,
                           EnterpriseIntegrationsLicenseChecker licenseChecker)
            throws MisfireException
    {
        // GraylogMessageEvent::new becomes the Disruptor EventFactory for the sender buffer, which
        // uses it to preallocate its event slots; note the base constructor expects outputService
        // before licenseChecker, the reverse of this constructor's parameter order.
        super(metricRegistry,
              output,
              dataDir,
              configuration,
              streamOutputJournalFactory,
              journalReaderFactory,
              streamOutputBufferFactory,
              gracefulShutdownService,
              pipelineHandler,
              transformHandler,
              sender,
              senderBufferFactory,
              GraylogMessageEvent::new,
              outputService,
              licenseChecker);
    }

    /**
     * The overrides narrow the return types to this class's own output, Config and Descriptor, so
     * Guice builds exactly these types for this output.
     */
    public interface Factory extends MessageOutput.Factory2<TCPSyslogOutput>
    {
        @Override
        TCPSyslogOutput create(Output output, Stream stream, Configuration configuration);

        @Override
        Config getConfig();

        @Override
        Descriptor getDescriptor();
    }

    /**
     * Passing TCPSyslogSender.Config as the sender config is what adds that sender's settings to
     * the configuration form, next to the journal, sender-buffer, pipeline and transform settings
     * the base class gathers.
     */
    public static class Config extends JournaledMessageOutput.Config
    {
        @Inject
        public Config(PipelineHandler.Config pipelineConfig,
                      TransformHandler.Config transformConfig,
                      TCPSyslogSender.Config senderConfig)
        {
            super(pipelineConfig, transformConfig, senderConfig);
        }

        /**
         * Returns the base class's request unchanged; every field comes from
         * JournaledMessageOutput.Config.
         */
        @Override
        public ConfigurationRequest getRequestedConfiguration()
        {
            return super.getRequestedConfiguration();
        }
    }

    /**
     * The false second argument and the empty third argument are passed straight to the platform's
     * Descriptor; NAME is used for both name arguments.
     */
    public static class Descriptor extends MessageOutput.Descriptor
    {
        public Descriptor()
        {
            super(NAME, false, "", NAME);
        }
    }

    /**
     * Binding the type parameter to GraylogMessageEvent lets Guice generate a concrete factory.
     * Every parameter is assisted, so the caller supplies all of them; the base constructor does
     * so with the journal and local metric registry it has just built. The "sender" qualifier is
     * part of the assisted key and must match the implementation's constructor annotation.
     */
    public interface SenderBufferFactory extends SenderBuffer.Factory<GraylogMessageEvent>
    {
        @Override
        SenderBuffer<GraylogMessageEvent> create(
                @Assisted Output output,
                @Assisted EventFactory<GraylogMessageEvent> eventFactory,
                @Assisted PipelineHandler pipelineHandler,
                @Assisted TransformHandler transformHandler,
                @Assisted("sender") AbstractOutputSender sender,
                @Assisted SenderConfiguration senderConfiguration,
                @Assisted LocalMetricRegistry localMetricRegistry,
                @Assisted StreamOutputJournal streamOutputJournal
        );

    }

    /**
     * The base constructor calls this with the journal, output and sender buffer it created, so
     * the reader and the sender buffer work on the same journal instance.
     */
    public interface JournalReaderFactory extends StreamOutputJournalReader.Factory<GraylogMessageEvent>
    {
        @Override
        StreamOutputJournalReader<GraylogMessageEvent> create(
                StreamOutputJournal streamOutputJournal,
                Output output,
                SenderBuffer<GraylogMessageEvent> senderBuffer);
    }
}
