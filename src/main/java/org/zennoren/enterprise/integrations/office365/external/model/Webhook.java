/*
 * Declares the webhook as an abstract value mapped to JSON by the key constants. Jackson builds it
 * through create, and NON_NULL inclusion omits a null status when writing. address, authId and
 * expiration are required, because the constructor create calls throws NullPointerException if any
 * is null.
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
public abstract class Webhook {

    public static final String STATUS = "status";
    public static final String ADDRESS = "address";
    public static final String AUTH_ID = "authId";
    public static final String EXPIRATION = "expiration";

    @JsonProperty(ADDRESS)
    public abstract String address();

    @JsonProperty(AUTH_ID)
    public abstract String authId();

    @JsonProperty(EXPIRATION)
    public abstract String expiration();

    /**
     * status is the only nullable property here; the other three must be present.
     */
    @Nullable
    @JsonProperty(STATUS)
    public abstract String status();

    @JsonCreator
    public static Webhook create(@JsonProperty(ADDRESS) String address,
                                 @JsonProperty(AUTH_ID) String authId,
                                 @JsonProperty(EXPIRATION) String expiration,
                                 @Nullable @JsonProperty(STATUS) String status) {
        // Parameters are passed by position, so the creator order address, authId, expiration,
        // status must match the constructor's.
        return new AutoValue_Webhook(address, authId, expiration, status);
    }
}
