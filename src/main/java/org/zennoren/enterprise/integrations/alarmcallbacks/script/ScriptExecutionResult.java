/*
 * Holds the outcome of one script run: exit value, captured standard output and error, and a
 * status message, any of which may be null.
 */
package org.zennoren.enterprise.integrations.alarmcallbacks.script;

import com.google.auto.value.AutoValue;

import javax.annotation.Nullable;

@AutoValue
public abstract class ScriptExecutionResult {

    @Nullable
    public abstract Integer exitValue();

    @Nullable
    public abstract String stdout();

    @Nullable
    public abstract String stderr();

    @Nullable
    public abstract String message();

    public static Builder builder() {
        return new AutoValue_ScriptExecutionResult.Builder();
    }

    /**
     * Only an exit value of exactly 0 succeeds; a missing exit value counts as failure.
     */
    public boolean success() {
        return exitValue() != null && exitValue() == 0;
    }

    @AutoValue.Builder
    public abstract static class Builder {

        public abstract Builder exitValue(final Integer exitValue);

        public abstract Builder stdout(final String stdout);

        public abstract Builder stderr(final String stderr);

        public abstract Builder message(final String message);

        public abstract ScriptExecutionResult build();

    }
}
