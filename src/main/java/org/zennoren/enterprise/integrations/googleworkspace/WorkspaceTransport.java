package org.zennoren.enterprise.integrations.googleworkspace;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.inject.assistedinject.Assisted;

import java.util.concurrent.ScheduledExecutorService;

import javax.inject.Inject;
import javax.inject.Named;

import org.graylog2.inputs.InputCheckpointService;
import org.graylog2.plugin.configuration.Configuration;
import org.graylog2.plugin.inputs.transports.Transport;
import org.zennoren.enterprise.integrations.gcp.GCPTransport;
import org.zennoren.enterprise.integrations.gcp.service.BigQueryService;

/**
 * Polls the activity table of Google Workspace's export of its logs to BigQuery, on the "Workspace
 * Executor", as the GCP transport polls its table; the checkpoint is a WorkspaceCheckpoints.
 */
public class WorkspaceTransport extends GCPTransport {
    public static final String NAME = "Google Workspace Log Events";
    /** The event's time in Google Workspace's activity table: microseconds since the epoch. */
    public static final String TIME_COLUMN = "time_usec";

    @Inject
    public WorkspaceTransport(@Assisted Configuration configuration,
                          @Named("Workspace Executor") ScheduledExecutorService executor,
                          BigQueryService.BigQueryServiceFactory bigQueryServiceFactory,
                          InputCheckpointService checkpointService,
                          ObjectMapper objectMapper) {
        super(configuration, executor, bigQueryServiceFactory, checkpointService, objectMapper, TIME_COLUMN, true,
                WorkspaceCheckpoints.class, WorkspaceCheckpoints::at);
    }

    public interface Factory extends Transport.Factory<WorkspaceTransport> {
        @Override
        WorkspaceTransport create(Configuration configuration);

        @Override
        Config getConfig();
    }

    public static class Config extends GCPTransport.Config {
        public Config() {
            super("activity");
        }
    }
}
