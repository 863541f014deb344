/*
 * Runs the Okta input, transport, codec and checkpoint type against a local HTTP server for the
 * Okta API. The server serves the events the test keeps in a JSON file, three per page, and
 * accepts one API key. setUp writes six events: e0 two hours before T0, and e1 to e5 from T0 to
 * three minutes later, with e4 and e5 sharing an instant. Inputs are built through the injector's
 * input-factory map, poll every second from one hour back and hand messages to a shared list, so
 * tests wait with await; tearDown stops them and the server.
 */
package org.zennoren.enterprise.integrations.okta;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.ImmutableSet;
import com.google.inject.Guice;
import com.google.inject.Injector;
import com.google.inject.Key;
import com.google.inject.Provides;
import com.google.inject.TypeLiteral;
import com.google.inject.name.Named;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.function.BooleanSupplier;

import org.graylog2.plugin.Message;
import org.graylog2.plugin.PluginModule;
import org.graylog2.plugin.configuration.Configuration;
import org.graylog2.plugin.inputs.MessageInput;
import org.graylog2.plugin.inputs.codecs.Codec;
import org.graylog2.plugin.journal.RawMessage;
import org.graylog2.shared.bindings.HostModule;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.zennoren.standin.OktaApi;
import org.zennoren.standin.OutsideServers;

import static org.assertj.core.api.Assertions.assertThat;
import static org.zennoren.enterprise.integrations.okta.OktaSyslogTransport.*;

class OktaSyslogInputTest {
    private static final String API_KEY = "standin-okta-key";
    /**
     * Thirty minutes ago in whole seconds. With the input starting one hour back, e1 at 30 minutes
     * ago is inside the range and e0, 150 minutes ago, is not.
     */
    private static final DateTime T0 = DateTime.now(DateTimeZone.UTC).minusMinutes(30).withMillisOfSecond(0);

    /** The Okta lines of the plug-in's module. */
    static class OktaModule extends PluginModule {
        @Override
        protected void configure() {
            addMessageInput(OktaSyslogInput.class);
            addCodec("OktaSyslogCodec", OktaSyslogCodec.class);
            addTransport("Okta Log Events", OktaSyslogTransport.class);
            // This tag appears in the checkpoint file the restart test reads.
            registerJacksonSubtype(OktaSyslogCheckpoint.class, "okta_syslog_checkpoint");
        }

        /**
         * Single-thread scheduled executor bound under this name, so polls run one after another.
         */
        @Provides
        @Named("Okta Executor")
        ScheduledExecutorService scheduledExecService() {
            return Executors.newSingleThreadScheduledExecutor();
        }
    }

    @TempDir
    Path dataDir;
    private Path eventsFile;
    private OutsideServers servers;
    private Injector injector;
    /**
     * Kept in insertion order and rewritten whole to the file on each add.
     */
    private final List<Map<String, Object>> events = new ArrayList<>();
    private final List<MessageInput> inputs = new ArrayList<>();
    /**
     * Copy-on-write because messages arrive on the executor thread while the test thread reads.
     */
    private final List<Message> messages = new CopyOnWriteArrayList<>();

    @BeforeEach
    void setUp() throws Exception {
        injector = Guice.createInjector(new HostModule(dataDir, ImmutableSet.of()), new OktaModule());
        eventsFile = dataDir.resolve("okta-events.json");
        addEvent("e0", T0.minusHours(2), "user.session.start", "too old", "SUCCESS");
        addEvent("e1", T0, "user.session.start", "User login to Okta", "SUCCESS");
        addEvent("e2", T0.plusMinutes(1), "user.authentication.sso", "User single sign on to app", "DENY");
        addEvent("e3", T0.plusMinutes(2), "user.session.end", "User logout from Okta", "SUCCESS");
        // Two events in the same millisecond: the checkpoint must skip both after a restart.
        addEvent("e4", T0.plusMinutes(3), "user.account.lock", "Max sign in attempts exceeded", "DENY");
        addEvent("e5", T0.plusMinutes(3), "user.session.start", "User login to Okta", "FAILURE");
        // Three events a page: five over two pages.
        servers = new OutsideServers().register("okta.standin.test", new OktaApi(eventsFile, API_KEY, 3)).start(0);
    }

    @AfterEach
    void tearDown() {
        inputs.forEach(MessageInput::stop);
        servers.close();
    }

    /**
     * published uses the ISO form of the DateTime. actor and outcome are nested objects for the
     * codec to flatten, and target is a list.
     */
    private void addEvent(String uuid, DateTime published, String type, String displayMessage, String result) throws Exception {
        events.add(Map.of("uuid", uuid, "published", published.toString(), "eventType", type,
                "displayMessage", displayMessage, "actor", Map.of("alternateId", "ann@example.com", "type", "User"),
                "outcome", Map.of("result", result), "target", List.of(Map.of("type", "AppInstance"))));
        new ObjectMapper().writeValue(eventsFile.toFile(), events);
    }

    @SuppressWarnings("unchecked")
    private MessageInput launch(String id, String apiKey, String keyword) throws Exception {
        // Finds the factory by the input's canonical class name. The domain carries the port the
        // server picked, alongside the given key and keyword, one-second polling and a one-hour
        // start.
        final MessageInput.Factory<MessageInput> factory = injector.getInstance(Key.get(new TypeLiteral<Map<String, MessageInput.Factory>>() {}))
                .get(OktaSyslogInput.class.getCanonicalName());
        final MessageInput input = factory.create(new Configuration(Map.of(CK_OKTA_DOMAIN, "https://okta.standin.test:" + servers.port(),
                CK_OKTA_API_KEY, apiKey, CK_QUERY_KEYWORD, keyword, CK_POLLING_INTERVAL, 1, CK_START_HOURS_AGO, 1)));
        // The id names the checkpoint file, so relaunching under the same id resumes where the
        // first run stopped.
        input.setId(id);
        input.setMessageHandler(messages::add);
        input.launch();
        inputs.add(input);
        return input;
    }

