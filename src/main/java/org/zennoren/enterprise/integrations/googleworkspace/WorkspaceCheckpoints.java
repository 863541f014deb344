package org.zennoren.enterprise.integrations.googleworkspace;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.google.auto.value.AutoValue;

import java.time.Instant;

import org.zennoren.enterprise.integrations.gcp.GCPTransport;

/**
 * Where a Google Workspace input has got to in its activity table: the time of the last event it
 * handed on, as an ISO-8601 instant to the microsecond.
 */
@JsonTypeName(WorkspaceCheckpoints.TYPE_NAME)
@JsonDeserialize(builder = WorkspaceCheckpoints.Builder.class)
@AutoValue
public abstract class WorkspaceCheckpoints implements GCPTransport.Checkpoint {
    /** Must equal the name the module registers the subtype under. */
    public static final String TYPE_NAME = "Workspace_log_checkpoint";
    private static final String FIELD_LAST_TIMESTAMP = "last_timestamp";

    @JsonProperty(FIELD_LAST_TIMESTAMP)
    public abstract String lastTimestamp();

    @Override
    public Instant lastInstant() {
        return Instant.parse(lastTimestamp());
    }

    public static WorkspaceCheckpoints at(Instant timestamp) {
        return Builder.create().lastTimestamp(timestamp.toString()).build();
    }

    @AutoValue.Builder
    public abstract static class Builder {
        @JsonCreator
        public static Builder create() {
            return new AutoValue_WorkspaceCheckpoints.Builder();
        }

        @JsonProperty(FIELD_LAST_TIMESTAMP)
        public abstract Builder lastTimestamp(String lastTimestamp);

        public abstract WorkspaceCheckpoints build();
    }
}
