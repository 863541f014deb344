/*
 * Loads the abuse.ch ThreatFox CSV export into a lookup storage table and answers lookups from
 * that table. On start, the license is checked; then, on the master node only, the refresh
 * interval is checked, the table is emptied and the full feed is loaded. Each refresh reloads only
 * when the downloader returns changed data, then deletes rows not stamped with the new update
 * time, purges caches and posts an event. Lines are parsed into records, dropped when they are
 * comments, too old or unparsable, keyed by IOC value (optionally lowercased) and upserted in
 * batches. Config, Descriptor and Factory let the lookup framework build, configure and describe
 * the adapter.
 */
package org.zennoren.enterprise.integrations.dataadapters.abusech.threatfox;

import au.com.bytecode.opencsv.CSVParser;

import com.codahale.metrics.MetricRegistry;
import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.google.auto.value.AutoValue;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Multimap;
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

import org.zennoren.enterprise.integrations.EnterpriseIntegrationsLicenseChecker;
import org.zennoren.enterprise.integrations.dataadapters.abusech.util.AbuseChDataDownloader;
import org.zennoren.enterprise.integrations.dataadapters.abusech.util.AbuseChDataDownloaderFactory;
import org.zennoren.enterprise.integrations.dataadapters.db.LookupStorage;
import org.zennoren.enterprise.integrations.dataadapters.db.LookupStorageFactory;
import org.zennoren.enterprise.integrations.dataadapters.dto.LookupStorageDto;
import org.graylog2.cluster.Node;
import org.graylog2.cluster.NodeNotFoundException;
import org.graylog2.cluster.NodeService;
import org.graylog2.jackson.TypeReferences;
import org.graylog2.lookup.adapters.LookupDataAdapterValidationContext;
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
 * Each instance is bound to one adapter id, which selects its downloader and storage. Reads work
 * on any node, but only the master node loads or tears down data, and writes from callers are
 * refused.
 */
public class ThreatFoxDataAdapter extends LookupDataAdapter {
    private static final Logger LOG = LoggerFactory.getLogger(ThreatFoxDataAdapter.class);

    public static final String NAME = "threatfox";
    /**
     * Passed to the license checker and also used as the exception text when the check fails.
     */
    private static final String LICENSE_CHECK_FAILED_MESSAGE = "The abuse.ch ThreatFox data adapter been stopped because a valid enterprise license was not found. A valid license is required to use this feature.";
    private static final int MINIMUM_REFRESH_SECONDS = 60 * 60;
    /**
     * Number of records buffered before each upsert. It bounds memory while a large feed streams
     * in.
     */
    private static final int MONGO_INSERT_BATCH_SIZE = 1000;

    /**
     * The pattern ends with a zone offset, which the feed's timestamps lack. parseLine appends "Z"
     * so the value parses as a zero offset, that is UTC.
     */
    private static final DateTimeFormatter DATE_TIME_FORMATTER = DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ssZZ");
    private static final String FULL_FEED_URL = "https://threatfox.abuse.ch/export/csv/full/";

    private final Config config;
    private final AbuseChDataDownloader dataDownloader;
    private final LookupStorage mongoStorage;
    private final DBDataAdapterService dataAdapterService;
    private final ServerStatus serverStatus;
    private final NodeService nodeService;
    private final EnterpriseIntegrationsLicenseChecker licenseChecker;
    private final ObjectMapper objectMapper;
    private final CSVParser csvParser;
    private final EventBus eventBus;

    @Inject
    public ThreatFoxDataAdapter(@Assisted("id") String id,
                                @Assisted("name") String name,
                                @Assisted LookupDataAdapterConfiguration config,
                                MetricRegistry metricRegistry,
                                AbuseChDataDownloaderFactory dataDownloaderFactory,
                                EnterpriseIntegrationsLicenseChecker licenseChecker,
                                DBDataAdapterService dataAdapterService,
                                LookupStorageFactory mongoStorageFactory,
                                ServerStatus serverStatus,
                                NodeService nodeService,
                                CSVParser csvParser,
                                ObjectMapper objectMapper,
                                EventBus eventBus) {
        super(id, name, config, metricRegistry);
        // Relies on the framework passing this adapter's own Config. Any other configuration type
        // fails here with a ClassCastException.
        this.config = (Config) config;
        this.dataDownloader = dataDownloaderFactory.getDataDownloader(id);
        this.csvParser = csvParser;
        this.licenseChecker = licenseChecker;
        this.dataAdapterService = dataAdapterService;
        this.mongoStorage = mongoStorageFactory.getStorage(this);
        this.serverStatus = serverStatus;
        this.nodeService = nodeService;
        this.objectMapper = objectMapper;
        this.eventBus = eventBus;
    }

