/*
 * Immutable value for the raw_data object of the IP context answer, with four nested value types
 * for its parts, each read by Jackson through its own AutoValue builder. The four top-level parts
 * are all nullable, as are Web's lists. Scan, JA3 and HASSH require every field: an element with
 * no port, protocol or fingerprint makes AutoValue's build() throw, and that fails reading of the
 * whole answer. Each builder ignores fields it has no setter for.
 */
package org.zennoren.enterprise.integrations.dataadapters.greynoise.response;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.google.auto.value.AutoValue;

import java.util.List;

import javax.annotation.Nullable;

/**
 * What GreyNoise saw an IP do: port scans, web requests, and TLS (JA3) and SSH (HASSH)
 * fingerprints.
 */
@AutoValue
@JsonDeserialize(builder = AutoValue_RawData.Builder.class)
public abstract class RawData {
    /**
     * Null when the answer has no scan field; an empty JSON array gives an empty list instead.
     */
    @JsonProperty("scan")
    @Nullable
    public abstract List<Scan> scan();

    @JsonProperty("web")
    @Nullable
    public abstract Web web();

    @JsonProperty("ja3")
    @Nullable
    public abstract List<JA3> ja3();

    @JsonProperty("hassh")
    @Nullable
    public abstract List<HASSH> hassh();

    @AutoValue.Builder
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static abstract class Builder {
        @JsonProperty("scan")
        public abstract Builder scan(@Nullable List<Scan> scan);

        @JsonProperty("web")
        public abstract Builder web(@Nullable Web web);

        @JsonProperty("ja3")
        public abstract Builder ja3(@Nullable List<JA3> ja3);

        @JsonProperty("hassh")
        public abstract Builder hassh(@Nullable List<HASSH> hassh);

        public abstract RawData build();
    }

    /**
     * A port scanned, with its protocol.
     */
    @AutoValue
    @JsonDeserialize(builder = AutoValue_RawData_Scan.Builder.class)
    public static abstract class Scan {
        /**
         * Primitive int, so a port must be present; AutoValue's build() fails when it is unset.
         */
        @JsonProperty("port")
        public abstract int port();

        @JsonProperty("protocol")
        public abstract String protocol();

        /**
         * The nested builders ignore unknown fields too; without that, an extra field in one scan
         * entry would fail the whole answer.
         */
        @AutoValue.Builder
        @JsonIgnoreProperties(ignoreUnknown = true)
        public static abstract class Builder {
            @JsonProperty("port")
            public abstract Builder port(int port);

            @JsonProperty("protocol")
            public abstract Builder protocol(String protocol);

            public abstract Scan build();
        }
    }

    /**
     * Web paths requested and user agents sent.
     */
    @AutoValue
    @JsonDeserialize(builder = AutoValue_RawData_Web.Builder.class)
    public static abstract class Web {
        /**
         * Both lists may be null independently; a Web with neither list still builds.
         */
        @JsonProperty("paths")
        @Nullable
        public abstract List<String> paths();

        /**
         * The JSON key is useragents, written as one word, though the accessor is userAgents.
         */
        @JsonProperty("useragents")
        @Nullable
        public abstract List<String> userAgents();

        @AutoValue.Builder
        @JsonIgnoreProperties(ignoreUnknown = true)
        public static abstract class Builder {
            @JsonProperty("paths")
            public abstract Builder paths(@Nullable List<String> paths);

            @JsonProperty("useragents")
            public abstract Builder userAgents(@Nullable List<String> userAgents);

            public abstract Web build();
        }
    }

    /**
     * A JA3 fingerprint and the port it was seen on.
     */
    @AutoValue
    @JsonDeserialize(builder = AutoValue_RawData_JA3.Builder.class)
    public static abstract class JA3 {
        /**
         * Required, like port: an entry without a fingerprint fails to build.
         */
        @JsonProperty("fingerprint")
        public abstract String fingerprint();

        @JsonProperty("port")
        public abstract int port();

        @AutoValue.Builder
        @JsonIgnoreProperties(ignoreUnknown = true)
        public static abstract class Builder {
            @JsonProperty("fingerprint")
            public abstract Builder fingerprint(String fingerprint);

            @JsonProperty("port")
            public abstract Builder port(int port);

            public abstract JA3 build();
        }
    }

    /**
     * A HASSH fingerprint and the port it was seen on.
     */
    @AutoValue
    @JsonDeserialize(builder = AutoValue_RawData_HASSH.Builder.class)
    public static abstract class HASSH {
        /**
         * Same fields and rules as JA3, declared as its own type so the hassh list has its own
         * element type.
         */
        @JsonProperty("fingerprint")
        public abstract String fingerprint();

        @JsonProperty("port")
        public abstract int port();

        @AutoValue.Builder
        @JsonIgnoreProperties(ignoreUnknown = true)
        public static abstract class Builder {
            @JsonProperty("fingerprint")
            public abstract Builder fingerprint(String fingerprint);

            @JsonProperty("port")
            public abstract Builder port(int port);

            public abstract HASSH build();
        }
    }
}
