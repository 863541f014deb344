package org.zennoren.standin;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.OffsetDateTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

/**
 * Stand-in for the BigQuery API (bigquery.googleapis.com) as the Java client calls it: queries
 * (jobs.query) and streaming inserts (tabledata.insertAll). Each table is a JSON file in the given
 * directory named PROJECT.DATASET.TABLE.json, holding its "schema" (as the API describes one) and
 * its "rows" as plain JSON objects; timestamps are ISO-8601 or BigQuery's "yyyy-MM-dd HH:mm:ss"
 * text, in UTC unless they name a zone, and time columns may be integers of microseconds since
 * the epoch. It understands the queries this project sends: all columns of one table (or of the
 * tables a name ending in * begins), rows whose time column is after the parameter @after (if given),
 * ordered by the time column (ascending or DESC), at most the INT64 parameter @limit. Inserted
 * rows are appended to the table's file; columns the schema lacks are dropped when the request
 * ignores unknown values and make the row fail otherwise, as does a value of an INTEGER column that
 * is not a whole number. Every call needs a bearer token handed
 * out by the given token stand-in.
 */
public class BigQueryApi implements HttpHandler {
    private static final ObjectMapper MAPPER = new ObjectMapper();
    private static final Pattern QUERIES = Pattern.compile("/bigquery/v2/projects/([^/]+)/queries");
    private static final Pattern INSERT_ALL = Pattern.compile("/bigquery/v2/projects/([^/]+)/datasets/([^/]+)/tables/([^/]+)/insertAll");
    /**
     * Only this one query shape is understood; any other SQL, which BigQuery itself would run,
     * gets a 400 invalidQuery error here.
     */
    private static final Pattern QUERY = Pattern.compile("SELECT \\* FROM `([\\w-]+\\.[\\w-]+\\.[\\w-]+\\*?)`"
            + "(?: WHERE ([\\w`.]+) > @after)? ORDER BY ([\\w`.]+)( DESC)? LIMIT @limit");

    private final Path tablesDirectory;
    private final GoogleOAuthApi oauth;

    public BigQueryApi(Path tablesDirectory, GoogleOAuthApi oauth) {
        this.tablesDirectory = tablesDirectory;
        this.oauth = oauth;
    }

    @Override
    public synchronized void handle(HttpExchange exchange) throws IOException {
        final String path = exchange.getRequestURI().getPath();
        final Matcher queries = QUERIES.matcher(path);
        final Matcher insertAll = INSERT_ALL.matcher(path);
        if (!oauth.authorizes(exchange.getRequestHeaders().getFirst("Authorization"))) {
            error(exchange, 401, "UNAUTHENTICATED", "unauthorized", "Request had invalid authentication credentials.");
        } else if (!"POST".equals(exchange.getRequestMethod()) || !(queries.matches() || insertAll.matches())) {
            error(exchange, 404, "NOT_FOUND", "notFound", "Not found: " + path);
        } else if (queries.matches()) {
            query(exchange, queries.group(1), body(exchange));
        } else {
            insertAll(exchange, String.join(".", insertAll.group(1), insertAll.group(2), insertAll.group(3)), body(exchange));
        }
    }

