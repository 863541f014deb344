package org.zennoren.enterprise.integrations.okta;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.google.auto.value.AutoValue;
import com.google.common.collect.ImmutableSet;

import java.util.Set;

import org.graylog2.plugin.inputs.InputCheckpoint;
import org.joda.time.DateTime;

/**
 * Where an Okta input has got to in the system log: the published time of the last event it
 * handed on, and the uuids of the events handed on that were published at that same instant.
 * Okta's since is inclusive and several events can share a millisecond, so the next poll asks
 * since that time and skips those uuids.
 */
@JsonTypeName(OktaSyslogCheckpoint.TYPE_NAME)
@JsonDeserialize(builder = OktaSyslogCheckpoint.Builder.class)
@AutoValue
public abstract class OktaSyslogCheckpoint implements InputCheckpoint {
    /** Must equal the name the module registers the subtype under. */
    public static final String TYPE_NAME = "okta_syslog_checkpoint";
    private static final String FIELD_LAST_EVENT_PUBLISHED = "last_event_published";
    private static final String FIELD_LAST_EVENT_UUIDS = "last_event_uuids";

    @JsonProperty(FIELD_LAST_EVENT_PUBLISHED)
    public abstract DateTime lastEventPublished();

    @JsonProperty(FIELD_LAST_EVENT_UUIDS)
    public abstract ImmutableSet<String> lastEventUuids();

    /**
     * A new input starts at the given time, with nothing handed on yet.
     */
    public static OktaSyslogCheckpoint startingAt(DateTime since) {
        return Builder.create().lastEventPublished(since).lastEventUuids(ImmutableSet.of()).build();
    }

    /**
     * Whether the event was handed on before: it is older than the checkpoint, or published at
     * its instant with a uuid it holds.
     */
    public boolean handedOn(DateTime published, String uuid) {
        return published.isBefore(lastEventPublished())
                || (published.isEqual(lastEventPublished()) && lastEventUuids().contains(uuid));
    }

    /**
     * The checkpoint after handing on the given event, which comes at or after this one.
     */
    public OktaSyslogCheckpoint after(DateTime published, String uuid) {
        final Set<String> uuids = published.isEqual(lastEventPublished())
                ? ImmutableSet.<String>builder().addAll(lastEventUuids()).add(uuid).build()
                : ImmutableSet.of(uuid);
        return Builder.create().lastEventPublished(published).lastEventUuids(uuids).build();
    }

    @AutoValue.Builder
    public abstract static class Builder {
        @JsonCreator
        public static Builder create() {
            return new AutoValue_OktaSyslogCheckpoint.Builder();
        }

        @JsonProperty(FIELD_LAST_EVENT_PUBLISHED)
        public abstract Builder lastEventPublished(DateTime lastEventPublished);

        @JsonProperty(FIELD_LAST_EVENT_UUIDS)
        public abstract Builder lastEventUuids(Set<String> lastEventUuids);

        public abstract OktaSyslogCheckpoint build();
    }
}
