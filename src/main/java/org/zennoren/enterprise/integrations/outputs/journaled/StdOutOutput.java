/*
 * Builds a journaled Graylog message output whose sending stage is a StdOutSender, passing it to
 * JournaledMessageOutput together with the pipeline handler, transform handler and the journal,
 * reader and buffer factories. Guice assisted injection takes the Output and Configuration from
 * the Factory call and resolves the rest from the injector. Config assembles its settings from the
 * pipeline, transform and StdOutSender configs, and Descriptor supplies the display name. The
 * nested factory interfaces fix the generic sender-buffer and journal-reader factories to
 * GraylogMessageEvent so Guice can generate implementations for them.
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
import org.zennoren.enterprise.integrations.outputs.journaled.common.senders.StdOutSender;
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

public class StdOutOutput extends JournaledMessageOutput {

    private static final Logger LOG = LoggerFactory.getLogger(StdOutOutput.class);

    /**
     * Display name for this output type; Descriptor uses it as both the name and the
     * human-readable name.
     */
    private static final String NAME = "STDOUT [Enterprise]";

    /**
     * The body only forwards arguments, so any MisfireException is raised by the superclass
     * constructor.
     */
    @Inject
    public StdOutOutput(@Assisted Output output,
                        @Assisted Configuration configuration,
                        MetricRegistry stdMetricRegistry,
                        @Named("data_dir") Path nodeDataDir,
                        GracefulShutdownService gracefulShutdownService,
                        StreamOutputJournal.Factory streamOutputJournalFactory,
                        JournalReaderFactory journalReaderFactory,
                        StreamOutputBuffer.Factory streamOutputBufferFactory,
                        PipelineHandler pipelineHandler,
                        TransformHandler transformHandler,
                        StdOutSender sender,
                        SenderBufferFactory senderBufferFactory,
                        OutputService graylogOutputService,
                        EnterpriseIntegrationsLicenseChecker enterpriseIntegrationsLicenseChecker
    ) throws MisfireException {

        // This order is the one the base constructor requires and differs from the parameter list
        // above. Guice injects by type and annotation, so parameters may be reordered but these
        // arguments may not. GraylogMessageEvent::new acts as the Disruptor EventFactory creating
        // empty events.
        super(
                stdMetricRegistry,
                output, nodeDataDir, configuration,

                streamOutputJournalFactory,
                journalReaderFactory,
                streamOutputBufferFactory,
                gracefulShutdownService,

                pipelineHandler,
                transformHandler,

                sender,
                senderBufferFactory,
                GraylogMessageEvent::new,

                graylogOutputService,
                enterpriseIntegrationsLicenseChecker
        );
    }

    /**
     * Graylog's Factory2 contract, narrowed so Guice builds a StdOutOutput and returns this
     * class's own Config and Descriptor.
     */
    public interface Factory extends MessageOutput.Factory2<StdOutOutput> {
        @Override
        StdOutOutput create(Output outputDescription, Stream stream, Configuration configuration);

        @Override
        Config getConfig();

        @Override
        Descriptor getDescriptor();
    }

    /**
     * Settings form built by injection from the pipeline, transform and StdOutSender configs,
     * handed to the base Config in that order.
     */
    public static class Config extends JournaledMessageOutput.Config {
        @Inject
        public Config(PipelineHandler.Config pipelineConfig,
                      TransformHandler.Config transformHandlerConfig,
                      StdOutSender.Config stdOutSenderConfig
        ) {
            super(pipelineConfig, transformHandlerConfig, stdOutSenderConfig);
        }

        /**
         * Returns the base request unchanged, so no fields are added beyond those from the
         * component configs.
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
     * every parameter is assisted, so the caller provides all eight.
     */
    public interface SenderBufferFactory extends SenderBuffer.Factory<GraylogMessageEvent> {
        /**
         * The "sender" label on the sender parameter must match the implementing constructor's
         * label, or Guice cannot match it.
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
     * Binds the journal-reader factory to GraylogMessageEvent; the three parameters differ in
     * type, so Guice pairs them without labels.
     */
    public interface JournalReaderFactory extends StreamOutputJournalReader.Factory<GraylogMessageEvent> {
        @Override
        StreamOutputJournalReader<GraylogMessageEvent> create(
                StreamOutputJournal journal, Output output, SenderBuffer<GraylogMessageEvent> senderBuffer);
    }
}
