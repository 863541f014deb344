package org.zennoren.enterprise.integrations.googleworkspace;

import com.google.inject.assistedinject.Assisted;

import javax.inject.Inject;

import org.graylog2.plugin.configuration.Configuration;
import org.graylog2.plugin.inputs.MessageInput;

/**
 * Reads the activity logs (admin, login, Drive and the other applications' events) a Google
 * Workspace exports to BigQuery: the "Google Workspace Log Events" transport polls the activity
 * table and the "WorkspaceCodec" decodes each row, both built with the input's settings.
 */
public class WorkspaceInput extends MessageInput {
    public static final String NAME = "Google Workspace Log Events";

    @Inject
    public WorkspaceInput(@Assisted Configuration configuration,
                      WorkspaceTransport.Factory transportFactory,
                      WorkspaceCodec.Factory codecFactory,
                      Descriptor descriptor) {
        super(configuration, transportFactory.create(configuration), codecFactory.create(configuration), descriptor);
    }

    public interface Factory extends MessageInput.Factory<WorkspaceInput> {
        @Override
        WorkspaceInput create(Configuration configuration);

        @Override
        Config getConfig();

        @Override
        Descriptor getDescriptor();
    }

    public static class Config extends MessageInput.Config {
        @Inject
        public Config(WorkspaceTransport.Config transportConfig, WorkspaceCodec.Config codecConfig) {
            super(transportConfig, codecConfig);
        }
    }

    public static class Descriptor extends MessageInput.Descriptor {
        @Inject
        public Descriptor() {
            super(NAME);
        }
    }
}
