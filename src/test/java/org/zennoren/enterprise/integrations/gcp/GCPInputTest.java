/*
 * Tests the GCP input end to end. A Guice injector per test binds the input, transport, codec,
 * checkpoint subtype, REST resource and BigQuery service factory. Handlers for the OAuth and
 * BigQuery hosts read a credentials file and a table JSON copied into the temporary directory.
 * Inputs are made through the message-input factory map, deliver into a shared list, and store a
 * checkpoint file named by input id; a relaunch with the same id reads it and continues after the
 * last entry. Appending a row to the table file lets a running input pick it up on a later poll.
 */
package org.zennoren.enterprise.integrations.gcp;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.common.collect.ImmutableSet;
import com.google.inject.*;
import com.google.inject.assistedinject.FactoryModuleBuilder;
import com.google.inject.name.Named;

import java.net.URI;
import java.net.http.*;
import java.nio.file.*;
import java.time.Instant;
import java.util.*;
import java.util.concurrent.*;
import java.util.function.BooleanSupplier;

import org.graylog2.plugin.Message;
import org.graylog2.plugin.PluginModule;
import org.graylog2.plugin.configuration.Configuration;
import org.graylog2.plugin.inputs.MessageInput;
import org.graylog2.shared.bindings.HostModule;
import org.graylog2.shared.rest.RestResourceServer;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.junit.jupiter.api.*;
import org.junit.jupiter.api.io.TempDir;
import org.zennoren.enterprise.integrations.gcp.api.GCPResource;
import org.zennoren.enterprise.integrations.gcp.service.BigQueryService;
import org.zennoren.standin.*;

import static org.assertj.core.api.Assertions.assertThat;
import static org.zennoren.enterprise.integrations.gcp.GCPTransport.*;

public class GCPInputTest {
    /**
     * A plain mapper used only to edit the table file on disk.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper();

    /** The GCP lines of the plug-in's module. */
    static class GCPModule extends PluginModule {
        @Override
        protected void configure() {
            addRestResource(GCPResource.class);
            addMessageInput(GCPInput.class);
            addTransport("GCP Log Events", GCPTransport.class);
            addCodec("GCPCodec", GCPCodec.class);
            // This subtype name is the "type" the stored checkpoint file holds, as the first test
            // asserts.
            registerJacksonSubtype(GCPCheckPoints.class, "GCP_log_checkpoint");
            install(new FactoryModuleBuilder().build(BigQueryService.BigQueryServiceFactory.class));
        }

        /**
         * Each call of this provider makes a new single-thread scheduler, bound under the name GCP
         * Executor.
         */
        @Provides
        @Named("GCP Executor")
        ScheduledExecutorService GCPscheduledExecService() {
            return Executors.newSingleThreadScheduledExecutor();
        }
    }

    @TempDir
    Path dataDir;
    private Path credentials;
    /**
     * The table is copied per test because the first test appends a row to it.
     */
    private Path table;
    private OutsideServers servers;
    private Injector injector;
    private final List<MessageInput> inputs = new ArrayList<>();
    /**
     * Written by the input's message handler while the test thread reads it, hence the
     * copy-on-write list.
     */
    private final List<Message> messages = new CopyOnWriteArrayList<>();

    @BeforeEach
    void setUp() throws Exception {
        injector = Guice.createInjector(new HostModule(dataDir, ImmutableSet.of()), new GCPModule());
        // The same credentials file is named in the inputs' settings and read by the OAuth
        // handler.
        credentials = GoogleOAuthApi.writeCredentials(dataDir.resolve("credentials.json"));
        // The copy is named after project, dataset and table, and the BigQuery handler is given
        // dataDir, where it sits.
        table = Files.copy(Paths.get("src/test/resources/bigquery/proj.gcp_logs.syslog.json"), dataDir.resolve("proj.gcp_logs.syslog.json"));
        final GoogleOAuthApi oauth = new GoogleOAuthApi(credentials);
        // The BigQuery handler shares the OAuth handler object.
        servers = new OutsideServers().register("oauth2.googleapis.com", oauth)
                .register("bigquery.googleapis.com", new BigQueryApi(dataDir, oauth)).start(443);
    }

    @AfterEach
    void tearDown() {
        inputs.forEach(MessageInput::stop);
        servers.close();
    }

