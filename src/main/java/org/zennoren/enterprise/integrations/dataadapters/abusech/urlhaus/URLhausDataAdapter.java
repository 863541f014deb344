/*
 * Loads the URLhaus CSV feed into a lookup storage keyed by URL and answers lookups from that
 * storage. On the master, doStart checks the refresh interval, initialises and empties the
 * storage, then loads the whole feed. doRefresh reloads only when the downloader returns data. It
 * stamps every row with one time, deletes older rows, purges caches and posts an update event.
 * When case-insensitive lookup is on, populateDB and doGet lowercase keys the same way, so the two
 * must stay in step.
 */
package org.zennoren.enterprise.integrations.dataadapters.abusech.urlhaus;

import au.com.bytecode.opencsv.CSVParser;

import com.codahale.metrics.MetricRegistry;
import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.google.auto.value.AutoValue;
import com.google.common.collect.Lists;
import com.google.common.eventbus.EventBus;
import com.google.common.primitives.Ints;
import com.google.inject.assistedinject.Assisted;

import java.io.IOException;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Stream;

import javax.inject.Inject;
import javax.validation.constraints.Min;

import org.zennoren.enterprise.integrations.dataadapters.abusech.util.AbuseChDataDownloader;
import org.zennoren.enterprise.integrations.dataadapters.abusech.util.AbuseChDataDownloaderFactory;
import org.zennoren.enterprise.integrations.dataadapters.db.LookupStorage;
import org.zennoren.enterprise.integrations.dataadapters.db.LookupStorageFactory;
import org.zennoren.enterprise.integrations.dataadapters.dto.LookupStorageDto;
import org.graylog2.cluster.NodeNotFoundException;
import org.graylog2.cluster.NodeService;
import org.graylog2.jackson.TypeReferences;
import org.graylog2.lookup.db.DBDataAdapterService;
import org.graylog2.lookup.events.AdapterSharedStoresUpdated;
import org.graylog2.plugin.ServerStatus;
import org.graylog2.plugin.Tools;
import org.graylog2.plugin.lookup.LookupCachePurge;
import org.graylog2.plugin.lookup.LookupDataAdapter;
import org.graylog2.plugin.lookup.LookupDataAdapterConfiguration;
import org.graylog2.plugin.lookup.LookupResult;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.Duration;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Lookup adapter backed by the URLhaus full CSV export, keyed by URL. Only the master node
 * downloads and stores the feed. Every node answers lookups from the storage.
 */
public class URLhausDataAdapter extends LookupDataAdapter {
    private static final Logger LOG = LoggerFactory.getLogger(URLhausDataAdapter.class);

    public static final String NAME = "urlhaus";
    private static final int MINIMUM_REFRESH_SECONDS = 60 * 60;
    /**
     * Rows reach storage in groups of this size, so the streamed feed is never held in memory as a
     * whole.
     */
    private static final int MONGO_INSERT_BATCH_SIZE = 1000;
    /**
     * URLs added longer ago than this many days are dropped unless older URLs are included.
     */
    private static final int MAXIMUM_AGE_DAYS = 90;

    /**
     * The ZZ part lets the literal Z that parseLine appends parse as a zero offset, so the feed's
     * timestamps, which carry no zone, are read as UTC.
     */
    private static final DateTimeFormatter DATE_TIME_FORMATTER = DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ssZZ");
    private static final String FULL_FEED_URL = "https://urlhaus.abuse.ch/downloads/csv/";

    private final Config config;
    private final AbuseChDataDownloader dataDownloader;
    private final LookupStorage mongoStorage;
    private final DBDataAdapterService dataAdapterService;
    private final ServerStatus serverStatus;
    private final NodeService nodeService;
    private final ObjectMapper objectMapper;
    private final CSVParser csvParser;
    private final EventBus eventBus;

