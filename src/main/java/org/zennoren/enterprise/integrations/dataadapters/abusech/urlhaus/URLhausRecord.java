/*
 * Immutable value of one URLhaus row, built by Jackson through the AutoValue-generated builder
 * named in @JsonDeserialize rather than through a constructor. Each builder setter carries the
 * same JSON name as its accessor, so a column maps to both, and renaming a column means changing
 * both annotations. Only lastOnline may be null: AutoValue's build() throws on any other property
 * left unset, so a row without, for example, its reporter column cannot be read.
 */
package org.zennoren.enterprise.integrations.dataadapters.abusech.urlhaus;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.google.auto.value.AutoValue;

import java.util.List;

import javax.annotation.Nullable;

import org.joda.time.DateTime;

/**
 * One URL row of the URLhaus CSV export, named as the export's columns.
 */
@JsonAutoDetect
@AutoValue
@JsonDeserialize(builder = AutoValue_URLhausRecord.Builder.class)
public abstract class URLhausRecord {
    @JsonProperty("id")
    public abstract String id();

    @JsonProperty("date_added")
    public abstract DateTime dateAdded();

    @JsonProperty("url")
    public abstract String url();

    @JsonProperty("url_status")
    public abstract String urlStatus();

    /**
     * Null when the export's column is empty.
     */
    @Nullable
    @JsonProperty("last_online")
    public abstract DateTime lastOnline();

    @JsonProperty("threat")
    public abstract String threat();

    @JsonProperty("tags")
    public abstract List<String> tags();

    @JsonProperty("urlhaus_link")
    public abstract String urlhausLink();

    @JsonProperty("reporter")
    public abstract String reporter();

    /**
     * For building a record in code; Jackson creates the generated builder on its own.
     */
    public static Builder builder() {
        return new AutoValue_URLhausRecord.Builder();
    }

    @AutoValue.Builder
    public abstract static class Builder {
        @JsonProperty("id")
        public abstract Builder id(String id);

        @JsonProperty("date_added")
        public abstract Builder dateAdded(DateTime dateAdded);

        @JsonProperty("url")
        public abstract Builder url(String url);

        @JsonProperty("url_status")
        public abstract Builder urlStatus(String urlStatus);

        /**
         * The only setter that takes null; AutoValue's generated setters reject null for every
         * other property.
         */
        @JsonProperty("last_online")
        public abstract Builder lastOnline(@Nullable DateTime lastOnline);

        @JsonProperty("threat")
        public abstract Builder threat(String threat);

        @JsonProperty("tags")
        public abstract Builder tags(List<String> tags);

        @JsonProperty("urlhaus_link")
        public abstract Builder urlhausLink(String urlhausLink);

        @JsonProperty("reporter")
        public abstract Builder reporter(String reporter);

        public abstract URLhausRecord build();
    }
}
