/*
 * Immutable value with four optional properties: an Integer exit value, stdout and stderr text,
 * and a message string. Its builder places no requirements on the caller: every setter accepts
 * null, an unset property simply stays null, and build() never throws. equals and hashCode are
 * null-aware, so two results match only when each property is either null on both sides or equal
 * on both.
 */
package org.zennoren.enterprise.integrations.alarmcallbacks.script;

import javax.annotation.Nullable;

/**
 * Final, and built only through the nested Builder, because the constructor is private.
 */
final class AutoValue_ScriptExecutionResult extends ScriptExecutionResult {

  /**
   * Boxed Integer, so a result can carry no exit value at all; null here is distinct from an exit
   * value of 0.
   */
  private final Integer exitValue;

  private final String stdout;

  private final String stderr;

  private final String message;

  /**
   * Stores the values exactly as given, nulls included.
   */
  private AutoValue_ScriptExecutionResult(
      @Nullable Integer exitValue,
      @Nullable String stdout,
      @Nullable String stderr,
      @Nullable String message) {
    this.exitValue = exitValue;
    this.stdout = stdout;
    this.stderr = stderr;
    this.message = message;
  }

  @Nullable
  @Override
  public Integer exitValue() {
    return exitValue;
  }

  @Nullable
  @Override
  public String stdout() {
    return stdout;
  }

  @Nullable
  @Override
  public String stderr() {
    return stderr;
  }

  @Nullable
  @Override
  public String message() {
    return message;
  }

  @Override
  public String toString() {
    return "ScriptExecutionResult{"
        + "exitValue=" + exitValue + ", "
        + "stdout=" + stdout + ", "
        + "stderr=" + stderr + ", "
        + "message=" + message
        + "}";
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    if (o instanceof ScriptExecutionResult) {
      ScriptExecutionResult that = (ScriptExecutionResult) o;
      // Each property compares as equal when both sides are null; otherwise this side's value must
      // be non-null and equal to the other side's. Any ScriptExecutionResult can be compared this
      // way, not only this class.
      return (this.exitValue == null ? that.exitValue() == null : this.exitValue.equals(that.exitValue()))
          && (this.stdout == null ? that.stdout() == null : this.stdout.equals(that.stdout()))
          && (this.stderr == null ? that.stderr() == null : this.stderr.equals(that.stderr()))
          && (this.message == null ? that.message() == null : this.message.equals(that.message()));
    }
    return false;
  }

  @Override
  public int hashCode() {
    // Uses the same multiply-by-1000003-then-XOR steps as AlarmCallbackData, with a null property
    // adding 0 in place of a hash.
    int h$ = 1;
    h$ *= 1000003;
    // A null exitValue and an exitValue of 0 both add 0 here, but equals still tells them apart.
    h$ ^= (exitValue == null) ? 0 : exitValue.hashCode();
    h$ *= 1000003;
    h$ ^= (stdout == null) ? 0 : stdout.hashCode();
    h$ *= 1000003;
    h$ ^= (stderr == null) ? 0 : stderr.hashCode();
    h$ *= 1000003;
    h$ ^= (message == null) ? 0 : message.hashCode();
    return h$;
  }

  /**
   * Mutable and unsynchronized; any subset of setters may be called, in any order, and a repeated
   * call overwrites the earlier value.
   */
  static final class Builder extends ScriptExecutionResult.Builder {
    private Integer exitValue;
    private String stdout;
    private String stderr;
    private String message;
    @Override
    public ScriptExecutionResult.Builder exitValue(@Nullable Integer exitValue) {
      this.exitValue = exitValue;
      return this;
    }

    @Override
    public ScriptExecutionResult.Builder stdout(@Nullable String stdout) {
      this.stdout = stdout;
      return this;
    }

    @Override
    public ScriptExecutionResult.Builder stderr(@Nullable String stderr) {
      this.stderr = stderr;
      return this;
    }

    @Override
    public ScriptExecutionResult.Builder message(@Nullable String message) {
      this.message = message;
      return this;
    }

    /**
     * Performs no validation, so a builder with nothing set produces a result whose four
     * properties are all null.
     */
    @Override
    public ScriptExecutionResult build() {
      return new AutoValue_ScriptExecutionResult(
          this.exitValue,
          this.stdout,
          this.stderr,
          this.message);
    }
  }

}
