/*
 * Runs the Office 365 input, transport, codec, checkpoint type and REST resource against local
 * HTTP servers registered under the Microsoft login and Office 365 management host names. The
 * management server reads its audit records from a JSON file that the test rewrites on every
 * change. setUp builds the injector, writes three Exchange and three SharePoint records one to
 * three hours old, starts the servers on port 443 paging two contents at a time, and starts the
 * REST resource server on a free port. Inputs are made through the injector's input-factory map,
 * poll every second and hand messages to a shared list, so tests wait with await; tearDown stops
 * the inputs and both servers.
 */
package org.zennoren.enterprise.integrations.office365;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.ImmutableSet;
import com.google.inject.Guice;
import com.google.inject.Injector;
import com.google.inject.Key;
import com.google.inject.Provides;
import com.google.inject.TypeLiteral;
import com.google.inject.name.Named;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.function.BooleanSupplier;

import org.graylog2.audit.AuditEventSender;
import org.graylog2.inputs.InputCheckpointService;
import org.graylog2.plugin.Message;
import org.graylog2.plugin.PluginModule;
import org.graylog2.plugin.audit.PluginAuditEventTypes;
import org.graylog2.plugin.configuration.Configuration;
import org.graylog2.plugin.inputs.MessageInput;
import org.graylog2.shared.bindings.HostModule;
import org.graylog2.shared.rest.RestResourceServer;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.zennoren.enterprise.integrations.audit.EnterpriseIntegrationsAuditEventTypes;
import org.zennoren.enterprise.integrations.office365.api.O365Resource;
import org.zennoren.enterprise.integrations.office365.external.O365Client;
import org.zennoren.enterprise.integrations.office365.external.O365ClientFactory;
import org.zennoren.enterprise.integrations.office365.external.model.O365Endpoints;
import org.zennoren.enterprise.integrations.office365.external.model.O365ContentType;
import org.zennoren.standin.MicrosoftLogin;
import org.zennoren.standin.O365ManagementApi;
import org.zennoren.standin.OutsideServers;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;
import static org.zennoren.enterprise.integrations.audit.EnterpriseIntegrationsAuditEventTypes.O365_SUBSCRIPTION_START;
import static org.zennoren.enterprise.integrations.audit.EnterpriseIntegrationsAuditEventTypes.O365_SUBSCRIPTION_STOP;
import static org.zennoren.enterprise.integrations.office365.Office365Transport.*;

class Office365Test {
    private static final String TENANT = "b7e2c1d0-tenant", CLIENT = "c1-client", SECRET = "s3cret";
    /**
     * Truncated to whole seconds because record creation times are written without milliseconds.
     * Decoded timestamps can then equal NOW minus whole hours exactly.
     */
    private static final DateTime NOW = DateTime.now(DateTimeZone.UTC).withMillisOfSecond(0);
    private static final O365ContentType EXCHANGE = O365ContentType.EXCHANGE;

    /** The Office 365 and audit lines of the plug-in's module. */
    static class O365Module extends PluginModule {
        @Override
        protected void configure() {
            addRestResource(O365Resource.class);
            addAuditEventTypes(EnterpriseIntegrationsAuditEventTypes.class);
            addMessageInput(Office365Input.class);
            addTransport("Office 365 Log Events", Office365Transport.class);
            addCodec("Office365Codec", Office365Codec.class);
            // This tag is what the saved checkpoint JSON carries, as the restart test checks in
            // the checkpoint file.
            registerJacksonSubtype(O365Checkpoints.class, "o365_syslog_checkpoint");
        }

        /**
         * Supplies the scheduled executor bound under this name; with one thread, scheduled polls
         * run one after another.
         */
        @Provides
        @Named("O365 Executor")
        ScheduledExecutorService o365ScheduledExecService() {
            return Executors.newSingleThreadScheduledExecutor();
        }
    }

    @TempDir
    Path dataDir;
    private Path recordsFile;
    private OutsideServers servers;
    private RestResourceServer rest;
    private Injector injector;
    /**
     * Keyed by content-type name, with mutable lists inside an immutable map, so only these two
     * types can receive records.
     */
    private final Map<String, List<Map<String, Object>>> records = Map.of("Audit.Exchange", new ArrayList<>(), "Audit.SharePoint", new ArrayList<>());
    private final List<MessageInput> inputs = new ArrayList<>();
    /**
     * Copy-on-write because the input's executor thread adds messages while the test thread reads
     * the list.
     */
    private final List<Message> messages = new CopyOnWriteArrayList<>();