    @Override
    public void doStart() throws Exception {
        // The license is checked before the node role, so every node, not just the master, fails
        // to start without a valid license.
        if (!licenseChecker.checkLicenseStatus(LICENSE_CHECK_FAILED_MESSAGE)) {
            throw new IllegalStateException(LICENSE_CHECK_FAILED_MESSAGE);
        }
        LOG.debug("A valid Enterprise License was found.");

        LOG.debug("Starting abuse.ch ThreatFox data adapter");
        // Non-master nodes start without touching storage and read the table that the master
        // fills.
        if (!shouldHandleUpdates()) {
            return;
        }
        if (config.refreshInterval() < MINIMUM_REFRESH_SECONDS) {
            throw new IllegalStateException("Refresh interval setting cannot be smaller than " + MINIMUM_REFRESH_SECONDS);
        }
        // The table is initialised and then emptied, so a start always reloads from scratch and
        // drops rows from any earlier run.
        this.mongoStorage.init();
        this.mongoStorage.purgeTable();
        // The stream is closed by try-with-resources, and cleanUpData runs in the finally block
        // whether loading succeeds or throws.
        try (Stream<String> csvData = dataDownloader.getData(FULL_FEED_URL, true)) {
            // One timestamp is shared by every record in this load, so later refreshes can compare
            // against it.
            DateTime updateTime = Tools.nowUTC();
            this.populateDB(csvData, updateTime);
        } finally {
            dataDownloader.cleanUpData();
        }
    }

    @Override
    public Duration refreshInterval() {
        // saturatedCast clamps the long setting to int range. For example, a value above
        // Integer.MAX_VALUE becomes Integer.MAX_VALUE seconds instead of wrapping to a negative
        // number.
        return Duration.standardSeconds(Ints.saturatedCast(config.refreshInterval()));
    }

    @Override
    protected void doRefresh(LookupCachePurge cachePurge) throws Exception {
        if (!shouldHandleUpdates()) {
            return;
        }
        // An empty Optional means there is no changed data. Returning then leaves the table, the
        // error state and the caches as they were.
        final Optional<Stream<String>> csvDataIfModified = dataDownloader.getDataIfModified(FULL_FEED_URL, true);
        if (!csvDataIfModified.isPresent()) {
            return;
        }
        try (Stream<String> csvData = csvDataIfModified.get()) {
            final DateTime updateTime = Tools.nowUTC();
            this.populateDB(csvData, updateTime);
            // This must run after populateDB. Every row written in this pass carries updateTime,
            // so only rows missing from the new feed are removed, including IOCs that the age
            // filter now drops. Running it first would delete every row.
            this.mongoStorage.deleteNotUpdatedSince(updateTime);
            clearError();
            // Caches are purged so they stop serving removed or changed values, and the event
            // tells the rest of the system that this adapter's shared store changed.
            cachePurge.purgeAll();
            eventBus.post(AdapterSharedStoresUpdated.create(id()));
        } finally {
            dataDownloader.cleanUpData();
        }
    }

    /**
     * Streams the lines one at a time and never holds the whole feed, only up to
     * MONGO_INSERT_BATCH_SIZE pending records.
     */
    private void populateDB(Stream<String> csvData, DateTime updateTime) {
        List<LookupStorageDto> dbRecords = Lists.newArrayList();
        final Iterator<String> csvIterator = csvData.iterator();
        while (csvIterator.hasNext()) {
            final String line = csvIterator.next();
            final ThreatFoxRecord record = parseLine(line);
            // A null record stands for a comment line, an IOC older than the cutoff, or a line
            // that failed to parse.
            if (null == record) {
                continue;
            }
            // Lowercasing with Locale.ENGLISH matches doGet, so keys stored and keys looked up are
            // normalised the same way.
            String key = config.isCaseInsensitiveLookup() ? record.iocValue().toLowerCase(Locale.ENGLISH) : record.iocValue();

            dbRecords.add(LookupStorageDto
                    .builder()
                    .key(key)
                    .data(record)
                    .updatedAt(updateTime)
                    .build());

            // Flushes at exactly the batch size and then clears the buffer for reuse. For example,
            // 2500 records give upserts of 1000, 1000 and, after the loop, 500.
            if (MONGO_INSERT_BATCH_SIZE == dbRecords.size()) {
                mongoStorage.upsert(dbRecords);
                dbRecords.clear();
            }
        }
        // Writes the last partial batch; an empty feed results in no upsert at all.
        if (dbRecords.size() > 0) {
            mongoStorage.upsert(dbRecords);
        }
    }

