/*
 * Builds a stream output that runs on the same journaled pipeline as the other journaled outputs,
 * with an injected UDPSender as the final sending stage. The constructor adds no behaviour of its
 * own: it hands its injected collaborators and GraylogMessageEvent::new to JournaledMessageOutput,
 * which builds the journal, buffers and reader, checks the license and starts delivery. The nested
 * interfaces are Guice assisted-injection factories fixed to the GraylogMessageEvent type. Config
 * contributes the UDP sender's settings to the configuration form, and Descriptor supplies the
 * display name.
 */
package org.zennoren.enterprise.integrations.outputs.journaled;

import com.codahale.metrics.MetricRegistry;
import com.google.inject.assistedinject.Assisted;
import com.lmax.disruptor.EventFactory;

import java.nio.file.Path;

import javax.inject.Inject;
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
import org.zennoren.enterprise.integrations.outputs.journaled.common.senders.UDPSender;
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
 * One instance per configured Output; Output and Configuration arrive through the assisted
 * Factory, and everything else comes from the injector.
 */
public class UDPOutput extends JournaledMessageOutput
{
    private static final Logger LOG = LoggerFactory.getLogger(UDPOutput.class);
    /**
     * Used as both the name and the human-readable name in Descriptor.
     */
    private static final String NAME = "UDP Raw/Plaintext [Enterprise]";

    /**
     * The parameter order differs from the TCP syslog output's constructor (licenseChecker before
     * outputService), but Guice matches parameters by type, and the super call below restores the
     * order the base class expects.
     */
    @Inject
    public UDPOutput(@Assisted Output output,
                     @Assisted Configuration configuration,
                     MetricRegistry metricRegistry,
                     @Named("data_dir") Path dataDir,
                     GracefulShutdownService gracefulShutdownService,
                     StreamOutputJournal.Factory streamOutputJournalFactory,
                     JournalReaderFactory journalReaderFactory,
                     StreamOutputBuffer.Factory streamOutputBufferFactory,
                     PipelineHandler pipelineHandler,
                     TransformHandler transformHandler,
                     UDPSender sender,
                     SenderBufferFactory senderBufferFactory,
                     EnterpriseIntegrationsLicenseChecker licenseChecker,
                     OutputService outputService)
            throws MisfireException
    {
        // Returns only after the base class has passed the license check and started the journal
        // and its reader; if the license check fails, MisfireException propagates and no output is
        // created.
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
     * Covariant overrides let Guice produce this exact output, config and descriptor type for the
     * UDP variant.
     */
    public interface Factory extends MessageOutput.Factory2<UDPOutput>
    {
        @Override
        UDPOutput create(Output output, Stream stream, Configuration configuration);

        @Override
        Config getConfig();

        @Override
        Descriptor getDescriptor();
    }

    /**
     * Supplying UDPSender.Config as the sender config makes the UDP sender's own fields appear in
     * the form, together with the shared journal, buffer, pipeline and transform fields.
     */
    public static class Config extends JournaledMessageOutput.Config
    {
        @Inject
        public Config(PipelineHandler.Config pipelineConfig,
                      TransformHandler.Config transformConfig,
                      UDPSender.Config senderConfig)
        {
            super(pipelineConfig, transformConfig, senderConfig);
        }

        @Override
        public ConfigurationRequest getRequestedConfiguration()
        {
            // Keeps the base result as is; no UDP-specific fields are added beyond those the
            // sender config already contributes in the base class.
            ConfigurationRequest cr = super.getRequestedConfiguration();
            return cr;
        }
    }

    /**
     * The arguments go straight to the platform's Descriptor; the name is repeated as the
     * human-readable name.
     */
    public static class Descriptor extends MessageOutput.Descriptor
    {
        public Descriptor()
        {
            super(NAME, false, "", NAME);
        }
    }

    /**
     * Every parameter is assisted, so the base constructor supplies all of them. Fixing the event
     * type makes the generic factory concrete for Guice, and the "sender" qualifier has to match
     * the implementation's constructor annotation for the binding to resolve.
     */
    public interface SenderBufferFactory extends SenderBuffer.Factory<GraylogMessageEvent>
    {
        @Override
        SenderBuffer<GraylogMessageEvent> create(@Assisted Output output,
                                                 @Assisted EventFactory<GraylogMessageEvent> eventFactory,
                                                 @Assisted PipelineHandler pipelineHandler,
                                                 @Assisted TransformHandler transformHandler,
                                                 @Assisted("sender") AbstractOutputSender sender,
                                                 @Assisted SenderConfiguration senderConfiguration,
                                                 @Assisted LocalMetricRegistry localMetricRegistry,
                                                 @Assisted StreamOutputJournal streamOutputJournal);
    }

    /**
     * Called once by the base constructor so that the journal reader feeds the same sender buffer
     * that shares its journal.
     */
    public interface JournalReaderFactory extends StreamOutputJournalReader.Factory<GraylogMessageEvent>
    {
        @Override
        StreamOutputJournalReader<GraylogMessageEvent> create(StreamOutputJournal streamOutputJournal,
                                                              Output output,
                                                              SenderBuffer<GraylogMessageEvent> senderBuffer);
    }
}
