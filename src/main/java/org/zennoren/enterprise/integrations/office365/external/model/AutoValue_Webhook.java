/*
 * Holds a webhook as an immutable value: address, authId and expiration are rejected when null,
 * while status is optional. Webhook.create builds it, and a Subscription's equals and hashCode
 * fold in this type's own equals and hashCode.
 */
package org.zennoren.enterprise.integrations.office365.external.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import javax.annotation.Nullable;

final class AutoValue_Webhook extends Webhook {
  private final String address;

  private final String authId;

  private final String expiration;

  private final String status;

  AutoValue_Webhook(
      String address,
      String authId,
      String expiration,
      @Nullable String status) {
    // Checks run in parameter order, so when several arguments are null the message names the
    // first one, for example address before authId.
    if (address == null) {
      throw new NullPointerException("Null address");
    }
    this.address = address;
    if (authId == null) {
      throw new NullPointerException("Null authId");
    }
    this.authId = authId;
    if (expiration == null) {
      throw new NullPointerException("Null expiration");
    }
    this.expiration = expiration;
    // status is stored without a check; Webhook's NON_NULL inclusion drops it from JSON output
    // when it is null.
    this.status = status;
  }

  @JsonProperty("address")
  @Override
  public String address() {
    return address;
  }

  @JsonProperty("authId")
  @Override
  public String authId() {
    return authId;
  }

  @JsonProperty("expiration")
  @Override
  public String expiration() {
    return expiration;
  }

  @Nullable
  @JsonProperty("status")
  @Override
  public String status() {
    return status;
  }

  @Override
  public String toString() {
    return "Webhook{"
        + "address=" + address
        + ", authId=" + authId
        + ", expiration=" + expiration
        + ", status=" + status
        + "}";
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    if (o instanceof Webhook) {
      Webhook that = (Webhook) o;
      return this.address.equals(that.address())
          && this.authId.equals(that.authId())
          && this.expiration.equals(that.expiration())
          && (this.status == null ? that.status() == null : this.status.equals(that.status()));
    }
    return false;
  }

  @Override
  public int hashCode() {
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= address.hashCode();
    h$ *= 1000003;
    h$ ^= authId.hashCode();
    h$ *= 1000003;
    h$ ^= expiration.hashCode();
    h$ *= 1000003;
    // A null status adds 0 after the final multiply. A null status and a status whose hashCode is
    // 0 therefore hash alike when the other fields match, though equals still tells them apart.
    h$ ^= (status == null) ? 0 : status.hashCode();
    return h$;
  }

}