    @BeforeEach
    void setUp() throws Exception {
        injector = Guice.createInjector(new HostModule(dataDir, ImmutableSet.of()), new O365Module());
        recordsFile = dataDir.resolve("o365-records.json");
        // i from 1 to 3 gives x1 to x3 and s1 to s3 at 1, 2 and 3 hours before NOW, six records in
        // all.
        for (int i = 1; i <= 3; i++) {
            addRecord("Audit.Exchange", "x" + i, NOW.minusHours(i), "MailItemsAccessed");
            addRecord("Audit.SharePoint", "s" + i, NOW.minusHours(i), "FileAccessed");
        }
        // One login shared by both registrations, holding the credentials the tests send as
        // correct.
        final MicrosoftLogin login = new MicrosoftLogin(TENANT, CLIENT, SECRET);
        // Two contents a page: three over two pages.
        servers = new OutsideServers().register("login.microsoftonline.com", login)
                .register("manage.office.com", new O365ManagementApi(recordsFile, login, 2)).start(443);
        // Port 0 lets the system pick a free port, which post reads back through rest.port().
        rest = new RestResourceServer(injector, URI.create("http://127.0.0.1:0/"));
    }

    @AfterEach
    void tearDown() {
        // Stops every launched input, relaunched ones included, before the servers close.
        inputs.forEach(MessageInput::stop);
        servers.close();
        rest.stop();
    }

    /**
     * CreationTime is NOW's UTC clock time formatted to seconds with no zone. The first test
     * expects the decoded timestamp to equal NOW minus one hour, so the codec reads it as UTC.
     */
    private void addRecord(String type, String id, DateTime created, String operation) throws Exception {
        records.get(type).add(Map.of("Id", id, "CreationTime", created.toLocalDateTime().toString("yyyy-MM-dd'T'HH:mm:ss"),
                "Operation", operation, "UserId", "ann@example.com", "RecordType", 2,
                "AppAccessContext", Map.of("ClientAppName", "Outlook")));
        // The whole map is rewritten each time, so the server sees a record added mid-test.
        new ObjectMapper().writeValue(recordsFile.toFile(), records);
    }

    @SuppressWarnings("unchecked")
    private MessageInput launch(String id, String secret, String types) throws Exception {
        // Looks up the factory by the input's canonical class name. It builds the input from
        // tenant, client, the given secret, the enterprise endpoint and a comma-separated
        // content-type list, polling every second.
        final MessageInput input = ((MessageInput.Factory<MessageInput>) injector.getInstance(Key.get(new TypeLiteral<Map<String, MessageInput.Factory>>() {}))
                .get(Office365Input.class.getCanonicalName())).create(new Configuration(Map.of(CK_TENANT_ID, TENANT, CK_CLIENT_ID, CLIENT,
                CK_CLIENT_SECRET, secret, CK_ENDPOINT, "ENTERPRISE", CK_CONTENT_TYPES, types, CK_POLLING_INTERVAL, 1)));
        // The id names the checkpoint file input-checkpoints/<id>.json, so relaunching with the
        // same id resumes from the saved checkpoint.
        input.setId(id);
        input.setMessageHandler(messages::add);
        input.launch();
        inputs.add(input);
        return input;
    }

