/*
 * Tests the ThreatFox and URLhaus lookup adapters end to end. Each test builds a fresh Guice
 * injector from the host module and the two adapter registrations. Adapters are made from their
 * JSON configuration through the factory map, which is keyed by type name. Their feeds are CSV
 * files in one temporary directory shared by the whole class, read by handlers registered under
 * the feed hosts. setUp rewrites both feeds before every test, and each write moves the file's
 * modification time one second on, so a refresh can tell a changed feed from one it already
 * loaded. An event-bus subscriber records which adapter announced updated shared stores, and the
 * refresh callback counts purges.
 */
package org.zennoren.enterprise.integrations.dataadapters.abusech;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.ImmutableSet;
import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;
import com.google.inject.Guice;
import com.google.inject.Injector;
import com.google.inject.Key;
import com.google.inject.TypeLiteral;
import com.mongodb.client.MongoClient;

import de.bwaldvogel.mongo.MongoServer;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.time.Instant;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import org.graylog2.lookup.db.DBDataAdapterService;
import org.graylog2.lookup.events.AdapterSharedStoresUpdated;
import org.graylog2.notifications.NotificationService;
import org.graylog2.plugin.PluginModule;
import org.graylog2.plugin.lookup.LookupDataAdapter;
import org.graylog2.plugin.lookup.LookupDataAdapterConfiguration;
import org.graylog2.shared.bindings.HostModule;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.zennoren.enterprise.integrations.dataadapters.abusech.threatfox.ThreatFoxDataAdapter;
import org.zennoren.enterprise.integrations.dataadapters.abusech.urlhaus.URLhausDataAdapter;
import org.zennoren.standin.AbuseChFeeds;
import org.zennoren.standin.OutsideServers;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

class AbuseChDataAdaptersTest {
    /**
     * The exact message ThreatFox's start throws and the stored notification's description holds;
     * both checks compare it whole, so a change to the adapter's wording must be copied here.
     */
    private static final String REFUSAL = "The abuse.ch ThreatFox data adapter been stopped because a valid enterprise license was not found. A valid license is required to use this feature.";
    /**
     * One instant for the whole class, so the rows written and the values asserted agree; the feed
     * format keeps only whole seconds, which is why the first_seen_utc check drops NOW's
     * milliseconds.
     */
    private static final DateTime NOW = DateTime.now(DateTimeZone.UTC);
    private static final DateTimeFormatter FEED_FORMAT = DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss");
    /**
     * An hour back, so the modification times handed out by feed stay in the past as long as the
     * class makes fewer than 3600 writes.
     */
    private static final Instant FEED_TIME = Instant.now().minusSeconds(3600);
    /**
     * Static and shared by every test, so modification times keep rising across the class and
     * never repeat, even when the same content is written again.
     */
    private static final AtomicInteger FEED_WRITES = new AtomicInteger();

    /** The lines of the plug-in's module that register the two adapters. */
    static class AdapterModule extends PluginModule {
        @Override
        protected void configure() {
            // The names "urlhaus" and "threatfox" are the keys adapter looks up in the factory map
            // and the "type" values the JSON configurations must carry.
            installLookupDataAdapter("urlhaus", URLhausDataAdapter.class, URLhausDataAdapter.Factory.class, URLhausDataAdapter.Config.class);
            installLookupDataAdapter("threatfox", ThreatFoxDataAdapter.class, ThreatFoxDataAdapter.Factory.class, ThreatFoxDataAdapter.Config.class);
        }
    }

    /**
     * Static, so one directory lives as long as the class and matches the servers started once in
     * startFeeds that read its files.
     */
    @TempDir
    static Path feeds;
    private static OutsideServers servers;
    /**
     * A directory per test, used to build the host module; the first ThreatFox test checks that no
     * abusech folder for its adapter appears here.
     */
    @TempDir
    Path dataDir;
    private Injector injector;
    /**
     * Counts calls of the purge callback handed to refresh; it stays unchanged when a refresh
     * finds the feed not modified.
     */
    private final AtomicInteger purges = new AtomicInteger();
    /**
     * Adapter ids taken from AdapterSharedStoresUpdated events, in arrival order.
     */
    private final List<String> storeUpdates = new CopyOnWriteArrayList<>();

