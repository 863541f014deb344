/*
 * Immutable value for the RIOT answer, read by Jackson through the AutoValue builder named in
 * @JsonDeserialize. ip and riot must be present, since AutoValue's build() fails on any unset
 * non-nullable property, the primitive riot included. The descriptive fields are nullable and stay
 * null when the answer leaves them out. Answer fields that have no setter here are ignored.
 */
package org.zennoren.enterprise.integrations.dataadapters.greynoise.response;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.google.auto.value.AutoValue;

import javax.annotation.Nullable;

/**
 * The answer of the GreyNoise RIOT call (common business services). An IP not in RIOT carries
 * only ip and riot.
 */
@AutoValue
@JsonDeserialize(builder = AutoValue_RIOTResponse.Builder.class)
public abstract class RIOTResponse {
    @JsonProperty("ip")
    public abstract String ip();

    /**
     * Primitive boolean, but it has no default: an answer without riot fails to build instead of
     * reading as false.
     */
    @JsonProperty("riot")
    public abstract boolean riot();

    @JsonProperty("category")
    @Nullable
    public abstract String category();

    @JsonProperty("name")
    @Nullable
    public abstract String name();

    @JsonProperty("description")
    @Nullable
    public abstract String description();

    @JsonProperty("explanation")
    @Nullable
    public abstract String explanation();

    /**
     * Kept as the raw string; no date is parsed, so any format the API sends is accepted.
     */
    @JsonProperty("last_updated")
    @Nullable
    public abstract String lastUpdated();

    @JsonProperty("logo_url")
    @Nullable
    public abstract String logoUrl();

    @JsonProperty("reference")
    @Nullable
    public abstract String reference();

    @JsonProperty("trust_level")
    @Nullable
    public abstract String trustLevel();

    /**
     * ignoreUnknown sits on the builder because that is what Jackson fills; without it, a field
     * added to the API would fail the read.
     */
    @AutoValue.Builder
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static abstract class Builder {
        @JsonProperty("ip")
        public abstract Builder ip(String ip);

        @JsonProperty("riot")
        public abstract Builder riot(boolean riot);

        @JsonProperty("category")
        public abstract Builder category(@Nullable String category);

        @JsonProperty("name")
        public abstract Builder name(@Nullable String name);

        @JsonProperty("description")
        public abstract Builder description(@Nullable String description);

        @JsonProperty("explanation")
        public abstract Builder explanation(@Nullable String explanation);

        @JsonProperty("last_updated")
        public abstract Builder lastUpdated(@Nullable String lastUpdated);

        @JsonProperty("logo_url")
        public abstract Builder logoUrl(@Nullable String logoUrl);

        @JsonProperty("reference")
        public abstract Builder reference(@Nullable String reference);

        @JsonProperty("trust_level")
        public abstract Builder trustLevel(@Nullable String trustLevel);

        public abstract RIOTResponse build();
    }
}
