package org.zennoren.standin;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPairGenerator;
import java.security.PublicKey;
import java.security.Signature;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.RSAPublicKeySpec;
import java.time.Instant;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for Google's OAuth 2.0 token endpoint (POST https://oauth2.googleapis.com/token): a
 * service account trades a JWT signed with its key for an access token. The service accounts are
 * those of the credentials files it is given; the JWT must be signed (RS256) by the account it
 * names as issuer, addressed to this endpoint and not expired. The tokens it hands out are what the
 * other Google stand-ins accept.
 */
public class GoogleOAuthApi implements HttpHandler {
    public static final String TOKEN_URI = "https://oauth2.googleapis.com/token";
    private static final ObjectMapper MAPPER = new ObjectMapper();

    private final Map<String, PublicKey> accounts = new HashMap<>();
    private final Set<String> tokens = ConcurrentHashMap.newKeySet();

    public GoogleOAuthApi(Path... credentialsFiles) throws Exception {
        for (Path file : credentialsFiles) {
            final JsonNode credentials = MAPPER.readTree(file.toFile());
            final String pem = credentials.path("private_key").asText().replaceAll("-----[A-Z ]+-----|\\s", "");
            final KeyFactory rsa = KeyFactory.getInstance("RSA");
            final RSAPrivateCrtKey key = (RSAPrivateCrtKey) rsa.generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(pem)));
            accounts.put(credentials.path("client_email").asText(),
                    rsa.generatePublic(new RSAPublicKeySpec(key.getModulus(), key.getPublicExponent())));
        }
    }

    /** Writes a service account's credentials file, with a new RSA key, that this stand-in can be given. */
    public static Path writeCredentials(Path file) throws Exception {
        final KeyPairGenerator rsa = KeyPairGenerator.getInstance("RSA");
        rsa.initialize(2048);
        MAPPER.writeValue(file.toFile(), Map.of("type", "service_account", "project_id", "proj", "private_key_id", "k1",
                "private_key", "-----BEGIN PRIVATE KEY-----\n" + Base64.getMimeEncoder().encodeToString(rsa.generateKeyPair().getPrivate().getEncoded())
                        + "\n-----END PRIVATE KEY-----\n", "client_email", "reader@proj.iam.gserviceaccount.com",
                "client_id", "1", "token_uri", TOKEN_URI));
        return file;
    }

    /** Whether the bearer token of an Authorization header was handed out here. */
    public boolean authorizes(String authorization) {
        return authorization != null && authorization.startsWith("Bearer ") && tokens.contains(authorization.substring(7));
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        final Map<String, String> form = new HashMap<>();
        for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
            final String[] kv = pair.split("=", 2);
            form.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        if (!"POST".equals(exchange.getRequestMethod()) || !"/token".equals(exchange.getRequestURI().getPath())
                || !"urn:ietf:params:oauth:grant-type:jwt-bearer".equals(form.get("grant_type"))) {
            error(exchange, "unsupported_grant_type", "Invalid grant_type: " + form.get("grant_type"));
            return;
        }
        final String[] jwt = form.getOrDefault("assertion", "").split("\\.");
        try {
            final JsonNode claims = MAPPER.readTree(Base64.getUrlDecoder().decode(jwt[1]));
            final PublicKey key = accounts.get(claims.path("iss").asText());
            final Signature signature = Signature.getInstance("SHA256withRSA");
            if (key != null) {
                signature.initVerify(key);
                signature.update((jwt[0] + "." + jwt[1]).getBytes(StandardCharsets.US_ASCII));
            }
            if (key == null || !signature.verify(Base64.getUrlDecoder().decode(jwt[2]))) {
                error(exchange, "invalid_grant", "Invalid JWT Signature.");
            } else if (!TOKEN_URI.equals(claims.path("aud").asText())
                    || claims.path("exp").asLong() < Instant.now().getEpochSecond()) {
                error(exchange, "invalid_grant", "Invalid JWT: Token must be a short-lived token and in a reasonable timeframe.");
            } else {
                final String token = "ya29.standin-" + UUID.randomUUID();
                tokens.add(token);
                OutsideServers.respond(exchange, 200, "application/json; charset=utf-8", MAPPER.writeValueAsBytes(
                        Map.of("access_token", token, "expires_in", 3599, "token_type", "Bearer")));
            }
        } catch (ArrayIndexOutOfBoundsException | IllegalArgumentException | IOException | GeneralSecurityException e) {
            error(exchange, "invalid_grant", "Invalid JWT: " + e.getMessage());
        }
    }

    private static void error(HttpExchange exchange, String error, String description) throws IOException {
        OutsideServers.respond(exchange, 400, "application/json; charset=utf-8",
                MAPPER.writeValueAsBytes(Map.of("error", error, "error_description", description)));
    }
}
