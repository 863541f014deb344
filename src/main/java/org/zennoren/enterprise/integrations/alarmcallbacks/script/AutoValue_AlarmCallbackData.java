/*
 * Concrete immutable form of AlarmCallbackData, plus the mutable builder that is the only route to
 * an instance. The builder's setters reject null for object-typed properties at the call site.
 * Primitive properties are held boxed so that build() can tell "never set" apart from zero or
 * false. build() gathers every unset property name into one IllegalStateException before it calls
 * the private constructor. equals and hashCode compare all fifteen properties by value and depend
 * on the builder's guarantee that no field is null.
 */
package org.zennoren.enterprise.integrations.alarmcallbacks.script;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;

/**
 * Final, with all-final fields; the constructor is private, so instances come only from
 * Builder.build().
 */
final class AutoValue_AlarmCallbackData extends AlarmCallbackData {

  /**
   * Never null in a built instance, because the builder refuses null and build() refuses unset
   * values; equals and hashCode rely on this.
   */
  private final String streamId;

  private final String streamTitle;

  private final String streamDescription;

  private final String streamUrl;

  private final String alertDescription;

  private final DateTime alertTriggeredAt;

  private final String conditionId;

  private final String conditionDescription;

  private final String conditionTitle;

  private final String conditionType;

  private final int conditionGrace;

  /**
   * The caller's map is kept by reference and not copied, so changes the caller makes to it later
   * are visible through conditionParameters().
   */
  private final Map<String, Object> conditionParameters;

  private final boolean conditionRepeatNotifications;

  /**
   * Also kept by reference, along with the maps it contains.
   */
  private final List<Map<String, Object>> messageBacklog;

  private final int messageBacklogSize;

  /**
   * Does no checks of its own; the null and missing-value checks happen in Builder before this is
   * reached.
   */
  private AutoValue_AlarmCallbackData(
      String streamId,
      String streamTitle,
      String streamDescription,
      String streamUrl,
      String alertDescription,
      DateTime alertTriggeredAt,
      String conditionId,
      String conditionDescription,
      String conditionTitle,
      String conditionType,
      int conditionGrace,
      Map<String, Object> conditionParameters,
      boolean conditionRepeatNotifications,
      List<Map<String, Object>> messageBacklog,
      int messageBacklogSize) {
    this.streamId = streamId;
    this.streamTitle = streamTitle;
    this.streamDescription = streamDescription;
    this.streamUrl = streamUrl;
    this.alertDescription = alertDescription;
    this.alertTriggeredAt = alertTriggeredAt;
    this.conditionId = conditionId;
    this.conditionDescription = conditionDescription;
    this.conditionTitle = conditionTitle;
    this.conditionType = conditionType;
    this.conditionGrace = conditionGrace;
    this.conditionParameters = conditionParameters;
    this.conditionRepeatNotifications = conditionRepeatNotifications;
    this.messageBacklog = messageBacklog;
    this.messageBacklogSize = messageBacklogSize;
  }

  @JsonProperty("stream_id")
  @Override
  public String streamId() {
    return streamId;
  }

  /**
   * The key is "stream_name", matching STREAM_TITLE in AlarmCallbackData.
   */
  @JsonProperty("stream_name")
  @Override
  public String streamTitle() {
    return streamTitle;
  }

  @JsonProperty("stream_description")
  @Override
  public String streamDescription() {
    return streamDescription;
  }

  @JsonProperty("stream_url")
  @Override
  public String streamUrl() {
    return streamUrl;
  }

  @JsonProperty("alert_description")
  @Override
  public String alertDescription() {
    return alertDescription;
  }

  @JsonProperty("alert_triggered_at")
  @Override
  public DateTime alertTriggeredAt() {
    return alertTriggeredAt;
  }

  @JsonProperty("condition_id")
  @Override
  public String conditionId() {
    return conditionId;
  }

  @JsonProperty("condition_description")
  @Override
  public String conditionDescription() {
    return conditionDescription;
  }

