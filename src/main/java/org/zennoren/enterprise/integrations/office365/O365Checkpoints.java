package org.zennoren.enterprise.integrations.office365;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.google.auto.value.AutoValue;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.graylog2.plugin.inputs.InputCheckpoint;
import org.joda.time.DateTime;
import org.zennoren.enterprise.integrations.office365.external.model.O365ContentType;

/**
 * Where an Office 365 input has got to, one checkpoint per content type: the start of the time
 * window it reads next, and the ids of the content in that window it has handed on. Office 365
 * lists content created from a window's start (inclusive) to its end (exclusive), so once a window
 * is done the next starts at its end with no ids.
 */
@JsonTypeName(O365Checkpoints.TYPE_NAME)
@JsonDeserialize(builder = O365Checkpoints.Builder.class)
@AutoValue
public abstract class O365Checkpoints implements InputCheckpoint {
    /** Must equal the name the module registers the subtype under. */
    public static final String TYPE_NAME = "o365_syslog_checkpoint";
    private static final String FIELD_CONTENT_TYPES = "content_types";
    /** How far back a content type without a checkpoint starts. */
    static final int START_HOURS_AGO = 24;

    @JsonProperty(FIELD_CONTENT_TYPES)
    public abstract ImmutableMap<O365ContentType, ContentTypeCheckpoint> contentTypes();

    public static O365Checkpoints none() {
        return Builder.create().contentTypes(ImmutableMap.of()).build();
    }

    /**
     * The start of the content type's next window. Office 365 lists content of the last 7 days
     * only, so an older start moves up to 7 days ago (less a minute, for the time until the call).
     */
    public DateTime windowStart(O365ContentType contentType, DateTime now) {
        final ContentTypeCheckpoint checkpoint = contentTypes().get(contentType);
        final DateTime start = checkpoint == null ? now.minusHours(START_HOURS_AGO) : checkpoint.windowStart();
        final DateTime oldest = now.minusDays(7).plusMinutes(1);
        return start.isBefore(oldest) ? oldest : start;
    }

    public boolean handedOn(O365ContentType contentType, String contentId) {
        final ContentTypeCheckpoint checkpoint = contentTypes().get(contentType);
        return checkpoint != null && checkpoint.contentIds().contains(contentId);
    }

    /**
     * The checkpoint after handing on the given content of the window starting at windowStart.
     */
    public O365Checkpoints after(O365ContentType contentType, DateTime windowStart, String contentId) {
        final ContentTypeCheckpoint checkpoint = contentTypes().get(contentType);
        final Set<String> ids = checkpoint == null ? ImmutableSet.of(contentId)
                : ImmutableSet.<String>builder().addAll(checkpoint.contentIds()).add(contentId).build();
        return with(contentType, ContentTypeCheckpoint.create(windowStart, ids));
    }

    /**
     * The checkpoint after reading the content type's window up to windowEnd.
     */
    public O365Checkpoints windowDone(O365ContentType contentType, DateTime windowEnd) {
        return with(contentType, ContentTypeCheckpoint.create(windowEnd, ImmutableSet.of()));
    }

    private O365Checkpoints with(O365ContentType contentType, ContentTypeCheckpoint checkpoint) {
        final Map<O365ContentType, ContentTypeCheckpoint> checkpoints = new HashMap<>(contentTypes());
        checkpoints.put(contentType, checkpoint);
        return Builder.create().contentTypes(checkpoints).build();
    }

    @AutoValue
    public abstract static class ContentTypeCheckpoint {
        private static final String FIELD_WINDOW_START = "window_start";
        private static final String FIELD_CONTENT_IDS = "content_ids";

        @JsonProperty(FIELD_WINDOW_START)
        public abstract DateTime windowStart();

        @JsonProperty(FIELD_CONTENT_IDS)
        public abstract ImmutableSet<String> contentIds();

        @JsonCreator
        public static ContentTypeCheckpoint create(@JsonProperty(FIELD_WINDOW_START) DateTime windowStart,
                                                   @JsonProperty(FIELD_CONTENT_IDS) Set<String> contentIds) {
            return new AutoValue_O365Checkpoints_ContentTypeCheckpoint(windowStart, ImmutableSet.copyOf(contentIds));
        }
    }

    @AutoValue.Builder
    public abstract static class Builder {
        @JsonCreator
        public static Builder create() {
            return new AutoValue_O365Checkpoints.Builder();
        }

        @JsonProperty(FIELD_CONTENT_TYPES)
        public abstract Builder contentTypes(Map<O365ContentType, ContentTypeCheckpoint> contentTypes);

        public abstract O365Checkpoints build();
    }
}
