package org.zennoren.enterprise.integrations.outputs.journaled.common.transformers;

import com.google.common.base.Strings;
import com.google.inject.assistedinject.Assisted;
import com.lmax.disruptor.WorkHandler;

import javax.inject.Inject;

import org.zennoren.enterprise.integrations.outputs.journaled.common.buffers.output.GraylogMessageEvent;
import org.graylog2.database.NotFoundException;
import org.graylog2.pipelines.PipelineEngine;
import org.graylog2.plugin.configuration.Configuration;
import org.graylog2.plugin.configuration.ConfigurationRequest;
import org.graylog2.plugin.configuration.fields.ConfigurationField;
import org.graylog2.plugin.configuration.fields.TextField;
import org.graylog2.plugin.outputs.MessageOutput;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * First sender-ring stage: runs the pipeline named in the output's settings on each message before
 * it is transformed. With no pipeline set the message stays as it is; a message the pipeline drops
 * is marked filtered out, so it is not sent.
 */
public class PipelineHandler implements WorkHandler<GraylogMessageEvent> {
    private static final Logger LOG = LoggerFactory.getLogger(PipelineHandler.class);
    static final String CK_PIPELINE = "output_pipeline";

    private final String pipelineId;
    private final PipelineEngine pipelineEngine;

    @Inject
    public PipelineHandler(@Assisted Configuration configuration, PipelineEngine pipelineEngine) {
        this.pipelineId = configuration.getString(CK_PIPELINE);
        this.pipelineEngine = pipelineEngine;
    }

    @Override
    public void onEvent(GraylogMessageEvent event) {
        if (Strings.isNullOrEmpty(pipelineId)) {
            return;
        }
        try {
            if (!pipelineEngine.process(pipelineId, event.getMessage())) {
                event.setFilterOut(true);
            }
        } catch (NotFoundException e) {
            // A pipeline deleted after the output was set up leaves the message as it is.
            LOG.warn("Pipeline [{}] not found, message sent as it is", pipelineId);
        }
    }

    public static class Config extends MessageOutput.Config {
        @Override
        public ConfigurationRequest getRequestedConfiguration() {
            final ConfigurationRequest cr = super.getRequestedConfiguration();
            cr.addField(new TextField(
                    CK_PIPELINE,
                    "Pipeline",
                    "",
                    "ID of a pipeline that runs on each message before it is transformed; messages it drops are not sent",
                    ConfigurationField.Optional.OPTIONAL));
            return cr;
        }
    }
}