  @JsonProperty("condition_title")
  @Override
  public String conditionTitle() {
    return conditionTitle;
  }

  @JsonProperty("condition_type")
  @Override
  public String conditionType() {
    return conditionType;
  }

  @JsonProperty("condition_grace")
  @Override
  public int conditionGrace() {
    return conditionGrace;
  }

  @JsonProperty("condition_parameters")
  @Override
  public Map<String, Object> conditionParameters() {
    return conditionParameters;
  }

  @JsonProperty("condition_repeat_notifications")
  @Override
  public boolean conditionRepeatNotifications() {
    return conditionRepeatNotifications;
  }

  @JsonProperty("message_backlog")
  @Override
  public List<Map<String, Object>> messageBacklog() {
    return messageBacklog;
  }

  @JsonProperty("message_backlog_size")
  @Override
  public int messageBacklogSize() {
    return messageBacklogSize;
  }

  /**
   * Includes the whole conditionParameters map and messageBacklog list, so the output grows with
   * the backlog.
   */
  @Override
  public String toString() {
    return "AlarmCallbackData{"
        + "streamId=" + streamId + ", "
        + "streamTitle=" + streamTitle + ", "
        + "streamDescription=" + streamDescription + ", "
        + "streamUrl=" + streamUrl + ", "
        + "alertDescription=" + alertDescription + ", "
        + "alertTriggeredAt=" + alertTriggeredAt + ", "
        + "conditionId=" + conditionId + ", "
        + "conditionDescription=" + conditionDescription + ", "
        + "conditionTitle=" + conditionTitle + ", "
        + "conditionType=" + conditionType + ", "
        + "conditionGrace=" + conditionGrace + ", "
        + "conditionParameters=" + conditionParameters + ", "
        + "conditionRepeatNotifications=" + conditionRepeatNotifications + ", "
        + "messageBacklog=" + messageBacklog + ", "
        + "messageBacklogSize=" + messageBacklogSize
        + "}";
  }

