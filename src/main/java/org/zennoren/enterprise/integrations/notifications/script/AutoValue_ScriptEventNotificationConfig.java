/*
 * Immutable value class behind ScriptEventNotificationConfig that holds the type, script path,
 * arguments, stdin flag and timeout string. Its nested Builder rejects a null in each setter, and
 * build() then checks that every property was set before it calls the private constructor. The
 * getters carry the snake_case JSON names. equals and hashCode cover all five fields, so two
 * configs with the same values are interchangeable in sets and as map keys.
 */
package org.zennoren.enterprise.integrations.notifications.script;

import com.fasterxml.jackson.annotation.JsonProperty;

final class AutoValue_ScriptEventNotificationConfig extends ScriptEventNotificationConfig {

    private final String type;
    private final String scriptPath;
    private final String scriptArgs;
    private final boolean scriptSendStdin;
    private final String scriptTimeout;

    private AutoValue_ScriptEventNotificationConfig(
            String type,
            String scriptPath,
            String scriptArgs,
            boolean scriptSendStdin,
            String scriptTimeout) {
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
    public String scriptPath() {
        return scriptPath;
    }

    @Override
    @JsonProperty("script_args")
    public String scriptArgs() {
        return scriptArgs;
    }

    @Override
    @JsonProperty("script_send_stdin")
    public boolean scriptSendStdin() {
        return scriptSendStdin;
    }

    @Override
    @JsonProperty("script_timeout")
    public String scriptTimeout() {
        return scriptTimeout;
    }

    @Override
    public String toString() {
        return "ScriptEventNotificationConfig{"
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
        // Any ScriptEventNotificationConfig can match, not only this class, because the other side
        // is read through its accessors. The reference fields cannot be null, since build()
        // refuses unset values, so calling equals on them cannot throw.
        if (o instanceof ScriptEventNotificationConfig) {
            ScriptEventNotificationConfig that = (ScriptEventNotificationConfig) o;
            return this.type.equals(that.type())
                    && this.scriptPath.equals(that.scriptPath())
                    && this.scriptArgs.equals(that.scriptArgs())
                    && this.scriptSendStdin == that.scriptSendStdin()
                    && this.scriptTimeout.equals(that.scriptTimeout());
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Each step multiplies the running value by 1000003 and then XORs in the next field's
        // hash, so field order changes the result. After the first step h$ is 1000003 ^
        // type.hashCode(). Overflow wraps silently in int arithmetic.
        int h$ = 1;
        h$ *= 1000003;
        h$ ^= type.hashCode();
        h$ *= 1000003;
        h$ ^= scriptPath.hashCode();
        h$ *= 1000003;
        h$ ^= scriptArgs.hashCode();
        h$ *= 1000003;
        // true adds 1231 and false adds 1237, the same values Boolean.hashCode uses, so the
        // primitive flag hashes like its boxed form.
        h$ ^= scriptSendStdin ? 1231 : 1237;
        h$ *= 1000003;
        h$ ^= scriptTimeout.hashCode();
        return h$;
    }

    static final class Builder extends ScriptEventNotificationConfig.Builder {
        private String type;
        private String scriptPath;
        private String scriptArgs;
        /**
         * This is boxed so that null can mean the flag was never set. A primitive would default to
         * false, and build() could not tell "unset" apart from an explicit false.
         */
        private Boolean scriptSendStdin;
        private String scriptTimeout;
        Builder() {
        }
        @Override
        public ScriptEventNotificationConfig.Builder type(String type) {
            // The setter throws as soon as it gets a null, so the builder never stores one. The
            // check in build() therefore only catches properties that were never set at all.
            if (type == null) {
                throw new NullPointerException("Null type");
            }
            this.type = type;
            return this;
        }
        @Override
        public ScriptEventNotificationConfig.Builder scriptPath(String scriptPath) {
            if (scriptPath == null) {
                throw new NullPointerException("Null scriptPath");
            }
            this.scriptPath = scriptPath;
            return this;
        }
        @Override
        public ScriptEventNotificationConfig.Builder scriptArgs(String scriptArgs) {
            if (scriptArgs == null) {
                throw new NullPointerException("Null scriptArgs");
            }
            this.scriptArgs = scriptArgs;
            return this;
        }
        @Override
        public ScriptEventNotificationConfig.Builder scriptSendStdin(boolean scriptSendStdin) {
            this.scriptSendStdin = scriptSendStdin;
            return this;
        }
        @Override
        public ScriptEventNotificationConfig.Builder scriptTimeout(String scriptTimeout) {
            if (scriptTimeout == null) {
                throw new NullPointerException("Null scriptTimeout");
            }
            this.scriptTimeout = scriptTimeout;
            return this;
        }
        @Override
        public ScriptEventNotificationConfig build() {
            // build() gathers every missing name before it throws. For example, if only type and
            // scriptPath were set, the message reads "Missing required properties: scriptArgs
            // scriptSendStdin scriptTimeout".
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
            // scriptSendStdin is unboxed here, and it cannot be null because the check above would
            // already have thrown.
            return new AutoValue_ScriptEventNotificationConfig(
                    this.type,
                    this.scriptPath,
                    this.scriptArgs,
                    this.scriptSendStdin,
                    this.scriptTimeout);
        }
    }

}
