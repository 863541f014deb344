package org.zennoren.enterprise.integrations.googleworkspace;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.inject.assistedinject.Assisted;

import java.util.Locale;

import javax.inject.Inject;

import org.graylog2.plugin.configuration.Configuration;
import org.graylog2.plugin.inputs.codecs.Codec;
import org.zennoren.enterprise.integrations.gcp.GCPCodec;

/**
 * Turns one row of the activity table of Google Workspace's BigQuery export, as the transport
 * hands it on in JSON, into a message: "EVENT by ACTOR", the event's name (event_name) and the
 * address of the user who acted (email), or just the event's name where the row names no actor;
 * its time is time_usec. The row's other values are fields, flattened as GCPCodec does (for example
 * event_type, record_type, login_login_type).
 */
public class WorkspaceCodec extends GCPCodec {
    public static final String NAME = "WorkspaceCodec";

    @Inject
    public WorkspaceCodec(@Assisted Configuration configuration, ObjectMapper objectMapper) {
        super(objectMapper, NAME, "google-workspace", WorkspaceTransport.TIME_COLUMN);
    }

    @Override
    protected String text(JsonNode row) {
        final String event = row.path("event_name").asText();
        return row.hasNonNull("email") ? String.format(Locale.US, "%s by %s", event, row.get("email").asText()) : event;
    }

    public interface Factory extends Codec.Factory<WorkspaceCodec> {
        @Override
        WorkspaceCodec create(Configuration configuration);

        @Override
        Config getConfig();
    }
}