    private void query(HttpExchange exchange, String projectId, JsonNode request) throws IOException {
        final Matcher query = QUERY.matcher(request.path("query").asText());
        if (!query.matches()) {
            error(exchange, 400, "INVALID_ARGUMENT", "invalidQuery", "The stand-in does not understand: " + request.path("query").asText());
            return;
        }
        final JsonNode table = table(exchange, query.group(1));
        if (table == null) {
            return;
        }
        String after = null;
        long limit = Long.MAX_VALUE;
        // Only the after and limit parameters are read. Request fields such as maxResults,
        // timeoutMs and dryRun are ignored, and all matching rows come back in one response with
        // no pageToken, whereas BigQuery pages large results.
        for (JsonNode parameter : request.path("queryParameters")) {
            if (parameter.path("name").asText().equals("after")) {
                after = parameter.path("parameterValue").path("value").asText();
            } else if (parameter.path("name").asText().equals("limit")) {
                limit = parameter.path("parameterValue").path("value").asLong();
            }
        }
        final String[] column = query.group(3).replace("`", "").split("\\.");
        final List<JsonNode> rows = new ArrayList<>();
        for (JsonNode row : table.path("rows")) {
            if (after == null || instant(at(row, column)).isAfter(instant(after))) {
                rows.add(row);
            }
        }
        final Comparator<JsonNode> order = Comparator.comparing(row -> instant(at(row, column)));
        rows.sort(query.group(4) == null ? order : order.reversed());

        final boolean int64Timestamps = request.path("formatOptions").path("useInt64Timestamp").asBoolean();
        final ArrayNode answerRows = MAPPER.createArrayNode();
        rows.stream().limit(limit).forEach(row -> answerRows.add(record(table.path("schema").path("fields"), row, int64Timestamps)));
        final ObjectNode answer = MAPPER.createObjectNode().put("kind", "bigquery#queryResponse");
        answer.set("schema", table.path("schema"));
        // The job id is random and the location is always US, whatever the dataset's location. No
        // job is kept, so a later jobs.getQueryResults call for this id gets 404 here.
        answer.putObject("jobReference").put("projectId", projectId).put("jobId", "job_" + UUID.randomUUID()).put("location", "US");
        answer.put("totalRows", String.valueOf(answerRows.size())).put("jobComplete", true).put("cacheHit", false);
        answer.set("rows", answerRows);
        OutsideServers.respond(exchange, 200, "application/json; charset=UTF-8", MAPPER.writeValueAsBytes(answer));
    }

    private void insertAll(HttpExchange exchange, String tableName, JsonNode request) throws IOException {
        final ObjectNode table = (ObjectNode) table(exchange, tableName);
        if (table == null) {
            return;
        }
        final List<String> columns = new ArrayList<>();
        final List<String> integers = new ArrayList<>();
        table.path("schema").path("fields").forEach(field -> {
            columns.add(field.path("name").asText());
            if ("INTEGER".equals(field.path("type").asText())) {
                integers.add(field.path("name").asText());
            }
        });
        final ObjectNode answer = MAPPER.createObjectNode().put("kind", "bigquery#tableDataInsertAllResponse");
        int index = 0;
        // Every valid row is stored even when other rows in the request fail, as if
        // skipInvalidRows were set. BigQuery by default rejects the whole request when any row is
        // invalid. insertId is never read, so resent rows are stored again rather than dropped as
        // duplicates.
        for (JsonNode row : request.path("rows")) {
            final ObjectNode values = ((ObjectNode) row.path("json")).deepCopy();
            final List<String> unknown = new ArrayList<>();
            values.fieldNames().forEachRemaining(name -> {
                if (!columns.contains(name)) {
                    unknown.add(name);
                }
            });
            final String notInteger = integers.stream().filter(name -> values.has(name) && !values.get(name).isNull()
                    && !values.get(name).asText().matches("-?\\d+")).findFirst().orElse(null);
            if (notInteger != null) {
                final ObjectNode error = answer.withArrayProperty("insertErrors").addObject().put("index", index);
                error.putArray("errors").addObject().put("reason", "invalid").put("location", notInteger)
                        .put("message", "Cannot convert value to integer.");
            } else if (request.path("ignoreUnknownValues").asBoolean()) {
                values.remove(unknown);
                table.withArrayProperty("rows").add(values);
            } else if (unknown.isEmpty()) {
                table.withArrayProperty("rows").add(values);
            } else {
                final ObjectNode error = answer.withArrayProperty("insertErrors").addObject().put("index", index);
                error.putArray("errors").addObject().put("reason", "invalid").put("location", unknown.get(0))
                        .put("message", "no such field: " + unknown.get(0) + ".");
            }
            index++;
        }
        MAPPER.writerWithDefaultPrettyPrinter().writeValue(tablesDirectory.resolve(tableName + ".json").toFile(), table);
        OutsideServers.respond(exchange, 200, "application/json; charset=UTF-8", MAPPER.writeValueAsBytes(answer));
    }