    /**
     * Up to 100 checks at 100 ms, about ten seconds, then a final labelled assertion.
     */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(100);
        }
        assertThat(condition.getAsBoolean()).as("reached in time").isTrue();
    }

    private List<Object> field(String name) {
        return messages.stream().map(m -> m.getField(name)).toList();
    }

    @Test
    void fiveEventsComeOutInOrderAndARestartedInputGoesOnAfterTheLast() throws Exception {
        // With an empty keyword, e1 to e5 come out in published order across two pages.
        final MessageInput input = launch("okta-1", API_KEY, "");
        await(() -> messages.size() >= 5);
        assertThat(field("uuid")).containsExactly("e1", "e2", "e3", "e4", "e5");
        final Message first = messages.get(0);
        assertThat(first.getMessage()).isEqualTo("User login to Okta");
        // T0 has no milliseconds, so the parsed published time equals it exactly.
        assertThat(first.getTimestamp()).isEqualTo(T0);
        // Nested objects are flattened with underscores, so actor.alternateId becomes
        // actor_alternateId.
        assertThat(first.getFields()).containsEntry("eventType", "user.session.start")
                .containsEntry("actor_alternateId", "ann@example.com").containsEntry("outcome_result", "SUCCESS");

        input.stop();
        assertThat(Files.readString(dataDir.resolve("input-checkpoints/okta-1.json"))).contains("\"type\":\"okta_syslog_checkpoint\"");
        launch("okta-1", API_KEY, "");
        // After 1.5 s, more than one polling interval, there are still five messages, so e4 and e5
        // at the checkpoint's instant are not repeated.
        Thread.sleep(1500);
        assertThat(messages).hasSize(5);
        // e6, a minute after e4 and e5, is the one new message the resumed input must deliver.
        addEvent("e6", T0.plusMinutes(4), "user.session.end", "User logout from Okta", "SUCCESS");
        await(() -> messages.size() >= 6);
        assertThat(field("uuid")).containsExactly("e1", "e2", "e3", "e4", "e5", "e6");
    }

    @Test
    void aKeywordNarrowsTheEvents() throws Exception {
        // The expected pair are the two events whose outcome is DENY, written in upper case while
        // the keyword is lower case.
        launch("okta-2", API_KEY, "deny");
        await(() -> messages.size() >= 2);
        assertThat(field("uuid")).containsExactly("e2", "e4");
    }

    @Test
    void aWrongApiKeyIsReportedAndGivesNoMessage() throws Exception {
        // With a key the server does not accept, its error text becomes the input's last error and
        // no message is produced.
        final MessageInput input = launch("okta-3", "wrong-key", "");
        await(() -> input.getLastError() != null);
        assertThat(input.getLastError()).contains("Invalid token provided");
        assertThat(messages).isEmpty();
    }

    @Test
    void codecFlattensObjectsKeepsListsAsJsonAndDropsNullsAndNonJson() {
        final Codec codec = (Codec) injector.getInstance(Key.get(new TypeLiteral<Map<String, Codec.Factory>>() {}))
                .get("OktaSyslogCodec").create(new Configuration(Map.of()));
        // The +02:00 offset is converted, so 14:00 there is 12:00 UTC. severity is null and
        // dropped, client.geo is flattened with its number kept as 59.9, target stays a JSON
        // string, and displayMessage becomes the message rather than a field.
        final Message message = codec.decode(new RawMessage(("{\"uuid\":\"u\",\"published\":\"2024-05-01T14:00:00.000+02:00\","
                + "\"displayMessage\":\"hi\",\"severity\":null,\"client\":{\"geo\":{\"city\":\"Oslo\",\"lat\":59.9}},"
                + "\"target\":[{\"id\":\"t\"}]}").getBytes()));

        assertThat(message.getTimestamp()).isEqualTo(new DateTime(2024, 5, 1, 12, 0, DateTimeZone.UTC));
        assertThat(message.getFields()).containsOnlyKeys("_id", "message", "source", "timestamp", "uuid",
                "client_geo_city", "client_geo_lat", "target");
        assertThat(message.getFields()).containsEntry("client_geo_lat", 59.9).containsEntry("target", "[{\"id\":\"t\"}]");
        // Input that is not JSON decodes to null instead of throwing.
        assertThat(codec.decode(new RawMessage("not json".getBytes()))).isNull();
    }

    @Test
    void checkpointSkipsWhatItHandedOnAtItsInstantOnly() {
        // A checkpoint just started at T0 has handed nothing on.
        final OktaSyslogCheckpoint start = OktaSyslogCheckpoint.startingAt(T0);
        assertThat(start.handedOn(T0, "a")).isFalse();
        // Two ids at the same instant accumulate in order.
        final OktaSyslogCheckpoint two = start.after(T0, "a").after(T0, "b");
        assertThat(two.lastEventUuids()).containsExactly("a", "b");
        assertThat(two.handedOn(T0, "b")).isTrue();
        assertThat(two.handedOn(T0, "c")).isFalse();
        // A later instant replaces the list with just c, and anything stamped before that instant
        // counts as handed on. So a at T0 is still skipped, while d at the new instant is not.
        final OktaSyslogCheckpoint later = two.after(T0.plusMillis(1), "c");
        assertThat(later.lastEventUuids()).containsExactly("c");
        assertThat(later.handedOn(T0, "a")).isTrue();
        assertThat(later.handedOn(T0.plusMillis(1), "d")).isFalse();
    }
}
