/*
 * Builds a journaled Graylog message output whose sending stage is a BigQuerySender, by handing
 * injected journal, reader, buffer, pipeline and transform collaborators to
 * JournaledMessageOutput. Guice assisted injection takes the Output and Configuration from the
 * Factory call and resolves every other constructor parameter from the injector. The two nested
 * factory interfaces fix the generic SenderBuffer and StreamOutputJournalReader factories to
 * GraylogMessageEvent, so Guice can generate implementations for them. Config assembles its
 * settings from the pipeline, transform and BigQuery sender configs, and Descriptor supplies the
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
import org.zennoren.enterprise.integrations.outputs.journaled.common.senders.BigQuerySender;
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

public class BigQueryOutput extends JournaledMessageOutput {

    private static final Logger LOG = LoggerFactory.getLogger(BigQueryOutput.class);

    /**
     * Display name for this output type; Descriptor passes it as both the name and the
     * human-readable name.
     */
    private static final String NAME = "Google Cloud BigQuery [Enterprise]";

    /**
     * The body only forwards arguments, so any MisfireException comes from the superclass
     * constructor.
     */
    @Inject
    public BigQueryOutput(@Assisted Output output,
                          @Assisted Configuration configuration,
                          MetricRegistry stdMetricRegistry,
                          @Named("data_dir") Path nodeDataDir,
                          GracefulShutdownService gracefulShutdownService,
                          StreamOutputJournal.Factory streamOutputJournalFactory,
                          JournalReaderFactory journalReaderFactory,
                          StreamOutputBuffer.Factory streamOutputBufferFactory,
                          PipelineHandler pipelineHandler,
                          TransformHandler transformHandler,
                          BigQuerySender bigQuerySender,
                          SenderBufferFactory senderBufferFactory,
                          OutputService graylogOutputService,
                          EnterpriseIntegrationsLicenseChecker enterpriseIntegrationsLicenseChecker) throws MisfireException {

        // The argument order here is the one the base constructor expects and differs from this
        // constructor's parameter order. Guice resolves parameters by type and binding annotation,
        // so the parameter list can be reordered freely, but this call cannot.
        // GraylogMessageEvent::new acts as the Disruptor EventFactory that creates empty event
        // instances.
        super(
                stdMetricRegistry,
                output, nodeDataDir, configuration,

                streamOutputJournalFactory,
                journalReaderFactory,
                streamOutputBufferFactory,
                gracefulShutdownService,

                pipelineHandler,
                transformHandler,

                bigQuerySender,
                senderBufferFactory,
                GraylogMessageEvent::new,

                graylogOutputService,
                enterpriseIntegrationsLicenseChecker
        );
    }

    /**
     * Graylog's Factory2 contract; the narrowed return types let Guice build a BigQueryOutput and
     * hand back this class's own Config and Descriptor.
     */
    public interface Factory extends MessageOutput.Factory2<BigQueryOutput> {
        @Override
        BigQueryOutput create(Output outputDescription, Stream stream, Configuration configuration);

        @Override
        Config getConfig();

        @Override
        Descriptor getDescriptor();
    }

    /**
     * Settings form for the output, built by injection from the three component configs, in the
     * order the base Config takes them.
     */
    public static class Config extends JournaledMessageOutput.Config {
        @Inject
        public Config(PipelineHandler.Config pipelineConfig,
                      TransformHandler.Config transformHandlerConfig,
                      BigQuerySender.Config bigQueryConfig
        ) {
            super(pipelineConfig, transformHandlerConfig, bigQueryConfig);
        }

        /**
         * Returns the base request unchanged, so this output adds no fields beyond those the
         * component configs contribute.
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
     * Binds the generic sender-buffer factory to GraylogMessageEvent so Guice assisted injection
     * can generate it; every parameter is assisted, so the caller supplies all eight.
     */
    public interface SenderBufferFactory extends SenderBuffer.Factory<GraylogMessageEvent> {
        /**
         * The "sender" label on the sender parameter must match the label on the implementing
         * constructor, or Guice cannot pair them.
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
     * Binds the journal-reader factory to GraylogMessageEvent; its three parameters have distinct
     * types, so Guice matches them without labels.
     */
    public interface JournalReaderFactory extends StreamOutputJournalReader.Factory<GraylogMessageEvent> {
        @Override
        StreamOutputJournalReader<GraylogMessageEvent> create(
                StreamOutputJournal journal, Output output, SenderBuffer<GraylogMessageEvent> senderBuffer);
    }
}
