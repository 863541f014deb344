package org.zennoren.standin;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.nio.file.Path;

/**
 * Stand-in for the GreyNoise API (api.greynoise.io): the IP context and RIOT calls, answered from
 * a JSON file of IPs, each with its "context" (as the API has seen it) and/or its "riot" entry. A
 * request must carry the given API key in its "key" header, or it gets 401. An IP without a
 * context entry is answered as not seen; an IP without a RIOT entry gets 404, not in RIOT.
 */
public class GreyNoiseApi implements HttpHandler {
    private static final String CONTEXT_PATH = "/v2/noise/context/";
    private static final String RIOT_PATH = "/v2/riot/";

    private final ObjectMapper mapper = new ObjectMapper();
    private final JsonNode ips;
    private final String apiKey;

    public GreyNoiseApi(Path ipsFile, String apiKey) throws IOException {
        this.ips = mapper.readTree(ipsFile.toFile());
        this.apiKey = apiKey;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        final String path = exchange.getRequestURI().getPath();
        if (!apiKey.equals(exchange.getRequestHeaders().getFirst("key"))) {
            json(exchange, 401, mapper.createObjectNode().put("error", "invalid API key"));
        } else if (path.startsWith(CONTEXT_PATH)) {
            final String ip = path.substring(CONTEXT_PATH.length());
            final JsonNode context = ips.path(ip).get("context");
            final ObjectNode answer = mapper.createObjectNode().put("ip", ip).put("seen", context != null);
            json(exchange, 200, context == null ? answer : answer.setAll((ObjectNode) context));
        } else if (path.startsWith(RIOT_PATH)) {
            final String ip = path.substring(RIOT_PATH.length());
            final JsonNode riot = ips.path(ip).get("riot");
            final ObjectNode answer = mapper.createObjectNode().put("ip", ip).put("riot", riot != null);
            json(exchange, riot == null ? 404 : 200, riot == null ? answer : answer.setAll((ObjectNode) riot));
        } else {
            json(exchange, 404, mapper.createObjectNode().put("error", "not found"));
        }
    }

    private void json(HttpExchange exchange, int status, JsonNode body) throws IOException {
        OutsideServers.respond(exchange, status, "application/json", mapper.writeValueAsBytes(body));
    }
}
