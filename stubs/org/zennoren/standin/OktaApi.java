package org.zennoren.standin;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.time.Instant;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * Stand-in for Okta's system log API (GET /api/v1/logs), answered from a JSON file of log events
 * that is read on every call: the SSWS API key is checked, events are filtered by since/until and
 * the q keywords, sorted by their published time and cut into pages of limit events, each page
 * linking the next one with a Link header and an after cursor as Okta does.
 */
public class OktaApi implements HttpHandler {
    private static final ObjectMapper MAPPER = new ObjectMapper();

    private final Path eventsFile;
    private final String apiKey;
    private final int defaultLimit;

    public OktaApi(Path eventsFile, String apiKey, int defaultLimit) {
        this.eventsFile = eventsFile;
        this.apiKey = apiKey;
        this.defaultLimit = defaultLimit;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        if (!"GET".equals(exchange.getRequestMethod()) || !"/api/v1/logs".equals(exchange.getRequestURI().getPath())) {
            error(exchange, 404, "E0000007", "Not found: Resource not found: " + exchange.getRequestURI().getPath());
            return;
        }
        if (!("SSWS " + apiKey).equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
            error(exchange, 401, "E0000011", "Invalid token provided");
            return;
        }
        // The filter parameter that Okta evaluates is ignored here, so only since, until, q,
        // sortOrder, after and limit narrow the result.
        final Map<String, String> params = query(exchange.getRequestURI().getRawQuery());
        // With no since given, every earlier event counts here, whereas Okta defaults since to
        // seven days before until.
        final Instant since = instant(params.get("since"), Instant.MIN);
        final Instant until = instant(params.get("until"), Instant.MAX);
        final String[] keywords = params.getOrDefault("q", "").toLowerCase(Locale.ENGLISH).split("\\s+");

        final List<JsonNode> events = new ArrayList<>();
        for (JsonNode event : MAPPER.readTree(eventsFile.toFile())) {
            final Instant published = Instant.parse(event.path("published").asText());
            final String text = texts(event, new StringBuilder()).toString();
            boolean matches = !published.isBefore(since) && published.isBefore(until);
            for (String keyword : keywords) {
                matches &= text.contains(keyword);
            }
            if (matches) {
                events.add(event);
            }
        }
        Comparator<JsonNode> order = Comparator.comparing(e -> Instant.parse(e.path("published").asText()));
        events.sort("DESCENDING".equals(params.get("sortOrder")) ? order.reversed() : order);

        // The after cursor is the uuid of the last event of the page before.
        int from = 0;
        for (int i = 0; i < events.size(); i++) {
            if (events.get(i).path("uuid").asText().equals(params.get("after"))) {
                from = i + 1;
            }
        }
        // Okta caps limit at 1000, while this stub takes any value as given.
        final int limit = params.containsKey("limit") ? Integer.parseInt(params.get("limit")) : defaultLimit;
        final List<JsonNode> page = events.subList(from, Math.min(events.size(), from + limit));

        final String base = "https://" + exchange.getRequestHeaders().getFirst("Host") + "/api/v1/logs?";
        exchange.getResponseHeaders().add("Link", "<" + base + exchange.getRequestURI().getRawQuery() + ">; rel=\"self\"");
        // Here only a page with more events after it gets a next link, whereas Okta also gives one
        // to a polling request without until, even when no events follow.
        if (from + page.size() < events.size()) {
            params.put("after", page.get(page.size() - 1).path("uuid").asText());
            exchange.getResponseHeaders().add("Link", "<" + base + params.entrySet().stream()
                    .map(p -> p.getKey() + "=" + URLEncoder.encode(p.getValue(), StandardCharsets.UTF_8))
                    .collect(Collectors.joining("&")) + ">; rel=\"next\"");
        }
        OutsideServers.respond(exchange, 200, "application/json", MAPPER.writeValueAsBytes(page));
    }

    private static Map<String, String> query(String rawQuery) {
        final Map<String, String> params = new LinkedHashMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                final String[] kv = pair.split("=", 2);
                final String value = kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "";
                if (!value.isEmpty()) {
                    params.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), value);
                }
            }
        }
        return params;
    }

    private static Instant instant(String value, Instant absent) {
        return value == null ? absent : OffsetDateTime.parse(value).toInstant();
    }

    /** The event's values (not its keys), lower-cased, for the keyword search. */
    private static StringBuilder texts(JsonNode node, StringBuilder out) {
        if (node.isContainerNode()) {
            node.forEach(child -> texts(child, out));
        } else {
            out.append(node.asText().toLowerCase(Locale.ENGLISH)).append(' ');
        }
        return out;
    }

    private static void error(HttpExchange exchange, int status, String code, String summary) throws IOException {
        final Map<String, Object> body = new LinkedHashMap<>();
        body.put("errorCode", code);
        body.put("errorSummary", summary);
        body.put("errorLink", code);
        body.put("errorId", "oae" + Long.toHexString(System.nanoTime()));
        body.put("errorCauses", List.of());
        OutsideServers.respond(exchange, status, "application/json", MAPPER.writeValueAsBytes(body));
    }
}