    /**
     * Polls up to 100 times at 100 ms, about ten seconds, then asserts once more so a timeout
     * fails with the label.
     */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(100);
        }
        assertThat(condition.getAsBoolean()).as("reached in time").isTrue();
    }

    private List<Object> ids() {
        return messages.stream().map(m -> m.getField("Id")).toList();
    }

    @Test
    void sixRecordsOfTwoContentTypesComeOutDecodedAndARestartedInputGoesOnWithoutRepeats() throws Exception {
        // This call has a space after the comma and the relaunch does not, which checks that both
        // spellings give the same two content types.
        final MessageInput input = launch("o365-1", SECRET, "Audit.Exchange, Audit.SharePoint");
        // Six is three Exchange plus three SharePoint records.
        await(() -> messages.size() >= 6);
        assertThat(ids()).containsExactlyInAnyOrder("x1", "x2", "x3", "s1", "s2", "s3");
        final Message x1 = messages.stream().filter(m -> m.getField("Id").equals("x1")).findFirst().orElseThrow();
        // The decoded message is the record's Operation and the timestamp comes from CreationTime,
        // so neither is kept as a field. The nested AppAccessContext is flattened with an
        // underscore.
        assertThat(x1.getMessage()).isEqualTo("MailItemsAccessed");
        assertThat(x1.getTimestamp()).isEqualTo(NOW.minusHours(1));
        assertThat(x1.getFields()).containsEntry("UserId", "ann@example.com").containsEntry("RecordType", 2)
                .containsEntry("AppAccessContext_ClientAppName", "Outlook").doesNotContainKeys("Operation", "CreationTime");

        input.stop();
        // Stopping the input has saved its checkpoint under the registered subtype tag.
        assertThat(Files.readString(dataDir.resolve("input-checkpoints/o365-1.json"))).contains("\"type\":\"o365_syslog_checkpoint\"");
        launch("o365-1", SECRET, "Audit.Exchange,Audit.SharePoint");
        // Waiting 1.5 s spans at least one one-second poll, so still six messages means nothing
        // already handed on comes out again.
        Thread.sleep(1500);
        assertThat(messages).hasSize(6);
        // s4 is stamped now, after every earlier record, so it is the one new message expected.
        addRecord("Audit.SharePoint", "s4", DateTime.now(DateTimeZone.UTC).withMillisOfSecond(0), "FileDeleted");
        await(() -> messages.size() >= 7);
        assertThat(ids()).hasSize(7).contains("s4");
    }

    @Test
    void theResourceListsStopsAndStartsSubscriptionsAudited() throws Exception {
        // Listing starts empty. A start returns the enabled subscription, a stop gives 204, and
        // the list then shows it disabled.
        assertThat(post("subscriptions", SECRET).body()).isEqualTo("[]");
        assertThat(post("subscriptions/EXCHANGE/start", SECRET).body()).isEqualTo("{\"contentType\":\"Audit.Exchange\",\"status\":\"enabled\"}");
        assertThat(post("subscriptions/EXCHANGE/stop", SECRET).statusCode()).isEqualTo(204);
        assertThat(post("subscriptions", SECRET).body()).isEqualTo("[{\"contentType\":\"Audit.Exchange\",\"status\":\"disabled\"}]");
        // This start succeeds because the subscription was disabled, while the next one meets an
        // enabled subscription.
        assertThat(post("subscriptions/EXCHANGE/start", SECRET).statusCode()).isEqualTo(200);
        // Office 365 refuses to start an enabled subscription.
        final HttpResponse<String> again = post("subscriptions/EXCHANGE/start", SECRET);
        assertThat(again.statusCode()).isEqualTo(400);
        assertThat(again.body()).contains("Cannot start the Audit.Exchange subscription");
        // Each start and stop is audited in call order, with the refused start recorded as a
        // failure.
        assertThat(injector.getInstance(AuditEventSender.class).recorded()).containsExactly(O365_SUBSCRIPTION_START + ":success",
                O365_SUBSCRIPTION_STOP + ":success", O365_SUBSCRIPTION_START + ":success", O365_SUBSCRIPTION_START + ":failure");
        // The audit-type set bound through the module holds exactly the two subscription types.
        assertThat(injector.getInstance(Key.get(new TypeLiteral<Set<PluginAuditEventTypes>>() {})))
                .flatMap(PluginAuditEventTypes::auditEventTypes).containsExactlyInAnyOrder(O365_SUBSCRIPTION_START, O365_SUBSCRIPTION_STOP);
    }

    @Test
    void aWrongClientSecretIsReportedByTheInputAndTheResource() throws Exception {
        // With a wrong secret, the login server's error text becomes the input's last error and no
        // message is produced. The resource reports the same error with status 400 and names the
        // tenant.
        final MessageInput input = launch("o365-2", "wrong", "Audit.Exchange");
        await(() -> input.getLastError() != null);
        assertThat(input.getLastError()).contains("AADSTS7000215: Invalid client secret provided");
        assertThat(messages).isEmpty();
        final HttpResponse<String> response = post("subscriptions", "wrong");
        assertThat(response.statusCode()).isEqualTo(400);
        assertThat(response.body()).contains("Cannot list the subscriptions for tenant " + TENANT + ": AADSTS7000215");
    }

    @Test
    void aServerErrorIsRetriedAndAListingOfContentWithoutASubscriptionReportsItsStatus() throws Exception {
        // A client built directly fails to list Exchange content with no subscription started, and
        // its message carries the HTTP status 400.
        final O365Client client = injector.getInstance(O365ClientFactory.class).create(TENANT, CLIENT, SECRET, O365Endpoints.ENTERPRISE);
        assertThatThrownBy(() -> client.listAvailableContent(EXCHANGE, null, null)).hasMessage("O365 content listing failed: 400");

        // The stand-in answers 500 while it cannot read its records.
        Files.writeString(recordsFile, "{");
        // The records file holds a single brace, which is not valid JSON, when the input starts,
        // and the one-second sleep lets it poll into the error.
        launch("o365-4", SECRET, "Audit.Exchange");
        Thread.sleep(1000);
        // Restoring the file lets a later poll succeed. Exactly three messages means the Exchange
        // records come through once despite the earlier failures.
        new ObjectMapper().writeValue(recordsFile.toFile(), records);
        await(() -> messages.size() == 3);
    }

    @Test
    void anOldCheckpointStartsSevenDaysBackAndIsReadInWindowsOfADayAtMost() throws Exception {
        // x-too-old lies an hour beyond seven days back, while x-6d and x-30h lie within it; 30
        // hours spans more than one day-long window.
        addRecord("Audit.Exchange", "x-too-old", NOW.minusDays(7).minusHours(1), "Send");
        addRecord("Audit.Exchange", "x-6d", NOW.minusDays(6), "Send");
        addRecord("Audit.Exchange", "x-30h", NOW.minusHours(30), "Send");
        // A checkpoint whose window ended eight days ago is older than seven days, and the
        // expected ids show reading resumes seven days back instead.
        injector.getInstance(InputCheckpointService.class).save("o365-3", O365Checkpoints.none().windowDone(EXCHANGE, NOW.minusDays(8)));
        launch("o365-3", SECRET, "Audit.Exchange");
        await(() -> messages.size() >= 5);
        // An extra half second gives any wrongly included record time to arrive before the exact
        // check.
        Thread.sleep(500);
        assertThat(ids()).containsExactlyInAnyOrder("x-6d", "x-30h", "x1", "x2", "x3");
    }

    @Test
    void checkpointsKeepEachContentTypesWindowAndTheContentHandedOnInIt() {
        // Two ids handed on at the same instant are both remembered, for Exchange only, and the
        // window starts at that instant.
        final O365Checkpoints two = O365Checkpoints.none().after(EXCHANGE, NOW.minusHours(2), "a").after(EXCHANGE, NOW.minusHours(2), "b");
        assertThat(two.windowStart(EXCHANGE, NOW)).isEqualTo(NOW.minusHours(2));
        assertThat(two.handedOn(EXCHANGE, "b")).isTrue();
        assertThat(two.handedOn(O365ContentType.SHAREPOINT, "b")).isFalse();
        // A content type with no entry starts 24 hours before the given now.
        assertThat(two.windowStart(O365ContentType.SHAREPOINT, NOW)).isEqualTo(NOW.minusHours(24));
        // windowDone moves the start to the given time and forgets the ids handed on in the
        // earlier window.
        final O365Checkpoints done = two.windowDone(EXCHANGE, NOW.minusHours(1));
        assertThat(done.windowStart(EXCHANGE, NOW)).isEqualTo(NOW.minusHours(1));
        assertThat(done.handedOn(EXCHANGE, "a")).isFalse();
    }

    /**
     * Sends the tenant, client and secret as JSON in a POST to /o365/<path> on the REST server.
     */
    private HttpResponse<String> post(String path, String secret) throws Exception {
        final String body = new ObjectMapper().writeValueAsString(Map.of("tenant_id", TENANT, "client_id", CLIENT, "client_secret", secret));
        return HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + rest.port() + "/o365/" + path))
                .header("Content-Type", "application/json").POST(HttpRequest.BodyPublishers.ofString(body)).build(), HttpResponse.BodyHandlers.ofString());
    }
}
