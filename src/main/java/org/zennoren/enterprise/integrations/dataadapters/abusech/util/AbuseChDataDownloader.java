package org.zennoren.enterprise.integrations.dataadapters.abusech.util;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Locale;
import java.util.Optional;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.annotation.Nullable;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.apache.commons.io.file.PathUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Downloads an abuse.ch feed for one data adapter into that adapter's own directory and gives the
 * feed's lines. The full exports are zip files holding one CSV file. The feed's Last-Modified time
 * of the last download is kept, so a later download can be skipped while the feed is unchanged.
 */
public class AbuseChDataDownloader {
    private static final Logger LOG = LoggerFactory.getLogger(AbuseChDataDownloader.class);
    private static final int HTTP_NOT_MODIFIED = 304;

    private final OkHttpClient httpClient;
    private final Path downloadDirectory;
    private volatile String lastModified;

    AbuseChDataDownloader(OkHttpClient httpClient, Path downloadDirectory) {
        this.httpClient = httpClient;
        this.downloadDirectory = downloadDirectory;
    }

    /**
     * Downloads the feed whether or not it changed. The caller closes the stream and then calls
     * cleanUpData.
     */
    public Stream<String> getData(String url, boolean zipped) throws IOException {
        return download(url, zipped, null).orElseThrow(() -> new IOException("No data in answer from " + url));
    }

    /**
     * Downloads the feed only if it changed since this downloader's last download; empty when the
     * server answers 304 Not Modified.
     */
    public Optional<Stream<String>> getDataIfModified(String url, boolean zipped) throws IOException {
        return download(url, zipped, lastModified);
    }

    /**
     * Removes the downloaded and unpacked files.
     */
    public void cleanUpData() {
        try {
            if (Files.exists(downloadDirectory)) {
                PathUtils.deleteDirectory(downloadDirectory);
            }
        } catch (IOException e) {
            LOG.warn("Failed to remove downloaded data in [{}]", downloadDirectory, e);
        }
    }

    private Optional<Stream<String>> download(String url, boolean zipped, @Nullable String ifModifiedSince) throws IOException {
        final Request.Builder request = new Request.Builder().url(url).get();
        if (ifModifiedSince != null) {
            request.header("If-Modified-Since", ifModifiedSince);
        }
        try (Response response = httpClient.newCall(request.build()).execute()) {
            if (response.code() == HTTP_NOT_MODIFIED) {
                LOG.debug("Feed [{}] not modified since [{}]", url, ifModifiedSince);
                return Optional.empty();
            }
            if (!response.isSuccessful()) {
                throw new IOException(String.format(Locale.US, "Download of [%s] failed with HTTP status %d", url, response.code()));
            }
            Files.createDirectories(downloadDirectory);
            final Path download = downloadDirectory.resolve(zipped ? "feed.zip" : "feed.csv");
            try (InputStream body = response.body().byteStream()) {
                Files.copy(body, download, StandardCopyOption.REPLACE_EXISTING);
            }
            final Path csvFile = zipped ? unzip(download) : download;
            // Kept only once the download is complete, so a failed one is tried again next time.
            lastModified = response.header("Last-Modified");
            // Blank lines carry no row.
            return Optional.of(Files.lines(csvFile, StandardCharsets.UTF_8).filter(line -> !line.isBlank()));
        }
    }

    /**
     * Unpacks the first file of the zip beside it. The entry's own name is not used as a path.
     */
    private Path unzip(Path zipFile) throws IOException {
        final Path csvFile = zipFile.resolveSibling("feed.csv");
        try (ZipInputStream zip = new ZipInputStream(Files.newInputStream(zipFile))) {
            for (ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry()) {
                if (!entry.isDirectory()) {
                    Files.copy(zip, csvFile, StandardCopyOption.REPLACE_EXISTING);
                    return csvFile;
                }
            }
        }
        throw new IOException("The downloaded zip file holds no file: " + zipFile);
    }
}
