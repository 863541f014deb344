/*
 * Jackson reads the IP context answer into this immutable value through the AutoValue builder
 * named in @JsonDeserialize. Only ip and seen are required; every other property is nullable and
 * stays null when the answer leaves it out. metadata and raw_data are read into the nested
 * Metadata and RawData types in the same way. Fields of the answer that have no setter here are
 * skipped.
 */
package org.zennoren.enterprise.integrations.dataadapters.greynoise.response;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.google.auto.value.AutoValue;

import java.util.List;

import javax.annotation.Nullable;

/**
 * The answer of the GreyNoise IP context call. An IP the API has not seen carries only ip and
 * seen.
 */
@AutoValue
@JsonDeserialize(builder = AutoValue_IPContextResponse.Builder.class)
public abstract class IPContextResponse {
    @JsonProperty("ip")
    public abstract String ip();

    /**
     * A primitive, yet still required: AutoValue's build() throws if the answer has no seen field,
     * rather than defaulting it to false.
     */
    @JsonProperty("seen")
    public abstract boolean seen();

    @JsonProperty("classification")
    @Nullable
    public abstract String classification();

    @JsonProperty("first_seen")
    @Nullable
    public abstract String firstSeen();

    @JsonProperty("last_seen")
    @Nullable
    public abstract String lastSeen();

    @JsonProperty("actor")
    @Nullable
    public abstract String actor();

    /**
     * Boxed so that an absent flag reads as null, not false; the same holds for vpn and bot.
     */
    @JsonProperty("spoofable")
    @Nullable
    public abstract Boolean spoofable();

    @JsonProperty("vpn")
    @Nullable
    public abstract Boolean vpn();

    @JsonProperty("bot")
    @Nullable
    public abstract Boolean bot();

    @JsonProperty("vpn_service")
    @Nullable
    public abstract String vpnService();

    /**
     * List fields stay null, not empty, when the answer has no such field.
     */
    @JsonProperty("tags")
    @Nullable
    public abstract List<String> tags();

    @JsonProperty("cve")
    @Nullable
    public abstract List<String> cve();

    @JsonProperty("metadata")
    @Nullable
    public abstract Metadata metadata();

    @JsonProperty("raw_data")
    @Nullable
    public abstract RawData rawData();

    /**
     * ignoreUnknown is set on the builder because Jackson deserializes through it; without it, any
     * field the API adds would fail reading the whole answer.
     */
    @AutoValue.Builder
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static abstract class Builder {
        @JsonProperty("ip")
        public abstract Builder ip(String ip);

        @JsonProperty("seen")
        public abstract Builder seen(boolean seen);

        @JsonProperty("classification")
        public abstract Builder classification(@Nullable String classification);

        @JsonProperty("first_seen")
        public abstract Builder firstSeen(@Nullable String firstSeen);

        @JsonProperty("last_seen")
        public abstract Builder lastSeen(@Nullable String lastSeen);

        @JsonProperty("actor")
        public abstract Builder actor(@Nullable String actor);

        @JsonProperty("spoofable")
        public abstract Builder spoofable(@Nullable Boolean spoofable);

        @JsonProperty("vpn")
        public abstract Builder vpn(@Nullable Boolean vpn);

        @JsonProperty("bot")
        public abstract Builder bot(@Nullable Boolean bot);

        @JsonProperty("vpn_service")
        public abstract Builder vpnService(@Nullable String vpnService);

        @JsonProperty("tags")
        public abstract Builder tags(@Nullable List<String> tags);

        @JsonProperty("cve")
        public abstract Builder cve(@Nullable List<String> cve);

        @JsonProperty("metadata")
        public abstract Builder metadata(@Nullable Metadata metadata);

        @JsonProperty("raw_data")
        public abstract Builder rawData(@Nullable RawData rawData);

        public abstract IPContextResponse build();
    }
}
