package org.zennoren.standin;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * Stand-in for the Office 365 Management Activity API (manage.office.com,
 * /api/v1.0/{tenant}/activity/feed/...), answered from a JSON file of audit records per content
 * type ({"Audit.Exchange": [records], ...}) read on every call; each record is one content blob,
 * created at its CreationTime (UTC) with its Id as content id. Every call needs a bearer token
 * MicrosoftLogin issued for the tenant and this host's scope. Subscriptions are kept as started
 * and stopped; content of a content type with an enabled subscription is listed by its creation
 * time (startTime inclusive, endTime exclusive, the last 24 hours when neither is given), in pages
 * of pageSize linked by the NextPageUri header; content is fetched by id.
 */
public class O365ManagementApi implements HttpHandler {
    private static final ObjectMapper MAPPER = new ObjectMapper();

    private final Path recordsFile;
    private final MicrosoftLogin login;
    private final int pageSize;
    /**
     * Subscriptions are kept in memory for all tenants together, so starting a content type for
     * one tenant enables it for every tenant, unlike the real API, where each tenant has its own
     * subscriptions.
     */
    private final Map<String, String> subscriptions = new LinkedHashMap<>();

    public O365ManagementApi(Path recordsFile, MicrosoftLogin login, int pageSize) {
        this.recordsFile = recordsFile;
        this.login = login;
        this.pageSize = pageSize;
    }

    @Override
    public synchronized void handle(HttpExchange exchange) throws IOException {
        final String host = exchange.getRequestHeaders().getFirst("Host").replaceFirst(":\\d+$", "");
        final String[] path = exchange.getRequestURI().getPath().split("/", 7);
        if (path.length < 7 || !path[2].equals("v1.0") || !path[4].equals("activity") || !path[5].equals("feed")) {
            error(exchange, 404, "AF50000", "Not found");
            return;
        }
        final String tenant = path[3];
        final String call = exchange.getRequestMethod() + " " + path[6];
        if (!(tenant + " https://" + host + "/.default").equals(login.scopeOf(exchange.getRequestHeaders().getFirst("Authorization")))) {
            error(exchange, 401, "AF10001", "Authorization has been denied for this request.");
            return;
        }
        final Map<String, String> query = MicrosoftLogin.form(exchange.getRequestURI().getRawQuery());
        final String contentType = query.get("contentType");
        final boolean enabled = "enabled".equals(subscriptions.get(contentType));
        final String feed = "https://" + host + "/api/v1.0/" + tenant + "/activity/feed/";
        // The request body, which the real API reads for an optional webhook, is ignored here.
        if (call.equals("POST subscriptions/start")) {
            if (enabled) {
                error(exchange, 400, "AF20024", "The subscription is already enabled. No property change.");
            } else {
                subscriptions.put(contentType, "enabled");
                json(exchange, Map.of("contentType", contentType, "status", "enabled"), Map.of());
            }
        } else if (call.equals("POST subscriptions/stop")) {
            if (enabled) {
                subscriptions.put(contentType, "disabled");
                OutsideServers.respond(exchange, 200, "application/json", new byte[0]);
            } else {
                error(exchange, 400, "AF20022", "No subscription found for the specified content type");
            }
        } else if (call.equals("GET subscriptions/list")) {
            json(exchange, subscriptions.entrySet().stream().map(s -> Map.of("contentType", s.getKey(), "status", s.getValue())).toList(), Map.of());
        } else if (call.equals("GET subscriptions/content")) {
            if (!enabled) {
                error(exchange, 400, "AF20022", "No subscription found for the specified content type");
                return;
            }
            // A request that gives only one of startTime and endTime is answered here with the
            // other one filled in, while the real API rejects it with the AF20055 error.
            final Instant end = query.containsKey("endTime") ? utc(query.get("endTime")) : Instant.now();
            final Instant start = query.containsKey("startTime") ? utc(query.get("startTime")) : end.minus(Duration.ofHours(24));
            if (start.isBefore(end.minus(Duration.ofHours(24))) || start.isBefore(Instant.now().minus(Duration.ofDays(7)))) {
                error(exchange, 400, "AF20055", "Start time and end time must both be specified (or both omitted) and must be less than "
                        + "or equal to 24 hours apart, with the start time no more than 7 days in the past.");
                return;
            }
            final List<Map<String, String>> contents = new ArrayList<>();
            for (JsonNode record : MAPPER.readTree(recordsFile.toFile()).path(contentType)) {
                final Instant created = utc(record.path("CreationTime").asText());
                if (!created.isBefore(start) && created.isBefore(end)) {
                    final String id = record.path("Id").asText();
                    contents.add(Map.of("contentType", contentType, "contentId", id, "contentUri", feed + "audit/" + id,
                            "contentCreated", created.toString(), "contentExpiration", created.plus(Duration.ofDays(7)).toString()));
                }
            }
            contents.sort(Comparator.comparing(c -> c.get("contentCreated")));
            final int from = Integer.parseInt(query.getOrDefault("nextPage", "0"));
            final Map<String, String> headers = new LinkedHashMap<>();
            if (from + pageSize < contents.size()) {
                query.put("nextPage", String.valueOf(from + pageSize));
                headers.put("NextPageUri", feed + "subscriptions/content?" + query.entrySet().stream()
                        .map(q -> q.getKey() + "=" + URLEncoder.encode(q.getValue(), StandardCharsets.UTF_8)).collect(Collectors.joining("&")));
            }
            json(exchange, contents.subList(Math.min(from, contents.size()), Math.min(from + pageSize, contents.size())), headers);
        } else if (exchange.getRequestMethod().equals("GET") && path[6].startsWith("audit/")) {
            // Content is served here however old its records are, whereas the real API stops
            // serving a blob once its contentExpiration has passed.
            final String id = path[6].substring("audit/".length());
            final List<JsonNode> records = new ArrayList<>();
            MAPPER.readTree(recordsFile.toFile()).forEach(type -> type.forEach(r -> {
                if (r.path("Id").asText().equals(id)) {
                    records.add(r);
                }
            }));
            if (records.isEmpty()) {
                error(exchange, 404, "AF20051", "Content requested with the key " + id + " has already expired.");
            } else {
                json(exchange, records, Map.of());
            }
        } else {
            error(exchange, 404, "AF50000", "Not found");
        }
    }

    private static Instant utc(String time) {
        return LocalDateTime.parse(time.replaceFirst("Z$", "")).toInstant(ZoneOffset.UTC);
    }

    private static void json(HttpExchange exchange, Object body, Map<String, String> headers) throws IOException {
        headers.forEach((k, v) -> exchange.getResponseHeaders().set(k, v));
        OutsideServers.respond(exchange, 200, "application/json", MAPPER.writeValueAsBytes(body));
    }

    private static void error(HttpExchange exchange, int status, String code, String message) throws IOException {
        OutsideServers.respond(exchange, status, "application/json",
                MAPPER.writeValueAsBytes(Map.of("error", Map.of("code", code, "message", message))));
    }
}
