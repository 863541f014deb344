/*
 * Immutable value for one ThreatFox IOC, made either through its builder or by Jackson. Jackson
 * creates the generated builder and calls the setter whose JSON name matches each property.
 * AutoValue generates the implementation, including equals and hashCode over all properties. The
 * getters carry the same JSON names as the setters, so a record written out uses the same field
 * names it is read from.
 */
package org.zennoren.enterprise.integrations.dataadapters.abusech.threatfox;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.google.auto.value.AutoValue;

import java.util.List;

import javax.annotation.Nullable;

import org.joda.time.DateTime;

/**
 * One IOC row of the ThreatFox CSV export, named as the export's columns.
 */
@JsonAutoDetect
@AutoValue
@JsonDeserialize(builder = AutoValue_ThreatFoxRecord.Builder.class)
public abstract class ThreatFoxRecord {
    /**
     * Jackson can read this as a Joda DateTime only when Joda support is registered on the mapper
     * that is used.
     */
    @JsonProperty("first_seen_utc")
    public abstract DateTime firstSeenUtc();

    @JsonProperty("ioc_id")
    public abstract String iocId();

    @JsonProperty("ioc_value")
    public abstract String iocValue();

    @JsonProperty("ioc_type")
    public abstract String iocType();

    @JsonProperty("threat_type")
    public abstract String threatType();

    @JsonProperty("fk_malware")
    public abstract String fkMalware();

    /**
     * Holds every alias as a separate element. The property is required, so an IOC with no alias
     * still needs a list, which may be empty.
     */
    @JsonProperty("malware_alias")
    public abstract List<String> malwareAlias();

    @JsonProperty("malware_printable")
    public abstract String malwarePrintable();

    /**
     * Null when the export's column is empty.
     */
    @Nullable
    @JsonProperty("last_seen_utc")
    public abstract DateTime lastSeenUtc();

    /**
     * A primitive int, so it can never be null, but the builder still fails when it is left unset.
     */
    @JsonProperty("confidence_level")
    public abstract int confidenceLevel();

    @JsonProperty("reference")
    public abstract String reference();

    @JsonProperty("tags")
    public abstract List<String> tags();

    @JsonProperty("anonymous")
    public abstract boolean anonymous();

    @JsonProperty("reporter")
    public abstract String reporter();

    /**
     * Starts an empty builder. Every setter except lastSeenUtc must be called before build
     * succeeds.
     */
    public static Builder builder() {
        return new AutoValue_ThreatFoxRecord.Builder();
    }

    @AutoValue.Builder
    public abstract static class Builder {
        @JsonProperty("first_seen_utc")
        public abstract Builder firstSeenUtc(DateTime firstSeenUtc);

        @JsonProperty("ioc_id")
        public abstract Builder iocId(String iocId);

        @JsonProperty("ioc_value")
        public abstract Builder iocValue(String iocValue);

        @JsonProperty("ioc_type")
        public abstract Builder iocType(String iocType);

        @JsonProperty("threat_type")
        public abstract Builder threatType(String threatType);

        @JsonProperty("fk_malware")
        public abstract Builder fkMalware(String fkMalware);

        @JsonProperty("malware_alias")
        public abstract Builder malwareAlias(List<String> malwareAlias);

        @JsonProperty("malware_printable")
        public abstract Builder malwarePrintable(String malwarePrintable);

        /**
         * Accepting null here matches the nullable getter. When the JSON leaves this property out,
         * the setter is never called and the value stays null.
         */
        @JsonProperty("last_seen_utc")
        public abstract Builder lastSeenUtc(@Nullable DateTime lastSeenUtc);

        @JsonProperty("confidence_level")
        public abstract Builder confidenceLevel(int confidenceLevel);

        @JsonProperty("reference")
        public abstract Builder reference(String reference);

        @JsonProperty("tags")
        public abstract Builder tags(List<String> tags);

        @JsonProperty("anonymous")
        public abstract Builder anonymous(boolean anonymous);

        @JsonProperty("reporter")
        public abstract Builder reporter(String reporter);

        /**
         * Throws IllegalStateException that names any required property left unset. A setter for a
         * non-nullable reference property already throws NullPointerException when it is given
         * null.
         */
        public abstract ThreatFoxRecord build();
    }
}
