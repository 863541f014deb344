package org.zennoren.enterprise.integrations.gmail;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.google.auto.value.AutoValue;

import java.time.Instant;

import org.zennoren.enterprise.integrations.gcp.GCPTransport;

/**
 * Where a Gmail input has got to in its log tables: the time of the last event it handed on, as an
 * ISO-8601 instant to the microsecond.
 */
@JsonTypeName(GmailCheckpoint.TYPE_NAME)
@JsonDeserialize(builder = GmailCheckpoint.Builder.class)
@AutoValue
public abstract class GmailCheckpoint implements GCPTransport.Checkpoint {
    /** Must equal the name the module registers the subtype under. */
    public static final String TYPE_NAME = "Gmail_log_checkpoint";
    private static final String FIELD_LAST_TIMESTAMP = "last_timestamp";

    @JsonProperty(FIELD_LAST_TIMESTAMP)
    public abstract String lastTimestamp();

    @Override
    public Instant lastInstant() {
        return Instant.parse(lastTimestamp());
    }

    public static GmailCheckpoint at(Instant timestamp) {
        return Builder.create().lastTimestamp(timestamp.toString()).build();
    }

    @AutoValue.Builder
    public abstract static class Builder {
        @JsonCreator
        public static Builder create() {
            return new AutoValue_GmailCheckpoint.Builder();
        }

        @JsonProperty(FIELD_LAST_TIMESTAMP)
        public abstract Builder lastTimestamp(String lastTimestamp);

        public abstract GmailCheckpoint build();
    }
}
