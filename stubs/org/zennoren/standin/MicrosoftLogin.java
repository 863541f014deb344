package org.zennoren.standin;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for Microsoft's login (login.microsoftonline.com) as MSAL uses it for a confidential
 * client with a client secret: instance discovery (GET /common/discovery/instance, the request's
 * host as the only alias) and the tenant's token endpoint (POST /{tenant}/oauth2/v2.0/token with
 * the client_credentials grant). Tokens are issued to the one app registration it is given, for
 * the scope asked; another tenant, client id or secret is refused as Azure AD refuses it. The
 * management API stand-in checks bearer tokens with scopeOf.
 */
public class MicrosoftLogin implements HttpHandler {
    private static final ObjectMapper MAPPER = new ObjectMapper();

    private final String tenantId;
    private final String clientId;
    private final String clientSecret;
    /** Each issued token with the "tenant scope" it was issued for (the resource's .default scope). */
    private final Map<String, String> tokens = new ConcurrentHashMap<>();

    public MicrosoftLogin(String tenantId, String clientId, String clientSecret) {
        this.tenantId = tenantId;
        this.clientId = clientId;
        this.clientSecret = clientSecret;
    }

    /** The "tenant scope" the bearer token of an Authorization header was issued for, or null. */
    public String scopeOf(String authorization) {
        return authorization == null || !authorization.startsWith("Bearer ") ? null : tokens.get(authorization.substring(7));
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        final String path = exchange.getRequestURI().getPath();
        final String host = exchange.getRequestHeaders().getFirst("Host").replaceFirst(":\\d+$", "");
        final Map<String, Object> body = new LinkedHashMap<>();
        int status = 200;
        if ("GET".equals(exchange.getRequestMethod()) && path.equals("/common/discovery/instance")) {
            final String authorize = form(exchange.getRequestURI().getRawQuery()).get("authorization_endpoint");
            final String tenant = authorize.replaceFirst("^https://[^/]+/([^/]+)/.*$", "$1");
            body.put("tenant_discovery_endpoint", "https://" + host + "/" + tenant + "/v2.0/.well-known/openid-configuration");
            body.put("api-version", "1.1");
            body.put("metadata", List.of(Map.of("preferred_network", host, "preferred_cache", host, "aliases", List.of(host))));
        } else if ("POST".equals(exchange.getRequestMethod()) && path.endsWith("/oauth2/v2.0/token")) {
            final Map<String, String> form = form(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            final String tenant = path.split("/")[1];
            // Azure AD leaves out the OpenID scopes MSAL adds; the token is for the resource's .default scope.
            final String audience = Arrays.stream(form.getOrDefault("scope", "").split(" ")).filter(s -> s.endsWith("/.default")).findFirst().orElse(null);
            if (!tenant.equals(tenantId)) {
                status = 400;
                error(body, "invalid_request", 90002, "Tenant '" + tenant + "' not found.");
            } else if (!"client_credentials".equals(form.get("grant_type"))) {
                status = 400;
                error(body, "unsupported_grant_type", 70003, "The app requested an unsupported grant type.");
            } else if (!clientId.equals(form.get("client_id"))) {
                status = 400;
                error(body, "unauthorized_client", 700016, "Application with identifier '" + form.get("client_id") + "' was not found in the directory.");
            } else if (!clientSecret.equals(form.get("client_secret"))) {
                status = 401;
                error(body, "invalid_client", 7000215, "Invalid client secret provided.");
            } else if (audience == null) {
                status = 400;
                error(body, "invalid_scope", 1002012, "The provided value for scope " + form.get("scope") + " is not valid. "
                        + "Client credential flows must have a scope value with /.default suffixed to the resource identifier.");
            } else {
                final String token = UUID.randomUUID().toString();
                tokens.put(token, tenant + " " + audience);
                body.put("token_type", "Bearer");
                body.put("expires_in", 3599);
                body.put("ext_expires_in", 3599);
                body.put("access_token", token);
            }
        } else {
            status = 404;
            error(body, "invalid_request", 90000, "Not found: " + path);
        }
        if (exchange.getRequestHeaders().containsKey("client-request-id")) {
            exchange.getResponseHeaders().set("client-request-id", exchange.getRequestHeaders().getFirst("client-request-id"));
        }
        OutsideServers.respond(exchange, status, "application/json", MAPPER.writeValueAsBytes(body));
    }

    private static void error(Map<String, Object> body, String error, int code, String description) {
        body.put("error", error);
        body.put("error_description", String.format(Locale.US, "AADSTS%d: %s", code, description));
        body.put("error_codes", List.of(code));
    }

    static Map<String, String> form(String encoded) {
        final Map<String, String> values = new LinkedHashMap<>();
        for (String pair : encoded == null ? new String[0] : encoded.split("&")) {
            final String[] kv = pair.split("=", 2);
            values.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        return values;
    }
}