    @BeforeAll
    static void startFeeds() throws Exception {
        // The feed files do not exist yet at this point; setUp writes them before every test, so
        // each handler only ever reads a file that is present.
        servers = new OutsideServers()
                .register(AbuseChFeeds.THREATFOX_HOST, new AbuseChFeeds(AbuseChFeeds.THREATFOX_PATH, feeds.resolve("full.csv")))
                .register(AbuseChFeeds.URLHAUS_HOST, new AbuseChFeeds(AbuseChFeeds.URLHAUS_PATH, feeds.resolve("csv.txt")))
                .start(443);
    }

    @AfterAll
    static void stopFeeds() {
        servers.close();
    }

    @BeforeEach
    void setUp() throws Exception {
        // A new injector per test gives each test its own database server and client, both shut in
        // tearDown, so rows stored by one test's adapter are not seen by the next.
        injector = Guice.createInjector(new HostModule(dataDir, ImmutableSet.of()), new AdapterModule());
        injector.getInstance(EventBus.class).register(new Object() {
            @Subscribe
            public void on(AdapterSharedStoresUpdated event) {
                storeUpdates.add(event.adapterId());
            }
        });
        // Starts every test with the ThreatFox feed that includes today's row; the refresh test
        // later rewrites it without that row.
        threatFoxFeed(true);
        // The URLhaus feed holds a header comment, a row added today and marked online, and a row
        // 100 days old marked offline with an empty last_online; the URLhaus test expects only the
        // first to be found.
        feed("csv.txt", "# id,dateadded,url,url_status,last_online,threat,tags,urlhaus_link,reporter",
                urlhaus(1, NOW, "http://bad.example/x.exe", "online", NOW.toString(FEED_FORMAT)),
                urlhaus(2, NOW.minusDays(100), "http://old.example/a", "offline", ""));
    }

    @AfterEach
    void tearDown() {
        // The client is closed before its server is shut down.
        injector.getInstance(MongoClient.class).close();
        injector.getInstance(MongoServer.class).shutdownNow();
    }

    /**
     * Builds one ThreatFox row with quoted fields separated by a comma and a space. The fixed
     * fields supply the values the tests assert: malware win.emotet, threat type botnet_cc,
     * aliases "Geodo,Heodo" in one field, confidence 75, an empty reference and the tag epoch5.
     * Locale.US keeps the %d digits ASCII.
     */
    private static String threatFox(int id, DateTime firstSeen, String value, String type, String lastSeen) {
        return String.format(Locale.US, "\"%s\", \"%d\", \"%s\", \"%s\", \"botnet_cc\", \"win.emotet\", \"Geodo,Heodo\", \"Emotet\", \"%s\", \"75\", \"\", \"epoch5\", \"0\", \"abuse_ch\"",
                firstSeen.toString(FEED_FORMAT), id, value, type, lastSeen);
    }

    /**
     * Builds one URLhaus row whose fields are joined by bare commas, unlike the ThreatFox rows.
     * The id fills both the first field and the end of the link field, and "exe,AgentTesla" is a
     * single quoted field that the test expects back as a two-item list.
     */
    private static String urlhaus(int id, DateTime added, String url, String status, String lastOnline) {
        return String.format(Locale.US, "\"%d\",\"%s\",\"%s\",\"%s\",\"%s\",\"malware_download\",\"exe,AgentTesla\",\"https://urlhaus.abuse.ch/url/%d/\",\"reporter1\"",
                id, added.toString(FEED_FORMAT), url, status, lastOnline, id);
    }

    /** The feed: a comment, an IOC of today (or a blank line), one 100 days old, one never seen since, a row cut short, an upper-case one. */
    private static void threatFoxFeed(boolean withToday) throws Exception {
        // The first line starts with '#', and the tests expect no entry for it. With withToday
        // false, an empty line takes the place of row 1, so the rewritten file differs and a
        // refresh drops evil.example. Row 3 has an empty last_seen, and row 4 keeps upper-case
        // letters for the case-sensitivity checks.
        feed("full.csv", "# \"first_seen_utc\",\"ioc_id\",\"ioc_value\",\"ioc_type\",...",
                withToday ? threatFox(1, NOW, "evil.example", "domain", NOW.toString(FEED_FORMAT)) : "",
                threatFox(2, NOW.minusDays(100), "old.example", "domain", ""),
                threatFox(3, NOW.minusDays(2), "10.0.0.1:8080", "ip:port", ""),
                String.format(Locale.US, "\"%s\", \"5\", \"short.example\"", NOW.toString(FEED_FORMAT)),
                threatFox(4, NOW, "http://UPPER.example/Path", "url", ""));
    }

