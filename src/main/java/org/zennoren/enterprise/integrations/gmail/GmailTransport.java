package org.zennoren.enterprise.integrations.gmail;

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
 * Polls the BigQuery tables Gmail exports its logs to (one a day, daily_YYYYMMDD, read together
 * as daily_*), on the "Gmail Executor", as the GCP transport polls its table; the checkpoint is a
 * GmailCheckpoint.
 */
public class GmailTransport extends GCPTransport {
    public static final String NAME = "Gmail Log Events";
    /** The event's time in Gmail's log tables: microseconds since the epoch. */
    public static final String TIME_COLUMN = "event_info.timestamp_usec";

    @Inject
    public GmailTransport(@Assisted Configuration configuration,
                          @Named("Gmail Executor") ScheduledExecutorService executor,
                          BigQueryService.BigQueryServiceFactory bigQueryServiceFactory,
                          InputCheckpointService checkpointService,
                          ObjectMapper objectMapper) {
        super(configuration, executor, bigQueryServiceFactory, checkpointService, objectMapper, TIME_COLUMN, true,
                GmailCheckpoint.class, GmailCheckpoint::at);
    }

    public interface Factory extends Transport.Factory<GmailTransport> {
        @Override
        GmailTransport create(Configuration configuration);

        @Override
        Config getConfig();
    }

    public static class Config extends GCPTransport.Config {
        public Config() {
            super("daily_*");
        }
    }
}
