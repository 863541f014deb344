/*
 * Keeps one AbuseChDataDownloader per adapter id for the life of this singleton, so the
 * Last-Modified value a downloader remembers carries over between that adapter's refreshes.
 */
package org.zennoren.enterprise.integrations.dataadapters.abusech.util;

import java.nio.file.Path;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

import okhttp3.OkHttpClient;

/**
 * Hands out one downloader per data adapter id, each downloading into its own directory under the
 * node's data directory.
 */
@Singleton
public class AbuseChDataDownloaderFactory {
    private final OkHttpClient httpClient;
    private final Path downloadsDirectory;
    private final Map<String, AbuseChDataDownloader> downloaders = new ConcurrentHashMap<>();

    @Inject
    public AbuseChDataDownloaderFactory(OkHttpClient httpClient, @Named("data_dir") Path dataDir) {
        this.httpClient = httpClient;
        this.downloadsDirectory = dataDir.resolve("abusech");
    }

    public AbuseChDataDownloader getDataDownloader(String adapterId) {
        // computeIfAbsent on the concurrent map creates at most one downloader per id, even when
        // first asked from two threads; id "a1" downloads into <data_dir>/abusech/a1.
        return downloaders.computeIfAbsent(adapterId, id -> new AbuseChDataDownloader(httpClient, downloadsDirectory.resolve(id)));
    }
}
