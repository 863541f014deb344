/*
 * Stored settings for a script notification: the script path, its arguments, whether to send data
 * on stdin, and a timeout held as a string. Jackson reads it through the Builder, whose create()
 * presets the type name. validate() checks the values, and scriptTimeoutMillis() turns the timeout
 * into a number. toContentPackEntity() wraps each value in a ValueReference for export, and
 * ScriptEventNotificationConfigEntity.toNativeEntity converts it back.
 */
package org.zennoren.enterprise.integrations.notifications.script;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.google.auto.value.AutoValue;

import org.zennoren.events.contentpack.entities.EventNotificationConfigEntity;
import org.zennoren.events.event.EventDto;
import org.zennoren.events.notifications.EventNotificationConfig;
import org.zennoren.events.notifications.EventNotificationExecutionJob;
import org.zennoren.scheduler.JobTriggerData;
import org.graylog2.contentpacks.EntityDescriptorIds;
import org.graylog2.contentpacks.model.entities.references.ValueReference;
import org.graylog2.plugin.rest.ValidationResult;

@JsonTypeName(ScriptEventNotificationConfig.TYPE_NAME)
@JsonDeserialize(builder = ScriptEventNotificationConfig.Builder.class)
@AutoValue
public abstract class ScriptEventNotificationConfig implements EventNotificationConfig {
    /**
     * The entity class uses this same string as its type name, so an exported notification and its
     * native form share one identifier.
     */
    public static final String TYPE_NAME = "script-notification-v1";
    private static final String FIELD_SCRIPT_PATH = "script_path";
    private static final String FIELD_SCRIPT_ARGS = "script_args";
    private static final String FIELD_SCRIPT_SEND_STDIN = "script_send_stdin";
    private static final String FIELD_SCRIPT_TIMEOUT = "script_timeout";

    @JsonProperty(FIELD_SCRIPT_PATH)
    public abstract String scriptPath();

    @JsonProperty(FIELD_SCRIPT_ARGS)
    public abstract String scriptArgs();

    @JsonProperty(FIELD_SCRIPT_SEND_STDIN)
    public abstract boolean scriptSendStdin();

    @JsonProperty(FIELD_SCRIPT_TIMEOUT)
    public abstract String scriptTimeout();

    /**
     * The timeout string is parsed on every call. "5000" gives 5000, while "5s", an empty string
     * or a number outside the int range throw NumberFormatException.
     */
    @JsonIgnore
    public int scriptTimeoutMillis() {
        return Integer.parseInt(scriptTimeout());
    }

    @JsonIgnore
    public JobTriggerData toJobTriggerData(final EventDto dto) {
        return EventNotificationExecutionJob.Data.builder().eventDto(dto).build();
    }

    public static Builder builder() {
        return Builder.create();
    }

    @JsonIgnore
    public ValidationResult validate() {
        // validate() collects every problem it finds rather than stopping at the first one. An
        // empty path and an empty argument string therefore produce two errors together.
        final ValidationResult validation = new ValidationResult();

        if (scriptPath().isEmpty()) {
            validation.addError(FIELD_SCRIPT_PATH, "Script Path cannot be empty.");
        }
        // This is a plain substring test for "../". "scripts/../x" is rejected, but an absolute
        // path or a bare ".." without the trailing slash passes this check.
        if (scriptPath().contains("../")) {
            validation.addError(FIELD_SCRIPT_PATH, "Relative paths are not allowed.");
        }

        if (scriptArgs().isEmpty()) {
            validation.addError(FIELD_SCRIPT_ARGS, "Script Args cannot be empty.");
        }

        // "0" or "-5" parse successfully and hit the first error. "abc" or a value too large for
        // an int throws during parsing and hits the second error.
        try {
            if (scriptTimeoutMillis() <= 0) {
                validation.addError(FIELD_SCRIPT_TIMEOUT, "Script Timeout must be greater than 0.");
            }
        } catch (NumberFormatException nfe) {
            validation.addError(FIELD_SCRIPT_TIMEOUT, "Script Timeout must be a number greater than 0.");
        }

        return validation;
    }

    @AutoValue.Builder
    public static abstract class Builder implements EventNotificationConfig.Builder<Builder> {
        /**
         * Jackson calls create() as the builder creator, so the type is always preset to
         * TYPE_NAME, even when the JSON carries no type field.
         */
        @JsonCreator
        public static Builder create() {
            return new AutoValue_ScriptEventNotificationConfig.Builder()
                    .type(TYPE_NAME);
        }

        @JsonProperty(FIELD_SCRIPT_PATH)
        public abstract Builder scriptPath(String scriptPath);

        @JsonProperty(FIELD_SCRIPT_ARGS)
        public abstract Builder scriptArgs(String scriptArgs);

        @JsonProperty(FIELD_SCRIPT_SEND_STDIN)
        public abstract Builder scriptSendStdin(boolean scriptSendStdin);

        @JsonProperty(FIELD_SCRIPT_TIMEOUT)
        public abstract Builder scriptTimeout(String scriptTimeout);

        public abstract ScriptEventNotificationConfig build();
    }

    @Override
    public EventNotificationConfigEntity toContentPackEntity(EntityDescriptorIds entityDescriptorIds) {
        // builder() presets the type on the entity. Each setting is wrapped as is, and the boolean
        // flag becomes a boolean reference, which the reverse conversion reads back with
        // asBoolean.
        return ScriptEventNotificationConfigEntity.builder()
                .scriptPath(ValueReference.of(scriptPath()))
                .scriptArgs(ValueReference.of(scriptArgs()))
                .scriptSendStdin(ValueReference.of(scriptSendStdin()))
                .scriptTimeout(ValueReference.of(scriptTimeout()))
                .build();
    }
}
