package org.zennoren.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Stand-in for an abuse.ch full export download (ThreatFox, URLhaus): at its path it answers a zip
 * holding the CSV file it is given, as that file is at the time of the request, with the file's
 * modification time as Last-Modified. A request whose If-Modified-Since is not older than that
 * time is answered 304 Not Modified.
 */
public class AbuseChFeeds implements HttpHandler {
    public static final String THREATFOX_HOST = "threatfox.abuse.ch";
    public static final String THREATFOX_PATH = "/export/csv/full/";
    public static final String URLHAUS_HOST = "urlhaus.abuse.ch";
    public static final String URLHAUS_PATH = "/downloads/csv/";

    private final String path;
    private final Path csvFile;

    public AbuseChFeeds(String path, Path csvFile) {
        this.path = path;
        this.csvFile = csvFile;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        if (!"GET".equals(exchange.getRequestMethod()) || !path.equals(exchange.getRequestURI().getPath())) {
            OutsideServers.respond(exchange, 404, "text/plain", ("Not found: " + exchange.getRequestURI()).getBytes());
            return;
        }
        final Instant modified = Files.getLastModifiedTime(csvFile).toInstant().truncatedTo(ChronoUnit.SECONDS);
        final String ifModifiedSince = exchange.getRequestHeaders().getFirst("If-Modified-Since");
        if (ifModifiedSince != null
                && !modified.isAfter(ZonedDateTime.parse(ifModifiedSince, DateTimeFormatter.RFC_1123_DATE_TIME).toInstant())) {
            OutsideServers.respond(exchange, 304, "application/zip", new byte[0]);
            return;
        }
        final ByteArrayOutputStream zipped = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(zipped)) {
            zip.putNextEntry(new ZipEntry(csvFile.getFileName().toString()));
            Files.copy(csvFile, zip);
            zip.closeEntry();
        }
        exchange.getResponseHeaders().set("Last-Modified",
                DateTimeFormatter.RFC_1123_DATE_TIME.format(modified.atZone(ZoneOffset.UTC)));
        OutsideServers.respond(exchange, 200, "application/zip", zipped.toByteArray());
    }
}