    @Inject
    public URLhausDataAdapter(@Assisted("id") String id,
                              @Assisted("name") String name,
                              @Assisted LookupDataAdapterConfiguration config,
                              MetricRegistry metricRegistry,
                              AbuseChDataDownloaderFactory dataDownloaderFactory,
                              DBDataAdapterService dataAdapterService,
                              LookupStorageFactory mongoStorageFactory,
                              ServerStatus serverStatus,
                              NodeService nodeService,
                              CSVParser csvParser,
                              ObjectMapper objectMapper,
                              EventBus eventBus) {
        super(id, name, config, metricRegistry);
        this.config = (Config) config;
        // The downloader is looked up by adapter id, and its downloaded data is removed through
        // cleanUpData after each load.
        this.dataDownloader = dataDownloaderFactory.getDataDownloader(id);
        this.csvParser = csvParser;
        this.dataAdapterService = dataAdapterService;
        this.mongoStorage = mongoStorageFactory.getStorage(this);
        this.serverStatus = serverStatus;
        this.nodeService = nodeService;
        this.objectMapper = objectMapper;
        this.eventBus = eventBus;
    }

    @Override
    public void doStart() throws Exception {
        LOG.debug("Starting abuse.ch URLhaus data adapter");
        // A node that is not master, or that the node service does not know, returns before the
        // interval check. So a too-small interval only makes the start fail on the master.
        if (!shouldHandleUpdates()) {
            return;
        }
        // Applies the config's @Min rule again at start time, before any storage is touched.
        if (config.refreshInterval() < MINIMUM_REFRESH_SECONDS) {
            throw new IllegalStateException("Refresh interval setting cannot be smaller than " + MINIMUM_REFRESH_SECONDS);
        }
        this.mongoStorage.init();
        // Start always reloads from an empty table.
        this.mongoStorage.purgeTable();
        // The try and finally close the stream and clean up the download even when loading throws.
        // The exception still makes the start fail.
        try (Stream<String> csvData = dataDownloader.getData(FULL_FEED_URL, true)) {
            this.populateDB(csvData, Tools.nowUTC());
        } finally {
            dataDownloader.cleanUpData();
        }
    }

    @Override
    public Duration refreshInterval() {
        // saturatedCast clamps a long above Integer.MAX_VALUE to that maximum instead of wrapping.
        // For example, 3,000,000,000 seconds becomes 2,147,483,647.
        return Duration.standardSeconds(Ints.saturatedCast(config.refreshInterval()));
    }

    @Override
    protected void doRefresh(LookupCachePurge cachePurge) throws Exception {
        // Only the master reloads. Other nodes keep answering from the shared storage without
        // changing it.
        if (!shouldHandleUpdates()) {
            return;
        }
        // An empty Optional means the feed is unchanged: nothing is reloaded or purged.
        final Optional<Stream<String>> csvDataIfModified = dataDownloader.getDataIfModified(FULL_FEED_URL, true);
        if (!csvDataIfModified.isPresent()) {
            return;
        }
        try (Stream<String> csvData = csvDataIfModified.get()) {
            // All rows of this load share one timestamp, so the delete after it removes exactly
            // the rows the feed no longer holds.
            final DateTime updateTime = Tools.nowUTC();
            this.populateDB(csvData, updateTime);
            this.mongoStorage.deleteNotUpdatedSince(updateTime);
            // A reload that gets this far clears any error state left by an earlier failure.
            clearError();
            cachePurge.purgeAll();
            // Posted after the storage and this node's caches are up to date, so listeners learn
            // that this adapter's shared store has changed.
            eventBus.post(AdapterSharedStoresUpdated.create(id()));
        } finally {
            dataDownloader.cleanUpData();
        }
    }