    @Override
    public void doStop() throws Exception {
        LOG.debug("Stopping abuse.ch ThreatFox data adapter");
        // Non-master nodes stop without touching storage.
        if (!shouldHandleUpdates()) {
            return;
        }
        // Storage is torn down only when the adapter no longer exists in the adapter service, that
        // is when it was deleted. A plain stop or restart keeps the table.
        if (!this.dataAdapterService.get(this.id()).isPresent()) {
            this.mongoStorage.tearDown();
        }
    }

    @Override
    public LookupResult doGet(Object key) {
        // Any key is turned into a string with String.valueOf, so a null key is looked up as
        // "null".
        final String stringKey = config.isCaseInsensitiveLookup()
                ? String.valueOf(key).toLowerCase(Locale.ENGLISH)
                : String.valueOf(key);
        final Object value = mongoStorage.lookup(stringKey).orElse(null);
        if (value == null) {
            return LookupResult.empty();
        }
        // The stored value is converted twice: once into a typed record to build the single value,
        // and once into a plain map returned as the multi value.
        final ThreatFoxRecord record = objectMapper.convertValue(value, ThreatFoxRecord.class);
        final Map<Object, Object> recordAsMap = objectMapper.convertValue(value, TypeReferences.MAP_OBJECT_OBJECT);
        // The single value joins the malware, threat type and IOC type fields with " | ".
        return LookupResult.multi(
                record.fkMalware() + " | " + record.threatType() + " | " + record.iocType(),
                recordAsMap
        );

    }

    @Override
    public void set(Object key, Object value) {
        // The table is filled only from the feed, so writes from lookups are refused.
        throw new UnsupportedOperationException();
    }

    /**
     * Also returns false when this node's id is not found, so an unregistered node does not load
     * data.
     */
    private boolean shouldHandleUpdates() {
        // updates are only processed on the master node
        try {
            final Node myNode = nodeService.byNodeId(serverStatus.getNodeId());
            return myNode.isMaster();
        } catch (NodeNotFoundException ex) {
            return false;
        }
    }

    private ThreatFoxRecord parseLine(final String line) {
        // Lines starting with '#' are the feed's comment and header lines.
        if ('#' == line.charAt(0)) {
            return null;
        }
        try {
            final String[] values = csvParser.parseLine(line);
            // Appending "Z" lets the formatter's zone-offset part read the timestamp as UTC.
            final String firstSeenUtcString = (values[0] + "Z");
            final DateTime parsedFirstSeenUtc = DateTime.parse(firstSeenUtcString, DATE_TIME_FORMATTER).withZone(DateTimeZone.UTC);
            if (!config.isIncludeOlderIocs()) {
                // Unless older IOCs are included, records first seen more than 90 days before the
                // current time are dropped. Because of this, a refresh also removes IOCs that have
                // aged past the cutoff.
                if (parsedFirstSeenUtc.isBefore(Tools.nowUTC().minusDays(90))) {
                    return null;
                }
            }
            final String lastSeenUtcString = (values[8] + "Z");
            // An empty last-seen field becomes just "Z", one character, and yields null. A full
            // timestamp of 19 characters plus "Z" reaches the 20-character threshold and is
            // parsed.
            final DateTime parsedLastSeenUtc = lastSeenUtcString.length() < 20 ? null : DateTime.parse(lastSeenUtcString, DATE_TIME_FORMATTER).withZone(DateTimeZone.UTC);
            // Alias and tag fields are split on commas, so an empty field becomes a list holding
            // one empty string. Confidence must be an integer, and anonymous is true only for the
            // text "true", ignoring case.
            return ThreatFoxRecord.builder()
                    .firstSeenUtc(parsedFirstSeenUtc)
                    .iocId((values[1]))
                    .iocValue((values[2]))
                    .iocType((values[3]))
                    .threatType((values[4]))
                    .fkMalware((values[5]))
                    .malwareAlias(Arrays.asList(values[6].split(",")))
                    .malwarePrintable((values[7]))
                    .lastSeenUtc(parsedLastSeenUtc)
                    .confidenceLevel(Integer.parseInt(values[9]))
                    .reference((values[10]))
                    .tags(Arrays.asList(values[11].split(",")))
                    .anonymous(Boolean.parseBoolean(values[12]))
                    .reporter((values[13]))
                    .build();
        } catch (IOException | IllegalArgumentException | IndexOutOfBoundsException ex) {
            // A line the CSV parser rejects, with too few columns or an unreadable time or
            // confidence value, is logged and skipped. The remaining lines still load.
            LOG.error("Failed to parse CSV line [{}]", line, ex);
            return null;
        }
    }