    /** Each write of a feed is one second newer than the last, as the server's Last-Modified. */
    private static void feed(String name, String... lines) throws Exception {
        // Files.write with a list writes each line plus a line separator and replaces any earlier
        // content.
        final Path file = Files.write(feeds.resolve(name), List.of(lines));
        // The first write in a run gets FEED_TIME plus 1 s, the second plus 2 s, and so on.
        Files.setLastModifiedTime(file, FileTime.from(FEED_TIME.plusSeconds(FEED_WRITES.incrementAndGet())));
    }

    /**
     * Reads the JSON into the configuration type chosen by its "type" field, then creates the
     * adapter through that type's factory with the name type-id, for example "threatfox-tf-1". The
     * unchecked cast means the caller's declared adapter class must match the factory named by
     * type.
     */
    private <T extends LookupDataAdapter> T adapter(String type, String id, String json) throws Exception {
        final LookupDataAdapterConfiguration config = injector.getInstance(ObjectMapper.class).readValue(json, LookupDataAdapterConfiguration.class);
        final Map<String, LookupDataAdapter.Factory> factories = injector.getInstance(Key.get(new TypeLiteral<Map<String, LookupDataAdapter.Factory>>() {}));
        @SuppressWarnings("unchecked") final T adapter = (T) factories.get(type).create(id, type + "-" + id, config);
        return adapter;
    }

    @Test
    void threatFoxStartIsRefusedAndBehindTheCheckARefreshLoadsTheFeed() throws Exception {
        // A refresh interval of 3600 is the smallest the URLhaus test shows being accepted.
        final ThreatFoxDataAdapter adapter = adapter("threatfox", "tf-1", "{\"type\":\"threatfox\",\"refresh_interval\":3600}");

        // The refused start also leaves exactly one notification, whose description is the same
        // text.
        assertThatThrownBy(adapter::start).isInstanceOf(IllegalStateException.class).hasMessage(REFUSAL);
        assertThat(injector.getInstance(NotificationService.class).all())
                .extracting(n -> n.getDetail("description")).containsExactly(REFUSAL);

        // The refresh is not licence-gated: it downloads, stores and announces the feed.
        adapter.refresh(purges::incrementAndGet);
        assertThat(adapter.getError()).isEmpty();
        // Exactly one purge and one store event, carrying the adapter's id, for the first load of
        // the feed.
        assertThat(purges).hasValue(1);
        assertThat(storeUpdates).containsExactly("tf-1");
        final var hit = adapter.get("evil.example");
        assertThat(hit.singleValue()).isEqualTo("win.emotet | botnet_cc | domain");
        // The single value is malware, threat type and IOC type joined by " | ". confidence_level
        // comes back as a number, the alias and tag fields as lists, and first_seen_utc as epoch
        // milliseconds of NOW cut to whole seconds.
        assertThat(hit.multiValue()).containsEntry("ioc_id", "1").containsEntry("confidence_level", 75)
                .containsEntry("malware_alias", List.of("Geodo", "Heodo")).containsEntry("tags", List.of("epoch5")).containsEntry("reference", "")
                .containsEntry("first_seen_utc", NOW.withMillisOfSecond(0).getMillis());
        // An empty last_seen field is kept as a null entry rather than being left out.
        assertThat(adapter.get("10.0.0.1:8080").multiValue()).containsEntry("last_seen_utc", null);
        assertThat(adapter.get("http://UPPER.example/Path").singleValue()).isEqualTo("win.emotet | botnet_cc | url");
        // Older than 90 days, a case-sensitive miss, an unknown key.
        assertThat(adapter.get("old.example").isEmpty()).isTrue();
        assertThat(adapter.get("http://upper.example/path").isEmpty()).isTrue();
        assertThat(adapter.get("unknown.example").isEmpty()).isTrue();
        // The stored rows do not go into an abusech folder under the data directory.
        assertThat(dataDir.resolve("abusech").resolve("tf-1")).doesNotExist();
    }