    @SuppressWarnings("unchecked")
    private void launch(String id) throws Exception {
        final MessageInput.Factory<MessageInput> factory = injector.getInstance(Key.get(new TypeLiteral<Map<String, MessageInput.Factory>>() {}))
                .get(GCPInput.class.getCanonicalName());
        // The factory map is keyed by the input class's canonical name, as addMessageInput
        // registered it.
        final MessageInput input = factory.create(new Configuration(Map.of(CK_PROJECT_ID, "proj", CK_CREDENTIALS_FILE, credentials.toString(),
                CK_DATASET, "gcp_logs", CK_TABLE, "syslog", CK_POLLING_INTERVAL, 1)));
        // Set before launch; the checkpoint file is input-checkpoints/<id>.json, so relaunching
        // with the same id resumes from it.
        input.setId(id);
        input.setMessageHandler(messages::add);
        input.launch();
        inputs.add(input);
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        // Checks up to 100 times at 100 ms intervals, roughly ten seconds, then asserts once more
        // so a miss fails with "reached in time".
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(100);
        }
        assertThat(condition.getAsBoolean()).as("reached in time").isTrue();
    }

    @Test
    void fourEntriesComeOutOldestFirstAndARestartedInputGoesOnAfterTheLast() throws Exception {
        launch("gcp-1");
        await(() -> messages.size() >= 4);
        // Entries come out oldest first.
        assertThat(messages).extracting(m -> m.getField("insertId")).containsExactly("a1", "a2", "a3", "a4");
        assertThat(messages).extracting(Message::getMessage).containsExactly("sshd: session opened",
                "{\"message\":\"disk full\",\"bytes\":42,\"tags\":[\"disk\",\"alert\"]}", "sshd: session closed",
                "{\"methodName\":\"v1.compute.instances.insert\"}");
        assertThat(messages.get(0).getTimestamp()).isEqualTo(new DateTime(2024, 5, 1, 12, 0, DateTimeZone.UTC));
        // Nested resource labels flatten into one field joined by underscores, and textPayload
        // becomes the message instead of a field.
        assertThat(messages.get(0).getFields()).containsEntry("resource_labels_zone", "europe-west1-b")
                .containsEntry("severity", "INFO").doesNotContainKey("textPayload");
        // A number inside jsonPayload stays a number, while an array is kept as JSON text.
        assertThat(messages.get(1).getFields()).containsEntry("jsonPayload_bytes", 42)
                .containsEntry("jsonPayload_tags", "[\"disk\",\"alert\"]");

        inputs.get(0).stop();
        // After stop, the checkpoint holds its type name and the newest delivered entry's
        // timestamp.
        assertThat(Files.readString(dataDir.resolve("input-checkpoints/gcp-1.json")))
                .contains("\"type\":\"GCP_log_checkpoint\"", "2024-05-01T12:02:00Z");
        launch("gcp-1");
        // After a second and a half the relaunched input has delivered nothing new, so the
        // checkpoint kept it from repeating entries.
        Thread.sleep(1500);
        assertThat(messages).hasSize(4);
        final ObjectNode tableJson = (ObjectNode) MAPPER.readTree(table.toFile());
        // A new row with a timestamp later than the checkpoint's, carrying a microsecond fraction.
        tableJson.withArrayProperty("rows").addObject().put("textPayload", "cron ran").put("timestamp", "2024-05-01T12:03:00.000001Z").put("insertId", "a5");
        MAPPER.writeValue(table.toFile(), tableJson);
        await(() -> messages.size() >= 5);
        assertThat(messages).extracting(m -> m.getField("insertId")).containsExactly("a1", "a2", "a3", "a4", "a5");
    }

    @Test
    void resourceAnswersTheNewestEntriesOrTheError() throws Exception {
        // Port 0 lets the server pick a free port, which post reads back through rest.port().
        final RestResourceServer rest = new RestResourceServer(injector, URI.create("http://127.0.0.1:0/"));
        try {
            final String settings = "{\"gcp_project_id\":\"proj\",\"gcp_credentials_file\":\"%s\",\"gcp_dataset\":\"gcp_logs\",\"gcp_table\":\"%s\"}";
            // A good request answers 200 with the rows newest first, a4 down to a1.
            assertThat(post(rest, "gcp", String.format(settings, credentials, "syslog")))
                    .startsWith("200 {\"rows\":[{\"logName\"").containsSubsequence("\"a4\"", "\"a3\"", "\"a2\"", "\"a1\"");
            // A missing credentials file fails while the client is being built, and the answer is
            // 400 carrying the I/O message.
            assertThat(post(rest, "gcp", String.format(settings, dataDir.resolve("missing.json"), "syslog")))
                    .startsWith("400 {\"error\":\"Cannot create a BigQuery client: ").contains("missing.json (No such file or directory)");
            // A table that does not exist fails when it is read, and the answer is 400 carrying
            // the not-found message.
            assertThat(post(rest, "gcp", String.format(settings, credentials, "other")))
                    .startsWith("400 {\"error\":\"Cannot read the table: ").contains("Not found: Table proj:gcp_logs.other");
        } finally {
            rest.stop();
        }
    }

    /** POSTs the settings to a setup resource's check, answering its status and body. */
    public static String post(RestResourceServer rest, String resource, String body) throws Exception {
        // POSTs to /<resource>/newest and returns "status body", for example "400
        // {\"error\":...}".
        final HttpResponse<String> response = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + rest.port() + "/" + resource + "/newest"))
                .header("Content-Type", "application/json").POST(HttpRequest.BodyPublishers.ofString(body)).build(), HttpResponse.BodyHandlers.ofString());
        return response.statusCode() + " " + response.body();
    }

    @Test
    void aFullBatchLeavesItsLastRunOfOneTimeToTheNextUnlessItIsAllOfThatTime() {
        // t and u differ by one microsecond.
        final Instant t = Instant.parse("2024-05-01T12:00:00.000001Z");
        final Instant u = t.plusNanos(1000);
        // Given the timestamps of one batch and the batch size, toHandOn answers how many entries
        // to hand on. With t,u,u and a size of 3 the batch is full, so the trailing run of u is
        // held for the next poll and 1 is handed on. With a size of 4 the batch is not full and
        // all 3 go. When every entry shares one time, all 3 go even in a full batch.
        assertThat(GCPTransport.toHandOn(List.of(t, u, u), 3)).isEqualTo(1);
        assertThat(GCPTransport.toHandOn(List.of(t, u, u), 4)).isEqualTo(3);
        assertThat(GCPTransport.toHandOn(List.of(u, u, u), 3)).isEqualTo(3);
        assertThat(GCPCheckPoints.at(u).lastInstant()).isEqualTo(u);
    }
}
