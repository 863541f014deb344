package org.zennoren.enterprise.integrations.gcp;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.google.auto.value.AutoValue;

import java.time.Instant;

/**
 * Where a GCP input has got to in its log table: the time of the last log entry it handed on, as
 * an ISO-8601 instant to the microsecond (BigQuery's precision). The next poll reads the entries
 * after it.
 */
@JsonTypeName(GCPCheckPoints.TYPE_NAME)
@JsonDeserialize(builder = GCPCheckPoints.Builder.class)
@AutoValue
public abstract class GCPCheckPoints implements GCPTransport.Checkpoint {
    /** Must equal the name the module registers the subtype under. */
    public static final String TYPE_NAME = "GCP_log_checkpoint";
    private static final String FIELD_LAST_TIMESTAMP = "last_timestamp";

    @JsonProperty(FIELD_LAST_TIMESTAMP)
    public abstract String lastTimestamp();

    @Override
    public Instant lastInstant() {
        return Instant.parse(lastTimestamp());
    }

    public static GCPCheckPoints at(Instant timestamp) {
        return Builder.create().lastTimestamp(timestamp.toString()).build();
    }

    @AutoValue.Builder
    public abstract static class Builder {
        @JsonCreator
        public static Builder create() {
            return new AutoValue_GCPCheckPoints.Builder();
        }

        @JsonProperty(FIELD_LAST_TIMESTAMP)
        public abstract Builder lastTimestamp(String lastTimestamp);

        public abstract GCPCheckPoints build();
    }
}
