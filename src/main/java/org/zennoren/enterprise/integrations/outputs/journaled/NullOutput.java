/*
 * Sets up a journaled Graylog message output that supplies the journal, journal-reader,
 * output-buffer and sender-buffer factories to JournaledMessageOutput but no pipeline handler,
 * transform handler or sender. Guice assisted injection takes the Output and Configuration from
 * the Factory call and resolves the remaining parameters from the injector. Config likewise passes
 * null for all three component configs, so its settings form is whatever the base Config builds
 * from them. The nested factory interfaces fix the generic sender-buffer and journal-reader
 * factories to GraylogMessageEvent so Guice can generate them.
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

public class NullOutput extends JournaledMessageOutput {

    private static final Logger LOG = LoggerFactory.getLogger(NullOutput.class);

    /**
     * Display name for this output type, used by Descriptor as both name and human-readable name.
     */
    private static final String NAME = "NULL [Enterprise]";

    /**
     * Takes fewer parameters than the other outputs because no pipeline, transform or sender
     * objects are injected; the body only forwards, so any MisfireException comes from the
     * superclass constructor.
     */
    @Inject
    public NullOutput(@Assisted Output output,
                      @Assisted Configuration configuration,
                      MetricRegistry stdMetricRegistry,
                      @Named("data_dir") Path nodeDataDir,
                      GracefulShutdownService gracefulShutdownService,
                      StreamOutputJournal.Factory streamOutputJournalFactory,
                      JournalReaderFactory journalReaderFactory,
                      StreamOutputBuffer.Factory streamOutputBufferFactory,
                      SenderBufferFactory senderBufferFactory,
                      OutputService graylogOutputService,
                      EnterpriseIntegrationsLicenseChecker enterpriseIntegrationsLicenseChecker
    ) throws MisfireException {

        // The base constructor's argument order differs from this parameter list, so keep this
        // order when editing. GraylogMessageEvent::new is the Disruptor EventFactory for the event
        // type.
        super(
                stdMetricRegistry,
                output, nodeDataDir, configuration,

                streamOutputJournalFactory,
                journalReaderFactory,
                streamOutputBufferFactory,
                gracefulShutdownService,

                null, // pipeline handler
                null, // transformer

                null, // Sender
                senderBufferFactory,
                GraylogMessageEvent::new,

                graylogOutputService,
                enterpriseIntegrationsLicenseChecker
        );
    }

    /**
     * Graylog's Factory2 contract, narrowed so Guice builds a NullOutput and returns this class's
     * Config and Descriptor.
     */
    public interface Factory extends MessageOutput.Factory2<NullOutput> {
        @Override
        NullOutput create(Output outputDescription, Stream stream, Configuration configuration);

        @Override
        Config getConfig();

        @Override
        Descriptor getDescriptor();
    }

    public static class Config extends JournaledMessageOutput.Config {
        public Config() {
            super(null, null, null);
        }

        /**
         * Returns the base request unchanged; this output contributes no fields of its own.
         */
        @Override
        public ConfigurationRequest getRequestedConfiguration() {
            ConfigurationRequest cr = super.getRequestedConfiguration();
            return cr;
        }
    }

    public static class Descriptor extends MessageOutput.Descriptor {
        public Descriptor() {
            super(NAME, false, "", NAME);
        }
    }

    /**
     * Binds the generic sender-buffer factory to GraylogMessageEvent for Guice assisted injection;
     * all eight parameters come from the caller.
     */
    public interface SenderBufferFactory extends SenderBuffer.Factory<GraylogMessageEvent> {
        /**
         * The "sender" label must match the one on the implementing constructor for Guice to pair
         * the parameter.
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
     * Binds the journal-reader factory to GraylogMessageEvent; its parameters have distinct types,
     * so no labels are needed.
     */
    public interface JournalReaderFactory extends StreamOutputJournalReader.Factory<GraylogMessageEvent> {
        @Override
        StreamOutputJournalReader<GraylogMessageEvent> create(
                StreamOutputJournal journal, Output output, SenderBuffer<GraylogMessageEvent> senderBuffer);
    }
}
