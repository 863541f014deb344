/*
 * Immutable value that carries an alert's stream, condition and message-backlog details, with each
 * accessor tied by Jackson's @JsonProperty to a snake_case key. Callers call builder(), set every
 * property and then call build(). The concrete builder in AutoValue_AlarmCallbackData rejects null
 * for object-typed properties and throws if any property was left unset. The string constants
 * define each JSON key once so that the annotations below, and other classes in this package, use
 * the same names.
 */
package org.zennoren.enterprise.integrations.alarmcallbacks.script;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.auto.value.AutoValue;

import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;

/**
 * Abstract, with accessors only; AutoValue_AlarmCallbackData supplies the fields, equals, hashCode
 * and the builder.
 */
@AutoValue
public abstract class AlarmCallbackData {
    /**
     * Package-private key names, so other classes in this package can refer to the same JSON keys
     * the accessors are serialized under.
     */
    static final String STREAM_ID = "stream_id";
    /**
     * The key is "stream_name", not "stream_title", so the streamTitle() value appears in JSON as
     * stream_name.
     */
    static final String STREAM_TITLE = "stream_name";
    static final String STREAM_DESCRIPTION = "stream_description";
    static final String STREAM_URL = "stream_url";
    static final String ALERT_DESCRIPTION = "alert_description";
    static final String ALERT_TRIGGERED_AT = "alert_triggered_at";

    static final String CONDITION_ID = "condition_id";
    static final String CONDITION_DESCRIPTION = "condition_description";
    static final String CONDITION_TITLE = "condition_title";
    static final String CONDITION_TYPE = "condition_type";
    static final String CONDITION_GRACE = "condition_grace";
    static final String CONDITION_PARAMETERS = "condition_parameters";
    static final String CONDITION_REPEAT_NOTIFICATIONS = "condition_repeat_notifications";

    /**
     * This is the only private key, so code outside this class cannot refer to the backlog key
     * through this constant, although it can refer to MESSAGE_BACKLOG_SIZE.
     */
    private static final String MESSAGE_BACKLOG = "message_backlog";
    static final String MESSAGE_BACKLOG_SIZE = "message_backlog_size";


    @JsonProperty(STREAM_ID)
    public abstract String streamId();

    @JsonProperty(STREAM_TITLE)
    public abstract String streamTitle();

    @JsonProperty(STREAM_DESCRIPTION)
    public abstract String streamDescription();

    @JsonProperty(STREAM_URL)
    public abstract String streamUrl();

    @JsonProperty(ALERT_DESCRIPTION)
    public abstract String alertDescription();

    @JsonProperty(ALERT_TRIGGERED_AT)
    public abstract DateTime alertTriggeredAt();

    @JsonProperty(CONDITION_ID)
    public abstract String conditionId();

    @JsonProperty(CONDITION_DESCRIPTION)
    public abstract String conditionDescription();

    @JsonProperty(CONDITION_TITLE)
    public abstract String conditionTitle();

    @JsonProperty(CONDITION_TYPE)
    public abstract String conditionType();

    /**
     * Stored as a primitive int, so the builder accepts any value, including zero and negatives.
     */
    @JsonProperty(CONDITION_GRACE)
    public abstract int conditionGrace();

    @JsonProperty(CONDITION_PARAMETERS)
    public abstract Map<String, Object> conditionParameters();

    @JsonProperty(CONDITION_REPEAT_NOTIFICATIONS)
    public abstract boolean conditionRepeatNotifications();

    @JsonProperty(MESSAGE_BACKLOG)
    public abstract List<Map<String, Object>> messageBacklog();

    /**
     * Set separately from messageBacklog, and nothing here checks that it equals
     * messageBacklog().size().
     */
    @JsonProperty(MESSAGE_BACKLOG_SIZE)
    public abstract int messageBacklogSize();

    /**
     * Each call returns a new builder with every property unset, so a value built from it needs
     * all fifteen setters to have been called.
     */
    public static Builder builder() {
        return new AutoValue_AlarmCallbackData.Builder();
    }

    @AutoValue.Builder
    public abstract static class Builder {
        public abstract Builder streamId(String streamId);

        public abstract Builder streamTitle(String streamTitle);

        public abstract Builder streamDescription(String streamDescription);

        public abstract Builder streamUrl(String streamUrl);

        public abstract Builder alertDescription(String alertDescription);

        public abstract Builder alertTriggeredAt(DateTime alertTriggeredAt);

        public abstract Builder conditionId(String conditionId);

        public abstract Builder conditionDescription(String conditionDescription);

        public abstract Builder conditionTitle(String conditionTitle);

        public abstract Builder conditionType(String conditionType);

        public abstract Builder conditionGrace(int conditionGrace);

        public abstract Builder conditionParameters(Map<String, Object> conditionParameters);

        public abstract Builder conditionRepeatNotifications(boolean conditionRepeatNotifications);

        public abstract Builder messageBacklog(List<Map<String, Object>> messageBacklog);

        public abstract Builder messageBacklogSize(int messageBacklogSize);

        /**
         * Throws IllegalStateException if any property was never set.
         */
        public abstract AlarmCallbackData build();
    }
}
