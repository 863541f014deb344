/*
 * Immutable value for the metadata object of the IP context answer, read by Jackson through its
 * AutoValue builder. Every property is nullable, so an empty object, or one with only some fields,
 * still builds, and the missing fields read as null.
 */
package org.zennoren.enterprise.integrations.dataadapters.greynoise.response;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.google.auto.value.AutoValue;

import javax.annotation.Nullable;

/**
 * Where an IP seen by GreyNoise is and who runs it, from the IP context answer.
 */
@AutoValue
@JsonDeserialize(builder = AutoValue_Metadata.Builder.class)
public abstract class Metadata {
    /**
     * country and countryCode are read independently; nothing checks that they agree.
     */
    @JsonProperty("country")
    @Nullable
    public abstract String country();

    @JsonProperty("country_code")
    @Nullable
    public abstract String countryCode();

    @JsonProperty("city")
    @Nullable
    public abstract String city();

    @JsonProperty("organization")
    @Nullable
    public abstract String organization();

    @JsonProperty("rdns")
    @Nullable
    public abstract String rdns();

    /**
     * Kept as the string the API sends; no number is parsed from it.
     */
    @JsonProperty("asn")
    @Nullable
    public abstract String asn();

    /**
     * Boxed Boolean: null means the answer had no tor field, which is not the same as false.
     */
    @JsonProperty("tor")
    @Nullable
    public abstract Boolean tor();

    @JsonProperty("category")
    @Nullable
    public abstract String category();

    @JsonProperty("os")
    @Nullable
    public abstract String os();

    @JsonProperty("region")
    @Nullable
    public abstract String region();

    /**
     * Unknown fields are ignored on the builder, the type Jackson actually fills, so new API
     * fields do not break reading the answer.
     */
    @AutoValue.Builder
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static abstract class Builder {
        @JsonProperty("country")
        public abstract Builder country(@Nullable String country);

        @JsonProperty("country_code")
        public abstract Builder countryCode(@Nullable String countryCode);

        @JsonProperty("city")
        public abstract Builder city(@Nullable String city);

        @JsonProperty("organization")
        public abstract Builder organization(@Nullable String organization);

        @JsonProperty("rdns")
        public abstract Builder rdns(@Nullable String rdns);

        @JsonProperty("asn")
        public abstract Builder asn(@Nullable String asn);

        @JsonProperty("tor")
        public abstract Builder tor(@Nullable Boolean tor);

        @JsonProperty("category")
        public abstract Builder category(@Nullable String category);

        @JsonProperty("os")
        public abstract Builder os(@Nullable String os);

        @JsonProperty("region")
        public abstract Builder region(@Nullable String region);

        public abstract Metadata build();
    }
}
