/*
 * Holds the four settings of a setup check as an immutable value that Jackson builds through the
 * AutoValue builder: it calls create, then the setter for each JSON key it matches, then build.
 * The keys are the transport's setting keys, so a request and a saved input name them alike.
 */
package org.zennoren.enterprise.integrations.gcp.api;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.google.auto.value.AutoValue;

import org.zennoren.enterprise.integrations.gcp.GCPTransport;

/**
 * The settings a GCP input's setup sends to read the log table with, named as the input's own.
 */
@JsonDeserialize(builder = GCPRequest.Builder.class)
@AutoValue
public abstract class GCPRequest {
    @JsonProperty(GCPTransport.CK_PROJECT_ID)
    public abstract String projectId();

    @JsonProperty(GCPTransport.CK_CREDENTIALS_FILE)
    public abstract String credentialsFile();

    @JsonProperty(GCPTransport.CK_DATASET)
    public abstract String dataset();

    /**
     * A name ending in * makes BigQueryService read every table with that prefix.
     */
    @JsonProperty(GCPTransport.CK_TABLE)
    public abstract String table();

    @AutoValue.Builder
    public abstract static class Builder {
        @JsonCreator
        public static Builder create() {
            return new AutoValue_GCPRequest.Builder();
        }

        @JsonProperty(GCPTransport.CK_PROJECT_ID)
        public abstract Builder projectId(String projectId);

        @JsonProperty(GCPTransport.CK_CREDENTIALS_FILE)
        public abstract Builder credentialsFile(String credentialsFile);

        @JsonProperty(GCPTransport.CK_DATASET)
        public abstract Builder dataset(String dataset);

        @JsonProperty(GCPTransport.CK_TABLE)
        public abstract Builder table(String table);

        /**
         * As with any AutoValue builder, fails when a property was never set, so a request lacking
         * any key is rejected.
         */
        public abstract GCPRequest build();
    }
}
