/*
 * Builds a journaled Graylog message output whose sending stage is a TCPSender, passing it to
 * JournaledMessageOutput along with the pipeline handler, transform handler and the journal,
 * reader and buffer factories. Guice assisted injection takes the Output and Configuration from
 * the Factory call and resolves every other parameter from the injector. Config assembles its
 * settings from the pipeline, transform and TCPSender configs, and Descriptor supplies the display
 * name. The nested factory interfaces fix the generic sender-buffer and journal-reader factories
 * to GraylogMessageEvent so Guice can generate them.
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
import org.zennoren.enterprise.integrations.outputs.journaled.common.senders.TCPSender;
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

public class TCPOutput extends JournaledMessageOutput {

    private static final Logger LOG = LoggerFactory.getLogger(TCPOutput.class);

    /**
     * Display name for this output type, used by Descriptor as both name and human-readable name.
     */
    private static final String NAME = "TCP Raw/Plaintext [Enterprise]";

    /**
     * Here the license checker comes before the OutputService, the reverse of the other outputs;
     * Guice resolves by type, so this order has no effect on injection. Any MisfireException comes
     * from the superclass constructor.
     */
    @Inject
    public TCPOutput(@Assisted Output output,
                     @Assisted Configuration configuration,

                     MetricRegistry stdMetricRegistry,
                     @Named("data_dir") Path nodeDataDir,
                     GracefulShutdownService gracefulShutdownService,
                     StreamOutputJournal.Factory streamOutputJournalFactory,
                     JournalReaderFactory journalReaderFactory,
                     StreamOutputBuffer.Factory streamOutputBufferFactory,
                     PipelineHandler pipelineHandler,
                     TransformHandler transformHandler,
                     TCPSender tcpSender,
                     SenderBufferFactory senderBufferFactory,
                     EnterpriseIntegrationsLicenseChecker enterpriseIntegrationsLicenseChecker,
                     OutputService outputService
    ) throws MisfireException {

        // The super call puts outputService before the license checker, matching the base
        // constructor's order rather than this parameter list, so the two must not be swapped here.
        // GraylogMessageEvent::new serves as the Disruptor EventFactory.
        super(
                stdMetricRegistry,
                output, nodeDataDir, configuration,

                streamOutputJournalFactory,
                journalReaderFactory,
                streamOutputBufferFactory,
                gracefulShutdownService,

                pipelineHandler,
                transformHandler,

                tcpSender,
                senderBufferFactory,
                GraylogMessageEvent::new,

                outputService,
                enterpriseIntegrationsLicenseChecker
        );
    }

    /**
     * Graylog's Factory2 contract, narrowed so Guice builds a TCPOutput and returns this class's
     * Config and Descriptor.
     */
    public interface Factory extends MessageOutput.Factory2<TCPOutput> {
        @Override
        TCPOutput create(Output outputDescription, Stream stream, Configuration configuration);

        @Override
        Config getConfig();

        @Override
        Descriptor getDescriptor();
    }

    /**
     * Settings form built by injection from the pipeline, transform and TCPSender configs, passed
     * to the base Config in that order.
     */
    public static class Config extends JournaledMessageOutput.Config {
        @Inject
        public Config(PipelineHandler.Config pipelineConfig,
                      TransformHandler.Config transformHandlerConfig,
                      TCPSender.Config tcpSenderConfig
        ) {
            super(pipelineConfig, transformHandlerConfig, tcpSenderConfig);
        }

        /**
         * Returns the base request unchanged; this output adds no fields of its own.
         */
        @Override
        public ConfigurationRequest getRequestedConfiguration() {
            ConfigurationRequest cr = super.getRequestedConfiguration();
            return cr;
        }
    }

    public static class Descriptor extends MessageOutput.Descriptor {
        public Descriptor()  {
            super(NAME, false, "", NAME);
        }
    }

    /**
     * Binds the generic sender-buffer factory to GraylogMessageEvent for Guice assisted injection;
     * all eight parameters are supplied by the caller.
     */
    public interface SenderBufferFactory extends SenderBuffer.Factory<GraylogMessageEvent> {
        /**
         * The "sender" label must match the label on the implementing constructor for Guice to
         * pair this parameter.
         */
        @Override
        SenderBuffer<GraylogMessageEvent> create(
                @Assisted Output output,
                @Assisted EventFactory<GraylogMessageEvent> eventFactory,
                @Assisted PipelineHandler pipelineHandler,
                @Assisted TransformHandler transformHandler,
                @Assisted("sender") AbstractOutputSender sender,
                @Assisted SenderConfiguration senderConfig,
                @Assisted LocalMetricRegistry localMetricRegistry,
                @Assisted StreamOutputJournal journal
        );
    }

    /**
     * Binds the journal-reader factory to GraylogMessageEvent; the parameters have distinct types,
     * so Guice matches them without labels.
     */
    public interface JournalReaderFactory extends StreamOutputJournalReader.Factory<GraylogMessageEvent> {
        @Override
        StreamOutputJournalReader<GraylogMessageEvent> create(
                StreamOutputJournal journal, Output output, SenderBuffer<GraylogMessageEvent> senderBuffer);
    }
}
