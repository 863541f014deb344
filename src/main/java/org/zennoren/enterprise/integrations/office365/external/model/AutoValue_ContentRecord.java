/*
 * Holds one content record's five strings as an immutable value, each checked for null at
 * construction. ContentRecord.create is the entry point that calls the constructor. The accessors
 * carry the JSON keys, and equals, hashCode and toString all use the five fields in declaration
 * order.
 */
package org.zennoren.enterprise.integrations.office365.external.model;

import com.fasterxml.jackson.annotation.JsonProperty;

final class AutoValue_ContentRecord extends ContentRecord {
  private final String contentType;

  private final String contentId;

  private final String contentUri;

  private final String contentCreated;

  private final String contentExpiratino;

  AutoValue_ContentRecord(
      String contentType,
      String contentId,
      String contentUri,
      String contentCreated,
      String contentExpiratino) {
    // Each argument is checked before its field is set, so a null fails at once with that argument
    // named in the message. Because every field is known to be non-null afterwards, equals and
    // hashCode call methods on the fields without null guards.
    if (contentType == null) {
      throw new NullPointerException("Null contentType");
    }
    this.contentType = contentType;
    if (contentId == null) {
      throw new NullPointerException("Null contentId");
    }
    this.contentId = contentId;
    if (contentUri == null) {
      throw new NullPointerException("Null contentUri");
    }
    this.contentUri = contentUri;
    if (contentCreated == null) {
      throw new NullPointerException("Null contentCreated");
    }
    this.contentCreated = contentCreated;
    if (contentExpiratino == null) {
      throw new NullPointerException("Null contentExpiratino");
    }
    this.contentExpiratino = contentExpiratino;
  }

  @JsonProperty("contentType")
  @Override
  public String contentType() {
    return contentType;
  }

  @JsonProperty("contentId")
  @Override
  public String contentId() {
    return contentId;
  }

  @JsonProperty("contentUri")
  @Override
  public String contentUri() {
    return contentUri;
  }

  @JsonProperty("contentCreated")
  @Override
  public String contentCreated() {
    return contentCreated;
  }

  /**
   * The JSON key is contentExpiration even though the accessor and field are named
   * contentExpiratino. Serialized output and create's parameter both use the spelled-out key.
   */
  @JsonProperty("contentExpiration")
  @Override
  public String contentExpiratino() {
    return contentExpiratino;
  }

  @Override
  public String toString() {
    return "ContentRecord{"
        + "contentType=" + contentType
        + ", contentId=" + contentId
        + ", contentUri=" + contentUri
        + ", contentCreated=" + contentCreated
        + ", contentExpiratino=" + contentExpiratino
        + "}";
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    // Accepts any ContentRecord, not only this class, by reading the other side through its
    // accessors.
    if (o instanceof ContentRecord) {
      ContentRecord that = (ContentRecord) o;
      return this.contentType.equals(that.contentType())
          && this.contentId.equals(that.contentId())
          && this.contentUri.equals(that.contentUri())
          && this.contentCreated.equals(that.contentCreated())
          && this.contentExpiratino.equals(that.contentExpiratino());
    }
    return false;
  }

  @Override
  public int hashCode() {
    // Starts at 1 and, for each field in order, multiplies by 1000003 and then XORs in that
    // field's hashCode, with int overflow wrapping as usual. Equal records feed the same five
    // values through the same steps, so they always get the same result.
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= contentType.hashCode();
    h$ *= 1000003;
    h$ ^= contentId.hashCode();
    h$ *= 1000003;
    h$ ^= contentUri.hashCode();
    h$ *= 1000003;
    h$ ^= contentCreated.hashCode();
    h$ *= 1000003;
    h$ ^= contentExpiratino.hashCode();
    return h$;
  }

}
