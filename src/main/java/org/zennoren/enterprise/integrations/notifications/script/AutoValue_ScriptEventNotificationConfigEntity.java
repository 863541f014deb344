/*
 * Immutable value class behind ScriptEventNotificationConfigEntity, the content-pack form of the
 * script notification. It keeps the type as a plain string and the four script settings as
 * ValueReference objects, so that they can be resolved against parameters later. The nested
 * Builder refuses nulls, and build() requires all five properties. toBuilder() starts a builder
 * from an existing instance, so a copy can change single fields and keep the rest.
 */
package org.zennoren.enterprise.integrations.notifications.script;

import com.fasterxml.jackson.annotation.JsonProperty;

import org.graylog2.contentpacks.model.entities.references.ValueReference;

final class AutoValue_ScriptEventNotificationConfigEntity extends ScriptEventNotificationConfigEntity {

    private final String type;
    private final ValueReference scriptPath;
    private final ValueReference scriptArgs;
    /**
     * Unlike the config class, the stdin flag is a reference here, not a primitive. This lets a
     * content-pack parameter stand in for it, and it also means equals and hashCode go through the
     * reference's own methods.
     */
    private final ValueReference scriptSendStdin;
    private final ValueReference scriptTimeout;

    private AutoValue_ScriptEventNotificationConfigEntity(
            String type,
            ValueReference scriptPath,
            ValueReference scriptArgs,
            ValueReference scriptSendStdin,
            ValueReference scriptTimeout) {
        this.type = type;
        this.scriptPath = scriptPath;
        this.scriptArgs = scriptArgs;
        this.scriptSendStdin = scriptSendStdin;
        this.scriptTimeout = scriptTimeout;
    }

    @Override
    @JsonProperty("type")
    public String type() {
        return type;
    }

    @Override
    @JsonProperty("script_path")
    public ValueReference scriptPath() {
        return scriptPath;
    }

    @Override
    @JsonProperty("script_args")
    public ValueReference scriptArgs() {
        return scriptArgs;
    }

    @Override
    @JsonProperty("script_send_stdin")
    public ValueReference scriptSendStdin() {
        return scriptSendStdin;
    }

    @Override
    @JsonProperty("script_timeout")
    public ValueReference scriptTimeout() {
        return scriptTimeout;
    }

    @Override
    public String toString() {
        return "ScriptEventNotificationConfigEntity{"
                + "type=" + type + ", "
                + "scriptPath=" + scriptPath + ", "
                + "scriptArgs=" + scriptArgs + ", "
                + "scriptSendStdin=" + scriptSendStdin + ", "
                + "scriptTimeout=" + scriptTimeout
                + "}";
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        // Any ScriptEventNotificationConfigEntity can match, not only this class, because the
        // other side is read through its accessors. build() guarantees that every field is
        // non-null, so these equals calls cannot throw.
        if (o instanceof ScriptEventNotificationConfigEntity) {
            ScriptEventNotificationConfigEntity that = (ScriptEventNotificationConfigEntity) o;
            return this.type.equals(that.type())
                    && this.scriptPath.equals(that.scriptPath())
                    && this.scriptArgs.equals(that.scriptArgs())
                    && this.scriptSendStdin.equals(that.scriptSendStdin())
                    && this.scriptTimeout.equals(that.scriptTimeout());
        }
        return false;
    }

    @Override
    public int hashCode() {
        // The hash follows the same multiply-by-1000003-then-XOR chain as the config class, in
        // field order. Here the stdin flag adds its reference's hashCode rather than the 1231/1237
        // pair.
        int h$ = 1;
        h$ *= 1000003;
        h$ ^= type.hashCode();
        h$ *= 1000003;
        h$ ^= scriptPath.hashCode();
        h$ *= 1000003;
        h$ ^= scriptArgs.hashCode();
        h$ *= 1000003;
        h$ ^= scriptSendStdin.hashCode();
        h$ *= 1000003;
        h$ ^= scriptTimeout.hashCode();
        return h$;
    }

    @Override
    public ScriptEventNotificationConfigEntity.Builder toBuilder() {
        // The copy builder receives every current value. A caller can override single fields and
        // call build() without setting the others again.
        return new AutoValue_ScriptEventNotificationConfigEntity.Builder(this);
    }

    static final class Builder extends ScriptEventNotificationConfigEntity.Builder {
        private String type;
        private ValueReference scriptPath;
        private ValueReference scriptArgs;
        private ValueReference scriptSendStdin;
        private ValueReference scriptTimeout;
        Builder() {
        }
        /**
         * The source's values are copied straight into the fields, without the null checks the
         * setters perform. Values coming from a built instance are already non-null, so build()
         * accepts them as they are.
         */
        private Builder(ScriptEventNotificationConfigEntity source) {
            this.type = source.type();
            this.scriptPath = source.scriptPath();
            this.scriptArgs = source.scriptArgs();
            this.scriptSendStdin = source.scriptSendStdin();
            this.scriptTimeout = source.scriptTimeout();
        }
        @Override
        public ScriptEventNotificationConfigEntity.Builder type(String type) {
            if (type == null) {
                throw new NullPointerException("Null type");
            }
            this.type = type;
            return this;
        }
        @Override
        public ScriptEventNotificationConfigEntity.Builder scriptPath(ValueReference scriptPath) {
            if (scriptPath == null) {
                throw new NullPointerException("Null scriptPath");
            }
            this.scriptPath = scriptPath;
            return this;
        }
        @Override
        public ScriptEventNotificationConfigEntity.Builder scriptArgs(ValueReference scriptArgs) {
            if (scriptArgs == null) {
                throw new NullPointerException("Null scriptArgs");
            }
            this.scriptArgs = scriptArgs;
            return this;
        }
        /**
         * In contrast to the config Builder, the stdin setter here takes an object and rejects
         * null like the other setters. A missing flag therefore shows up either here or in
         * build().
         */
        @Override
        public ScriptEventNotificationConfigEntity.Builder scriptSendStdin(ValueReference scriptSendStdin) {
            if (scriptSendStdin == null) {
                throw new NullPointerException("Null scriptSendStdin");
            }
            this.scriptSendStdin = scriptSendStdin;
            return this;
        }
        @Override
        public ScriptEventNotificationConfigEntity.Builder scriptTimeout(ValueReference scriptTimeout) {
            if (scriptTimeout == null) {
                throw new NullPointerException("Null scriptTimeout");
            }
            this.scriptTimeout = scriptTimeout;
            return this;
        }
        @Override
        public ScriptEventNotificationConfigEntity build() {
            // Every missing property name is appended before the throw. A builder made through
            // create() with no further calls reports "Missing required properties: scriptPath
            // scriptArgs scriptSendStdin scriptTimeout".
            String missing = "";
            if (this.type == null) {
                missing += " type";
            }
            if (this.scriptPath == null) {
                missing += " scriptPath";
            }
            if (this.scriptArgs == null) {
                missing += " scriptArgs";
            }
            if (this.scriptSendStdin == null) {
                missing += " scriptSendStdin";
            }
            if (this.scriptTimeout == null) {
                missing += " scriptTimeout";
            }
            if (!missing.isEmpty()) {
                throw new IllegalStateException("Missing required properties:" + missing);
            }
            return new AutoValue_ScriptEventNotificationConfigEntity(
                    this.type,
                    this.scriptPath,
                    this.scriptArgs,
                    this.scriptSendStdin,
                    this.scriptTimeout);
        }
    }

}