    /** A row in the API's form: a list of cells "f", each holding its value "v", in schema order. */
    private static ObjectNode record(JsonNode fields, JsonNode row, boolean int64Timestamps) {
        final ObjectNode record = MAPPER.createObjectNode();
        final ArrayNode cells = record.putArray("f");
        for (JsonNode field : fields) {
            final JsonNode value = row.path(field.path("name").asText());
            if (value.isMissingNode() || value.isNull()) {
                cells.addObject().putNull("v");
            } else if ("REPEATED".equals(field.path("mode").asText())) {
                final ArrayNode list = cells.addObject().putArray("v");
                value.forEach(element -> list.addObject().set("v", value(field, element, int64Timestamps)));
            } else {
                cells.addObject().set("v", value(field, value, int64Timestamps));
            }
        }
        return record;
    }

    private static JsonNode value(JsonNode field, JsonNode value, boolean int64Timestamps) {
        switch (field.path("type").asText()) {
            case "RECORD":
            case "STRUCT":
                return record(field.path("fields"), value, int64Timestamps);
            case "TIMESTAMP":
                final long micros = ChronoUnit.MICROS.between(Instant.EPOCH, instant(value.asText()));
                return MAPPER.getNodeFactory().textNode(int64Timestamps ? String.valueOf(micros)
                        : BigDecimal.valueOf(micros, 6).toPlainString());
            default:
                return MAPPER.getNodeFactory().textNode(value.isValueNode() ? value.asText() : value.toString());
        }
    }

    private static String at(JsonNode row, String[] path) {
        JsonNode node = row;
        for (String name : path) {
            node = node.path(name);
        }
        return node.asText();
    }

    private static Instant instant(String text) {
        if (text.matches("-?\\d+")) {
            return Instant.EPOCH.plus(Long.parseLong(text), ChronoUnit.MICROS);
        }
        final String iso = text.trim().replace(' ', 'T');
        return OffsetDateTime.parse(iso.matches(".*(Z|[+-]\\d\\d:\\d\\d)$") ? iso : iso + "Z").toInstant();
    }

    private JsonNode table(HttpExchange exchange, String name) throws IOException {
        final List<Path> files = new ArrayList<>();
        try (DirectoryStream<Path> found = Files.newDirectoryStream(tablesDirectory, name + ".json")) {
            found.forEach(files::add);
        }
        if (files.isEmpty()) {
            final String[] parts = name.split("\\.");
            error(exchange, 404, "NOT_FOUND", "notFound", String.format(Locale.US, "Not found: Table %s:%s.%s was not found in location US",
                    parts[0], parts[1], parts[2]));
            return null;
        }
        final ObjectNode table = (ObjectNode) MAPPER.readTree(files.get(0).toFile());
        for (Path file : files.subList(1, files.size())) {
            MAPPER.readTree(file.toFile()).path("rows").forEach(table.withArrayProperty("rows")::add);
        }
        return table;
    }

    private static JsonNode body(HttpExchange exchange) throws IOException {
        final byte[] bytes = exchange.getRequestBody().readAllBytes();
        try (InputStream in = "gzip".equalsIgnoreCase(exchange.getRequestHeaders().getFirst("Content-Encoding"))
                ? new GZIPInputStream(new ByteArrayInputStream(bytes)) : new ByteArrayInputStream(bytes)) {
            return MAPPER.readTree(in);
        }
    }

    private static void error(HttpExchange exchange, int code, String status, String reason, String message) throws IOException {
        final ObjectNode error = MAPPER.createObjectNode();
        error.putObject("error").put("code", code).put("message", message).put("status", status)
                .putArray("errors").addObject().put("message", message).put("domain", "global").put("reason", reason);
        OutsideServers.respond(exchange, code, "application/json; charset=UTF-8", MAPPER.writeValueAsBytes(error));
    }
}
