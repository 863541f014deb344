/*
 * Immutable row that LookupStorage.upsert turns into a MongoDB document, with the FIELD_ constants
 * used both as JSON names here and as the document's field names there.
 */
package org.zennoren.enterprise.integrations.dataadapters.dto;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.auto.value.AutoValue;

import org.joda.time.DateTime;

/**
 * One stored row of a data adapter: its lookup key, its data and the time it was last written.
 */
@JsonAutoDetect
@AutoValue
public abstract class LookupStorageDto {
    public static final String FIELD_KEY = "key";
    public static final String FIELD_DATA = "data";
    public static final String FIELD_UPDATED_AT = "updated_at";

    @JsonProperty(FIELD_KEY)
    public abstract String key();

    /**
     * Any object; LookupStorage converts it to a map of fields with the ObjectMapper, so it must
     * be convertible to one.
     */
    @JsonProperty(FIELD_DATA)
    public abstract Object data();

    @JsonProperty(FIELD_UPDATED_AT)
    public abstract DateTime updatedAt();

    public static Builder builder() {
        return new AutoValue_LookupStorageDto.Builder();
    }

    @AutoValue.Builder
    public abstract static class Builder {
        public abstract Builder key(String key);

        public abstract Builder data(Object data);

        /**
         * LookupStorage.deleteNotUpdatedSince removes rows whose time is earlier than the time it
         * is given.
         */
        public abstract Builder updatedAt(DateTime updatedAt);

        public abstract LookupStorageDto build();
    }
}
