/*
 * Declares the subscription as an abstract value that Jackson reads through create and writes with
 * NON_NULL inclusion, so a null webhook is left out of the output. contentType and status must be
 * non-null, because the constructor create calls throws NullPointerException otherwise.
 */
package org.zennoren.enterprise.integrations.office365.external.model;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.auto.value.AutoValue;

import javax.annotation.Nullable;

@JsonAutoDetect
@JsonInclude(JsonInclude.Include.NON_NULL)
@AutoValue
public abstract class Subscription {

    public static final String CONTENT_TYPE = "contentType";
    public static final String STATUS = "status";
    public static final String WEBHOOK = "webhook";

    @JsonProperty(CONTENT_TYPE)
    public abstract String contentType();

    @JsonProperty(STATUS)
    public abstract String status();

    /**
     * This is the only optional property; when the input has no webhook key, create receives null
     * and the value keeps it.
     */
    @Nullable
    @JsonProperty(WEBHOOK)
    public abstract Webhook webhook();

    @JsonCreator
    public static Subscription create(@JsonProperty(CONTENT_TYPE) String contentType,
                                      @JsonProperty(STATUS) String status,
                                      @Nullable @JsonProperty(WEBHOOK) Webhook webhook) {
        // The constructor checks contentType and status for null in that order before storing
        // webhook as given.
        return new AutoValue_Subscription(contentType, status, webhook);
    }
}