    /**
     * Settings are mapped to JSON through the builder. NON_EMPTY leaves absent Optionals out of
     * serialized output.
     */
    @JsonAutoDetect
    @AutoValue
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    @JsonDeserialize(builder = AutoValue_ThreatFoxDataAdapter_Config.Builder.class)
    @JsonTypeName(NAME)
    public static abstract class Config implements LookupDataAdapterConfiguration {
        @JsonProperty("type")
        public abstract String type();

        @JsonProperty("refresh_interval")
        @Min(MINIMUM_REFRESH_SECONDS)
        public abstract long refreshInterval();

        /**
         * Optional, so stored configurations without this field still load. isIncludeOlderIocs
         * treats an absent value as false.
         */
        @JsonProperty("include_older_iocs")
        public abstract Optional<Boolean> includeOlderIocs();

        /**
         * Optional as well; isCaseInsensitiveLookup treats an absent value as false, which means
         * keys are case-sensitive by default.
         */
        @JsonProperty("case_insensitive_lookup")
        public abstract Optional<Boolean> caseInsensitiveLookup();

        public boolean isIncludeOlderIocs() {
            return includeOlderIocs().orElse(false);
        }

        public boolean isCaseInsensitiveLookup() {
            return caseInsensitiveLookup().orElse(false);
        }

        public static Builder builder() {
            return new AutoValue_ThreatFoxDataAdapter_Config.Builder();
        }

        public Optional<Multimap<String, String>> validate(LookupDataAdapterValidationContext validationContext) {
            final ArrayListMultimap<String, String> errors = ArrayListMultimap.create();

            return errors.isEmpty() ? Optional.empty() : Optional.of(errors);
        }

        @AutoValue.Builder
        public static abstract class Builder {
            @JsonProperty("type")
            public abstract Builder type(String type);

            @JsonProperty("refresh_interval")
            public abstract Builder refreshInterval(long refreshInterval);

            @JsonProperty("include_older_iocs")
            public abstract Builder includeOlderIocs(Boolean includeOlderIocs);

            @JsonProperty("case_insensitive_lookup")
            public abstract Builder caseInsensitiveLookup(Boolean caseInsensitiveLookup);


            public abstract Config build();
        }
    }

    /**
     * Registers the adapter type under NAME with Config as its configuration class.
     */
    public static class Descriptor extends LookupDataAdapter.Descriptor<Config> {
        public Descriptor() {
            super(NAME, Config.class);
        }

        @Override
        public Config defaultConfiguration() {
            // The default is a one-hour refresh with case-sensitive keys. includeOlderIocs is left
            // absent, so only IOCs from the last 90 days are loaded.
            return Config.builder()
                    .type(NAME)
                    .refreshInterval(MINIMUM_REFRESH_SECONDS)
                    .caseInsensitiveLookup(false)
                    .build();
        }
    }

    /**
     * Assisted injection supplies id, name and config at creation; the other constructor
     * parameters come from the injector.
     */
    public interface Factory extends LookupDataAdapter.Factory<ThreatFoxDataAdapter> {
        @Override
        ThreatFoxDataAdapter create(@Assisted("id") String id, @Assisted("name") String name, LookupDataAdapterConfiguration config);

        @Override
        ThreatFoxDataAdapter.Descriptor getDescriptor();
    }
}
