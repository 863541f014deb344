/*
 * Declares the content record as an abstract value with five string properties whose JSON keys
 * come from the constants. Jackson reads it through the create factory, which hands the arguments
 * on to AutoValue_ContentRecord. A key absent from the input reaches create as null under
 * Jackson's default handling, and construction then fails with NullPointerException.
 */
package org.zennoren.enterprise.integrations.office365.external.model;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.auto.value.AutoValue;

@JsonAutoDetect
@AutoValue
public abstract class ContentRecord {

    /**
     * These key names are shared by the accessor annotations and the creator parameters, so
     * reading and writing use the same JSON keys.
     */
    public static final String CONTENT_TYPE = "contentType";
    public static final String CONTENT_ID = "contentId";
    public static final String CONTENT_URI = "contentUri";
    public static final String CONTENT_CREATED = "contentCreated";
    public static final String CONTENT_EXPIRATION = "contentExpiration";

    @JsonProperty(CONTENT_TYPE)
    public abstract String contentType();

    @JsonProperty(CONTENT_ID)
    public abstract String contentId();

    @JsonProperty(CONTENT_URI)
    public abstract String contentUri();

    @JsonProperty(CONTENT_CREATED)
    public abstract String contentCreated();

    /**
     * The accessor name differs from its JSON key; serialization uses CONTENT_EXPIRATION.
     */
    @JsonProperty(CONTENT_EXPIRATION)
    public abstract String contentExpiratino();

    @JsonCreator
    public static ContentRecord create(@JsonProperty(CONTENT_TYPE) String contentType,
                                       @JsonProperty(CONTENT_ID) String contentId,
                                       @JsonProperty(CONTENT_URI) String contentUri,
                                       @JsonProperty(CONTENT_CREATED) String contentCreated,
                                       @JsonProperty(CONTENT_EXPIRATION) String contentExpiration) {
        // Arguments are passed by position, so contentExpiration must stay last to fill the
        // contentExpiratino field.
        return new AutoValue_ContentRecord(contentType, contentId, contentUri, contentCreated, contentExpiration);
    }
}