  /**
   * Accepts any AlarmCallbackData, not only this class, and reads the other side through its
   * accessors.
   */
  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    if (o instanceof AlarmCallbackData) {
      AlarmCallbackData that = (AlarmCallbackData) o;
      // Calls equals on this instance's fields without null guards, which is sound only because
      // build() never leaves a field null. The cheap int and boolean comparisons come after the
      // string and collection ones, so every earlier equals call runs first.
      return this.streamId.equals(that.streamId())
          && this.streamTitle.equals(that.streamTitle())
          && this.streamDescription.equals(that.streamDescription())
          && this.streamUrl.equals(that.streamUrl())
          && this.alertDescription.equals(that.alertDescription())
          && this.alertTriggeredAt.equals(that.alertTriggeredAt())
          && this.conditionId.equals(that.conditionId())
          && this.conditionDescription.equals(that.conditionDescription())
          && this.conditionTitle.equals(that.conditionTitle())
          && this.conditionType.equals(that.conditionType())
          && this.conditionGrace == that.conditionGrace()
          && this.conditionParameters.equals(that.conditionParameters())
          && this.conditionRepeatNotifications == that.conditionRepeatNotifications()
          && this.messageBacklog.equals(that.messageBacklog())
          && this.messageBacklogSize == that.messageBacklogSize();
    }
    return false;
  }

  /**
   * Starts at 1 and, for each property in declaration order, multiplies by 1000003 and XORs in
   * that property's hash. Overflow wraps silently. For example, if streamId is "a" (hash 97), the
   * first step gives 1 * 1000003 = 1000003, and 1000003 ^ 97 = 999970.
   */
  @Override
  public int hashCode() {
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= streamId.hashCode();
    h$ *= 1000003;
    h$ ^= streamTitle.hashCode();
    h$ *= 1000003;
    h$ ^= streamDescription.hashCode();
    h$ *= 1000003;
    h$ ^= streamUrl.hashCode();
    h$ *= 1000003;
    h$ ^= alertDescription.hashCode();
    h$ *= 1000003;
    h$ ^= alertTriggeredAt.hashCode();
    h$ *= 1000003;
    h$ ^= conditionId.hashCode();
    h$ *= 1000003;
    h$ ^= conditionDescription.hashCode();
    h$ *= 1000003;
    h$ ^= conditionTitle.hashCode();
    h$ *= 1000003;
    h$ ^= conditionType.hashCode();
    h$ *= 1000003;
    // The int is XORed in directly as its own hash.
    h$ ^= conditionGrace;
    h$ *= 1000003;
    h$ ^= conditionParameters.hashCode();
    h$ *= 1000003;
    // 1231 and 1237 are the values Boolean.hashCode uses for true and false, so this matches
    // hashing a boxed Boolean.
    h$ ^= conditionRepeatNotifications ? 1231 : 1237;
    h$ *= 1000003;
    h$ ^= messageBacklog.hashCode();
    h$ *= 1000003;
    h$ ^= messageBacklogSize;
    return h$;
  }

  /**
   * Mutable and unsynchronized. Setters may be called in any order, and a repeated call replaces
   * the earlier value.
   */
  static final class Builder extends AlarmCallbackData.Builder {
    private String streamId;
    private String streamTitle;
    private String streamDescription;
    private String streamUrl;
    private String alertDescription;
    private DateTime alertTriggeredAt;
    private String conditionId;
    private String conditionDescription;
    private String conditionTitle;
    private String conditionType;
    /**
     * Boxed so that null means "never set"; build() reports it as missing even though the public
     * setter takes a primitive.
     */
    private Integer conditionGrace;
    private Map<String, Object> conditionParameters;
    private Boolean conditionRepeatNotifications;
    private List<Map<String, Object>> messageBacklog;
    private Integer messageBacklogSize;
    /**
     * Rejects null immediately, so the exception names the property at the faulty call rather than
     * at build(). The remaining object-typed setters work the same way.
     */
    @Override
    public AlarmCallbackData.Builder streamId(String streamId) {
      if (streamId == null) {
        throw new NullPointerException("Null streamId");
      }
      this.streamId = streamId;
      return this;
    }

    @Override
    public AlarmCallbackData.Builder streamTitle(String streamTitle) {
      if (streamTitle == null) {
        throw new NullPointerException("Null streamTitle");
      }
      this.streamTitle = streamTitle;
      return this;
    }

    @Override
    public AlarmCallbackData.Builder streamDescription(String streamDescription) {
      if (streamDescription == null) {
        throw new NullPointerException("Null streamDescription");
      }
      this.streamDescription = streamDescription;
      return this;
    }

    @Override
    public AlarmCallbackData.Builder streamUrl(String streamUrl) {
      if (streamUrl == null) {
        throw new NullPointerException("Null streamUrl");
      }
      this.streamUrl = streamUrl;
      return this;
    }

    @Override
    public AlarmCallbackData.Builder alertDescription(String alertDescription) {
      if (alertDescription == null) {
        throw new NullPointerException("Null alertDescription");
      }
      this.alertDescription = alertDescription;
      return this;
    }

    @Override
    public AlarmCallbackData.Builder alertTriggeredAt(DateTime alertTriggeredAt) {
      if (alertTriggeredAt == null) {
        throw new NullPointerException("Null alertTriggeredAt");
      }
      this.alertTriggeredAt = alertTriggeredAt;
      return this;
    }

    @Override
    public AlarmCallbackData.Builder conditionId(String conditionId) {
      if (conditionId == null) {
        throw new NullPointerException("Null conditionId");
      }
      this.conditionId = conditionId;
      return this;
    }

    @Override
    public AlarmCallbackData.Builder conditionDescription(String conditionDescription) {
      if (conditionDescription == null) {
        throw new NullPointerException("Null conditionDescription");
      }
      this.conditionDescription = conditionDescription;
      return this;
    }

    @Override
    public AlarmCallbackData.Builder conditionTitle(String conditionTitle) {
      if (conditionTitle == null) {
        throw new NullPointerException("Null conditionTitle");
      }
      this.conditionTitle = conditionTitle;
      return this;
    }

    @Override
    public AlarmCallbackData.Builder conditionType(String conditionType) {
      if (conditionType == null) {
        throw new NullPointerException("Null conditionType");
      }
      this.conditionType = conditionType;
      return this;
    }

    /**
     * Takes a primitive, so no null check is possible or needed; autoboxing stores it as an
     * Integer.
     */
    @Override
    public AlarmCallbackData.Builder conditionGrace(int conditionGrace) {
      this.conditionGrace = conditionGrace;
      return this;
    }

    @Override
    public AlarmCallbackData.Builder conditionParameters(Map<String, Object> conditionParameters) {
      if (conditionParameters == null) {
        throw new NullPointerException("Null conditionParameters");
      }
      this.conditionParameters = conditionParameters;
      return this;
    }

    @Override
    public AlarmCallbackData.Builder conditionRepeatNotifications(boolean conditionRepeatNotifications) {
      this.conditionRepeatNotifications = conditionRepeatNotifications;
      return this;
    }

    @Override
    public AlarmCallbackData.Builder messageBacklog(List<Map<String, Object>> messageBacklog) {
      if (messageBacklog == null) {
        throw new NullPointerException("Null messageBacklog");
      }
      this.messageBacklog = messageBacklog;
      return this;
    }

    @Override
    public AlarmCallbackData.Builder messageBacklogSize(int messageBacklogSize) {
      this.messageBacklogSize = messageBacklogSize;
      return this;
    }

    /**
     * Checks every property before failing, so one exception lists all unset names. For example,
     * if only streamUrl and conditionGrace were never set, the message is "Missing required
     * properties: streamUrl conditionGrace". Each name carries its own leading space, so they read
     * correctly after the colon.
     */
    @Override
    public AlarmCallbackData build() {
      // Stays empty only when every check below passes, and that empty state is what lets
      // construction go ahead.
      String missing = "";
      if (streamId == null) {
        missing += " streamId";
      }
      if (streamTitle == null) {
        missing += " streamTitle";
      }
      if (streamDescription == null) {
        missing += " streamDescription";
      }
      if (streamUrl == null) {
        missing += " streamUrl";
      }
      if (alertDescription == null) {
        missing += " alertDescription";
      }
      if (alertTriggeredAt == null) {
        missing += " alertTriggeredAt";
      }
      if (conditionId == null) {
        missing += " conditionId";
      }
      if (conditionDescription == null) {
        missing += " conditionDescription";
      }
      if (conditionTitle == null) {
        missing += " conditionTitle";
      }
      if (conditionType == null) {
        missing += " conditionType";
      }
      if (conditionGrace == null) {
        missing += " conditionGrace";
      }
      if (conditionParameters == null) {
        missing += " conditionParameters";
      }
      if (conditionRepeatNotifications == null) {
        missing += " conditionRepeatNotifications";
      }
      if (messageBacklog == null) {
        missing += " messageBacklog";
      }
      if (messageBacklogSize == null) {
        missing += " messageBacklogSize";
      }
      if (!missing.isEmpty()) {
        throw new IllegalStateException("Missing required properties:" + missing);
      }
      // The builder is not cleared, so calling build() again yields another instance that shares
      // the same map and list references.
      return new AutoValue_AlarmCallbackData(
          this.streamId,
          this.streamTitle,
          this.streamDescription,
          this.streamUrl,
          this.alertDescription,
          this.alertTriggeredAt,
          this.conditionId,
          this.conditionDescription,
          this.conditionTitle,
          this.conditionType,
          this.conditionGrace,
          this.conditionParameters,
          this.conditionRepeatNotifications,
          this.messageBacklog,
          this.messageBacklogSize);
    }
  }

}