    private void populateDB(Stream<String> csvData, DateTime updateTime) {
        // For example, 2,500 usable rows give upserts of 1000 and 1000 inside the loop, then the
        // remaining 500 after it.
        List<LookupStorageDto> dbRecords = Lists.newArrayList();
        final Iterator<String> csvIterator = csvData.iterator();
        while (csvIterator.hasNext()) {
            final URLhausRecord record = parseLine(csvIterator.next());
            // Comment lines, rows that are too old and rows that fail to parse come back null and
            // are left out.
            if (null == record) {
                continue;
            }
            // Must apply the same transformation as doGet.
            String key = config.isCaseInsensitiveLookup() ? record.url().toLowerCase(Locale.ENGLISH) : record.url();
            // updatedAt is the single time passed in for this load, so every row of one call
            // carries the same stamp.
            dbRecords.add(LookupStorageDto.builder().key(key).data(record).updatedAt(updateTime).build());
            if (MONGO_INSERT_BATCH_SIZE == dbRecords.size()) {
                mongoStorage.upsert(dbRecords);
                dbRecords.clear();
            }
        }
        // Flushes the last partial batch. A feed with no usable rows makes no upsert call at all.
        if (dbRecords.size() > 0) {
            mongoStorage.upsert(dbRecords);
        }
    }

    @Override
    public void doStop() throws Exception {
        LOG.debug("Stopping abuse.ch URLhaus data adapter");
        // Nodes that are not master leave the storage alone when they stop.
        if (!shouldHandleUpdates()) {
            return;
        }
        // Storage is removed only when the adapter no longer exists in the database.
        if (!this.dataAdapterService.get(this.id()).isPresent()) {
            this.mongoStorage.tearDown();
        }
    }

    @Override
    public LookupResult doGet(Object key) {
        // Uses the same lowercasing with a fixed English locale as populateDB, so keys match
        // whatever the JVM's default locale is.
        final String stringKey = config.isCaseInsensitiveLookup()
                ? String.valueOf(key).toLowerCase(Locale.ENGLISH)
                : String.valueOf(key);
        final Object value = mongoStorage.lookup(stringKey).orElse(null);
        if (value == null) {
            return LookupResult.empty();
        }
        // The stored value is converted twice: once into a record for the summary fields, and once
        // into a plain map for the multi value.
        final URLhausRecord record = objectMapper.convertValue(value, URLhausRecord.class);
        final Map<Object, Object> recordAsMap = objectMapper.convertValue(value, TypeReferences.MAP_OBJECT_OBJECT);
        // The single value is "threat | URL status". The multi value holds every stored field.
        return LookupResult.multi(record.threat() + " | " + record.urlStatus(), recordAsMap);
    }

    @Override
    public void set(Object key, Object value) {
        // Data comes only from the feed, so the adapter is read-only.
        throw new UnsupportedOperationException();
    }

    private boolean shouldHandleUpdates() {
        // updates are only processed on the master node
        try {
            // A node that is missing from the node service counts as not master, so it neither
            // loads the feed nor tears the storage down.
            return nodeService.byNodeId(serverStatus.getNodeId()).isMaster();
        } catch (NodeNotFoundException ex) {
            return false;
        }
    }

    private URLhausRecord parseLine(final String line) {
        // Lines starting with '#' are header or comment lines in the export.
        if ('#' == line.charAt(0)) {
            return null;
        }
        try {
            // Columns: id, dateadded, url, url_status, last_online, threat, tags, urlhaus_link,
            // reporter. Timestamps carry no zone and are UTC.
            final String[] values = csvParser.parseLine(line);
            // Appending Z makes the text without a zone parse at zero offset, and withZone keeps
            // the result in UTC.
            final DateTime dateAdded = DateTime.parse(values[1] + "Z", DATE_TIME_FORMATTER).withZone(DateTimeZone.UTC);
            // With the default setting, a URL added 91 days before now is skipped, while one added
            // 89 days before now is kept.
            if (!config.isIncludeOlderUrls() && dateAdded.isBefore(Tools.nowUTC().minusDays(MAXIMUM_AGE_DAYS))) {
                return null;
            }
            // An empty last_online column becomes null instead of being parsed.
            final DateTime lastOnline = values[4].isEmpty() ? null : DateTime.parse(values[4] + "Z", DATE_TIME_FORMATTER).withZone(DateTimeZone.UTC);
            // Tags are split on commas, so an empty tags column gives a list that holds one empty
            // string.
            return URLhausRecord.builder()
                    .id(values[0])
                    .dateAdded(dateAdded)
                    .url(values[2])
                    .urlStatus(values[3])
                    .lastOnline(lastOnline)
                    .threat(values[5])
                    .tags(Arrays.asList(values[6].split(",")))
                    .urlhausLink(values[7])
                    .reporter(values[8])
                    .build();
        } catch (IOException | IllegalArgumentException | IndexOutOfBoundsException ex) {
            // A line that does not parse is logged and skipped. The remaining lines still load.
            LOG.error("Failed to parse CSV line [{}]", line, ex);
            // Rows with fewer than nine columns arrive here through IndexOutOfBoundsException, and
            // bad timestamps through IllegalArgumentException.
            return null;
        }
    }

