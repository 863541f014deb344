/*
 * Holds a subscription as an immutable value: contentType and status are required, and webhook may
 * be null. Subscription.create builds it. Equality and hashing delegate to Webhook for the nested
 * value and treat a null webhook as matching only another null.
 */
package org.zennoren.enterprise.integrations.office365.external.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import javax.annotation.Nullable;

final class AutoValue_Subscription extends Subscription {
  private final String contentType;

  private final String status;

  private final Webhook webhook;

  AutoValue_Subscription(
      String contentType,
      String status,
      @Nullable Webhook webhook) {
    if (contentType == null) {
      throw new NullPointerException("Null contentType");
    }
    this.contentType = contentType;
    if (status == null) {
      throw new NullPointerException("Null status");
    }
    this.status = status;
    // webhook is the only argument stored without a check, so it may be null, and toString then
    // prints webhook=null.
    this.webhook = webhook;
  }

  @JsonProperty("contentType")
  @Override
  public String contentType() {
    return contentType;
  }

  @JsonProperty("status")
  @Override
  public String status() {
    return status;
  }

  @Nullable
  @JsonProperty("webhook")
  @Override
  public Webhook webhook() {
    return webhook;
  }

  @Override
  public String toString() {
    return "Subscription{"
        + "contentType=" + contentType
        + ", status=" + status
        + ", webhook=" + webhook
        + "}";
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    if (o instanceof Subscription) {
      Subscription that = (Subscription) o;
      return this.contentType.equals(that.contentType())
          && this.status.equals(that.status())
          && (this.webhook == null ? that.webhook() == null : this.webhook.equals(that.webhook()));
    }
    return false;
  }

  @Override
  public int hashCode() {
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= contentType.hashCode();
    h$ *= 1000003;
    h$ ^= status.hashCode();
    h$ *= 1000003;
    // A null webhook contributes 0, which keeps hashCode consistent with equals treating two nulls
    // as equal.
    h$ ^= (webhook == null) ? 0 : webhook.hashCode();
    return h$;
  }

}
