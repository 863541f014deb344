/*
 * Content-pack form of the script notification settings. It holds each setting as a
 * ValueReference, so an exported pack can keep fixed values or point at parameters. Jackson builds
 * it through the Builder, whose create() presets the type name. toNativeEntity() resolves every
 * reference against the supplied parameters and builds a ScriptEventNotificationConfig from the
 * results.
 */
package org.zennoren.enterprise.integrations.notifications.script;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.google.auto.value.AutoValue;

import java.util.Map;

import org.zennoren.events.contentpack.entities.EventNotificationConfigEntity;
import org.zennoren.events.notifications.EventNotificationConfig;
import org.graylog2.contentpacks.model.entities.EntityDescriptor;
import org.graylog2.contentpacks.model.entities.references.ValueReference;

@JsonTypeName(ScriptEventNotificationConfigEntity.TYPE_NAME)
@JsonDeserialize(builder = ScriptEventNotificationConfigEntity.Builder.class)
@AutoValue
public abstract class ScriptEventNotificationConfigEntity implements EventNotificationConfigEntity {
    /**
     * This must match ScriptEventNotificationConfig.TYPE_NAME so that exported and native
     * notifications carry the same type identifier.
     */
    public static final String TYPE_NAME = "script-notification-v1";
    private static final String FIELD_SCRIPT_PATH = "script_path";
    private static final String FIELD_SCRIPT_ARGS = "script_args";
    private static final String FIELD_SCRIPT_SEND_STDIN = "script_send_stdin";
    private static final String FIELD_SCRIPT_TIMEOUT = "script_timeout";

    @JsonProperty(FIELD_SCRIPT_PATH)
    public abstract ValueReference scriptPath();

    @JsonProperty(FIELD_SCRIPT_ARGS)
    public abstract ValueReference scriptArgs();

    @JsonProperty(FIELD_SCRIPT_SEND_STDIN)
    public abstract ValueReference scriptSendStdin();

    @JsonProperty(FIELD_SCRIPT_TIMEOUT)
    public abstract ValueReference scriptTimeout();

    public static Builder builder() {
        return Builder.create();
    }

    public abstract Builder toBuilder();

    @AutoValue.Builder
    public static abstract class Builder implements EventNotificationConfigEntity.Builder<Builder> {
        /**
         * The type is preset here, so neither deserialized JSON nor builder() callers need to set
         * it before build() can succeed.
         */
        @JsonCreator
        public static Builder create() {
            return new AutoValue_ScriptEventNotificationConfigEntity.Builder()
                    .type(TYPE_NAME);
        }

        @JsonProperty(FIELD_SCRIPT_PATH)
        public abstract Builder scriptPath(ValueReference scriptPath);

        @JsonProperty(FIELD_SCRIPT_ARGS)
        public abstract Builder scriptArgs(ValueReference scriptArgs);

        @JsonProperty(FIELD_SCRIPT_SEND_STDIN)
        public abstract Builder scriptSendStdin(ValueReference scriptSendStdin);

        @JsonProperty(FIELD_SCRIPT_TIMEOUT)
        public abstract Builder scriptTimeout(ValueReference scriptTimeout);

        public abstract ScriptEventNotificationConfigEntity build();
    }

    /**
     * Each reference is resolved against the parameter map, and the stdin flag is resolved as a
     * boolean rather than a string. The native config's build() only checks that the values are
     * present. Contents such as an empty path or a non-numeric timeout pass through until
     * validate() is run on the result.
     */
    @Override
    public EventNotificationConfig toNativeEntity(Map<String, ValueReference> parameters, Map<EntityDescriptor, Object> nativeEntities) {
        return ScriptEventNotificationConfig.builder()
                .scriptPath(scriptPath().asString(parameters))
                .scriptArgs(scriptArgs().asString(parameters))
                .scriptSendStdin(scriptSendStdin().asBoolean(parameters))
                .scriptTimeout(scriptTimeout().asString(parameters))
                .build();
    }
}