    /**
     * With NON_EMPTY, empty values are left out when the config is written.
     */
    @JsonAutoDetect
    @AutoValue
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    @JsonDeserialize(builder = AutoValue_URLhausDataAdapter_Config.Builder.class)
    @JsonTypeName(NAME)
    public static abstract class Config implements LookupDataAdapterConfiguration {
        @JsonProperty("type")
        public abstract String type();

        /**
         * The number of seconds between refreshes. The constraint requires at least one hour.
         */
        @JsonProperty("refresh_interval")
        @Min(MINIMUM_REFRESH_SECONDS)
        public abstract long refreshInterval();

        @JsonProperty("include_older_urls")
        public abstract Optional<Boolean> includeOlderUrls();

        @JsonProperty("case_insensitive_lookup")
        public abstract Optional<Boolean> caseInsensitiveLookup();

        /**
         * An unset option means URLs added more than 90 days ago are skipped.
         */
        public boolean isIncludeOlderUrls() {
            return includeOlderUrls().orElse(false);
        }

        /**
         * An unset option means keys are matched case-sensitively.
         */
        public boolean isCaseInsensitiveLookup() {
            return caseInsensitiveLookup().orElse(false);
        }

        public static Builder builder() {
            return new AutoValue_URLhausDataAdapter_Config.Builder();
        }

        @AutoValue.Builder
        public static abstract class Builder {
            @JsonProperty("type")
            public abstract Builder type(String type);

            @JsonProperty("refresh_interval")
            public abstract Builder refreshInterval(long refreshInterval);

            /**
             * The setter wraps its value into the Optional. When the JSON omits the field, the
             * setter is not called and the option stays empty.
             */
            @JsonProperty("include_older_urls")
            public abstract Builder includeOlderUrls(Boolean includeOlderUrls);

            @JsonProperty("case_insensitive_lookup")
            public abstract Builder caseInsensitiveLookup(Boolean caseInsensitiveLookup);

            public abstract Config build();
        }
    }

    public static class Descriptor extends LookupDataAdapter.Descriptor<Config> {
        public Descriptor() {
            super(NAME, Config.class);
        }

        @Override
        public Config defaultConfiguration() {
            // The defaults are a one-hour refresh and case-sensitive keys. Older URLs are left
            // unset, so they are skipped.
            return Config.builder()
                    .type(NAME)
                    .refreshInterval(MINIMUM_REFRESH_SECONDS)
                    .caseInsensitiveLookup(false)
                    .build();
        }
    }

    /**
     * An assisted-inject factory: id, name and config come from the caller, and the other
     * constructor arguments come from the injector.
     */
    public interface Factory extends LookupDataAdapter.Factory<URLhausDataAdapter> {
        @Override
        URLhausDataAdapter create(@Assisted("id") String id, @Assisted("name") String name, LookupDataAdapterConfiguration config);

        @Override
        URLhausDataAdapter.Descriptor getDescriptor();
    }
}