    @Test
    void threatFoxOptionsKeepOlderIocsAndMatchAnyCase() throws Exception {
        // include_older_iocs keeps the 100-day-old row, and case_insensitive_lookup lets keys
        // match in any case.
        final ThreatFoxDataAdapter adapter = adapter("threatfox", "tf-2",
                "{\"type\":\"threatfox\",\"refresh_interval\":3600,\"include_older_iocs\":true,\"case_insensitive_lookup\":true}");

        adapter.refresh(purges::incrementAndGet);

        assertThat(adapter.get("old.example").singleValue()).isEqualTo("win.emotet | botnet_cc | domain");
        assertThat(adapter.get("http://upper.example/path").isEmpty()).isFalse();
        // A lookup in any case returns the row's value in the case the feed wrote it.
        assertThat(adapter.get("HTTP://UPPER.EXAMPLE/PATH").multiValue()).containsEntry("ioc_value", "http://UPPER.example/Path");
    }

    @Test
    void threatFoxRefreshLoadsOnlyAChangedFeedAndDropsRowsItNoLongerHolds() throws Exception {
        final ThreatFoxDataAdapter adapter = adapter("threatfox", "tf-3", "{\"type\":\"threatfox\",\"refresh_interval\":3600}");
        adapter.refresh(purges::incrementAndGet);

        // The feed file is unchanged since the first refresh, so this one neither purges nor sends
        // another store event.
        adapter.refresh(purges::incrementAndGet);
        assertThat(purges).hasValue(1);
        assertThat(storeUpdates).containsExactly("tf-3");

        // The rewrite gives the file a newer modification time and replaces row 1 with an empty
        // line.
        threatFoxFeed(false);
        adapter.refresh(purges::incrementAndGet);
        // The changed feed is loaded again with a second purge; the row that vanished from the
        // file is gone, while the rows still there remain.
        assertThat(purges).hasValue(2);
        assertThat(adapter.get("evil.example").isEmpty()).isTrue();
        assertThat(adapter.get("10.0.0.1:8080").isEmpty()).isFalse();
    }

    @Test
    void urlhausStartLoadsTheFeedAndStopKeepsTheRowsUntilTheAdapterIsDeleted() throws Exception {
        // Saving the adapter's id in the adapter service lets the first stop find it still defined
        // and keep its rows; after delete, the second stop removes them.
        final DBDataAdapterService adapters = injector.getInstance(DBDataAdapterService.class);
        adapters.save("uh-1", "urlhaus-uh-1");
        final URLhausDataAdapter adapter = adapter("urlhaus", "uh-1", "{\"type\":\"urlhaus\",\"refresh_interval\":3600}");

        // start alone downloads and stores the feed, with no refresh call.
        adapter.start();
        final var hit = adapter.get("http://bad.example/x.exe");
        // The single value is the threat and the url_status joined by " | ".
        assertThat(hit.singleValue()).isEqualTo("malware_download | online");
        assertThat(hit.multiValue()).containsEntry("tags", List.of("exe", "AgentTesla")).containsEntry("reporter", "reporter1");
        assertThat(adapter.get("http://old.example/a").isEmpty()).isTrue();
        // The feed has not changed since the start's download.
        adapter.refresh(purges::incrementAndGet);
        // No purge, because the start's download already saw the file at this modification time.
        assertThat(purges).hasValue(0);

        adapter.stop();
        assertThat(adapter.get("http://bad.example/x.exe").isEmpty()).isFalse();
        adapters.delete("uh-1");
        adapter.stop();
        assertThat(adapter.get("http://bad.example/x.exe").isEmpty()).isTrue();

        // An interval of 60 is below the minimum of 3600, so start fails with the message naming
        // that bound.
        assertThatThrownBy(adapter("urlhaus", "uh-2", "{\"type\":\"urlhaus\",\"refresh_interval\":60}")::start)
                .hasMessage("Refresh interval setting cannot be smaller than 3600");
    }
}
