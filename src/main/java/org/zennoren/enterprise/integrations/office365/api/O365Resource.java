/*
 * Three POST endpoints under /o365 each take a TenantRequest body. Each hands call a label for the
 * error text and a function to run on a client built fresh from that body. call decides every
 * outcome: a non-null result is returned as the response, while a null result or a
 * RuntimeException becomes a 400 response whose JSON body holds a single message. Start and stop
 * are also marked with audit event types.
 */
package org.zennoren.enterprise.integrations.office365.api;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.google.auto.value.AutoValue;
import com.google.common.base.Throwables;
import com.google.common.collect.ImmutableMap;

import java.util.List;
import java.util.Locale;
import java.util.function.Function;

import javax.inject.Inject;
import javax.ws.rs.Consumes;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.graylog2.audit.jersey.AuditEvent;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.zennoren.enterprise.integrations.audit.EnterpriseIntegrationsAuditEventTypes;
import org.zennoren.enterprise.integrations.office365.external.O365Client;
import org.zennoren.enterprise.integrations.office365.external.O365ClientFactory;
import org.zennoren.enterprise.integrations.office365.external.model.O365ContentType;
import org.zennoren.enterprise.integrations.office365.external.model.O365Endpoints;
import org.zennoren.enterprise.integrations.office365.external.model.Subscription;

/**
 * What the Office 365 input's setup asks of a tenant, with the tenant credentials and endpoint in
 * the request body: its subscriptions, and starting or stopping one content type's subscription.
 * A call Office 365 refuses (a wrong client secret among them) is answered 400 with the reason.
 */
@Path("/o365")
@Consumes(MediaType.APPLICATION_JSON)
@Produces(MediaType.APPLICATION_JSON)
public class O365Resource {
    private static final Logger LOG = LoggerFactory.getLogger(O365Resource.class);

    private final O365ClientFactory clientFactory;

    @Inject
    public O365Resource(O365ClientFactory clientFactory) {
        this.clientFactory = clientFactory;
    }

    @POST
    @Path("/subscriptions")
    public List<Subscription> getSubscriptions(TenantRequest request) {
        return call(request, "list the subscriptions", O365Client::getSubscriptions);
    }

    @POST
    @Path("/subscriptions/{content_type}/start")
    @AuditEvent(type = EnterpriseIntegrationsAuditEventTypes.O365_SUBSCRIPTION_START)
    public Subscription startSubscription(@PathParam("content_type") O365ContentType contentType, TenantRequest request) {
        // The content type in the path picks both the subscription acted on and the name used in
        // an error.
        return call(request, "start the " + contentType.apiString() + " subscription", client -> client.startSubscription(contentType));
    }

    @POST
    @Path("/subscriptions/{content_type}/stop")
    @AuditEvent(type = EnterpriseIntegrationsAuditEventTypes.O365_SUBSCRIPTION_STOP)
    public void stopSubscription(@PathParam("content_type") O365ContentType contentType, TenantRequest request) {
        // stopSubscription answers a boolean, so false is turned into null to make call report it
        // as refused. The TRUE returned on success is discarded by this void method.
        call(request, "stop the " + contentType.apiString() + " subscription", client -> client.stopSubscription(contentType) ? Boolean.TRUE : null);
    }

    /**
     * Runs the call on a client for the request's tenant; a failure or an answer Office 365
     * refused (no result) is answered 400.
     */
    private <T> T call(TenantRequest request, String action, Function<O365Client, T> call) {
        // Kept only when the call returns null without throwing; an exception replaces it with the
        // root cause's message.
        String reason = "Office 365 refused the request";
        try {
            // The client is built inside the try, so a failure while building it, such as a
            // malformed tenant id, is answered 400 like a failed call.
            final T result = call.apply(clientFactory.create(request.tenantId(), request.clientId(), request.clientSecret(), request.endpoint()));
            if (result != null) {
                return result;
            }
        } catch (RuntimeException e) {
            LOG.warn("Office 365 call failed", e);
            // The root cause gives the innermost message. For a malformed tenant id, the factory
            // wraps a MalformedURLException in an IllegalArgumentException, and the
            // MalformedURLException's message is the one reported.
            reason = Throwables.getRootCause(e).getMessage();
        }
        // The message names the action and the tenant id; the client secret is not included.
        final String message = String.format(Locale.US, "Cannot %s for tenant %s: %s", action, request.tenantId(), reason);
        // Throwing a WebApplicationException with a built response makes JAX-RS send that
        // response, with its status and JSON body, as the answer.
        throw new WebApplicationException(Response.status(Response.Status.BAD_REQUEST)
                .entity(ImmutableMap.of("message", message)).type(MediaType.APPLICATION_JSON).build());
    }

    /**
     * The tenant credentials and endpoint a call is made with.
     */
    @AutoValue
    @JsonDeserialize(builder = TenantRequest.Builder.class)
    public abstract static class TenantRequest {
        private static final String FIELD_TENANT_ID = "tenant_id";
        private static final String FIELD_CLIENT_ID = "client_id";
        private static final String FIELD_CLIENT_SECRET = "client_secret";
        private static final String FIELD_ENDPOINT = "endpoint";

        @JsonProperty(FIELD_TENANT_ID)
        public abstract String tenantId();

        @JsonProperty(FIELD_CLIENT_ID)
        public abstract String clientId();

        @JsonProperty(FIELD_CLIENT_SECRET)
        public abstract String clientSecret();

        @JsonProperty(FIELD_ENDPOINT)
        public abstract O365Endpoints endpoint();

        @AutoValue.Builder
        public abstract static class Builder {
            @JsonCreator
            public static Builder create() {
                // Only the endpoint has a default, ENTERPRISE. AutoValue's build() throws if the
                // tenant id, client id or client secret is unset, so a body missing one fails
                // while it is being read, before any client is built.
                return new AutoValue_O365Resource_TenantRequest.Builder().endpoint(O365Endpoints.ENTERPRISE);
            }

            @JsonProperty(FIELD_TENANT_ID)
            public abstract Builder tenantId(String tenantId);

            @JsonProperty(FIELD_CLIENT_ID)
            public abstract Builder clientId(String clientId);

            @JsonProperty(FIELD_CLIENT_SECRET)
            public abstract Builder clientSecret(String clientSecret);

            @JsonProperty(FIELD_ENDPOINT)
            public abstract Builder endpoint(O365Endpoints endpoint);

            public abstract TenantRequest build();
        }
    }
}
