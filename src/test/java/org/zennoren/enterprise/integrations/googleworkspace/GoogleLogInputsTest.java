/*
 * Tests the Gmail and Google Workspace log inputs and their setup resources against the same OAuth
 * and BigQuery handlers as the GCP test, here reading tables straight from the test resources
 * folder. Each input is launched, given two seconds, stopped, and then launched again with the
 * same id, so the second run starts from the checkpoint the first stored. Three messages in all
 * show that nothing was delivered twice. The resource test reuses GCPInputTest.post with settings
 * that name a dataset and a table.
 */
package org.zennoren.enterprise.integrations.googleworkspace;

import com.google.common.collect.ImmutableSet;
import com.google.inject.*;
import com.google.inject.assistedinject.FactoryModuleBuilder;
import com.google.inject.name.Named;

import java.net.URI;
import java.nio.file.*;
import java.util.*;
import java.util.concurrent.*;

import org.graylog2.plugin.*;
import org.graylog2.plugin.configuration.Configuration;
import org.graylog2.plugin.inputs.MessageInput;
import org.graylog2.shared.bindings.HostModule;
import org.graylog2.shared.rest.RestResourceServer;
import org.joda.time.*;
import org.junit.jupiter.api.*;
import org.junit.jupiter.api.io.TempDir;
import org.zennoren.enterprise.integrations.gcp.GCPInputTest;
import org.zennoren.enterprise.integrations.gcp.service.BigQueryService;
import org.zennoren.enterprise.integrations.gmail.*;
import org.zennoren.enterprise.integrations.gmail.api.GmailResource;
import org.zennoren.enterprise.integrations.googleworkspace.api.WorkspaceResource;
import org.zennoren.standin.*;

import static org.assertj.core.api.Assertions.assertThat;
import static org.zennoren.enterprise.integrations.gcp.GCPTransport.*;

public class GoogleLogInputsTest {
    /** The Gmail and Google Workspace lines of the plug-in's module. */
    static class GoogleModule extends PluginModule {
        @Override
        protected void configure() {
            addRestResource(GmailResource.class);
            addRestResource(WorkspaceResource.class);
            addMessageInput(GmailInput.class);
            addTransport("Gmail Log Events", GmailTransport.class);
            addCodec("GmailCodec", GmailCodec.class);
            // The name each checkpoint file's "type" carries; runTwice compares against it.
            registerJacksonSubtype(GmailCheckpoint.class, "Gmail_log_checkpoint");
            addMessageInput(WorkspaceInput.class);
            addTransport("Google Workspace Log Events", WorkspaceTransport.class);
            addCodec("WorkspaceCodec", WorkspaceCodec.class);
            registerJacksonSubtype(WorkspaceCheckpoints.class, "Workspace_log_checkpoint");
            install(new FactoryModuleBuilder().build(BigQueryService.BigQueryServiceFactory.class));
        }

        /**
         * Each named executor has its own provider, and every call makes a new single-thread
         * scheduler.
         */
        @Provides
        @Named("Gmail Executor")
        ScheduledExecutorService gmail() {
            return Executors.newSingleThreadScheduledExecutor();
        }

        @Provides
        @Named("Workspace Executor")
        ScheduledExecutorService workspace() {
            return Executors.newSingleThreadScheduledExecutor();
        }
    }

    @TempDir
    Path dataDir;
    private Path credentials;
    private OutsideServers servers;
    private Injector injector;

    @BeforeEach
    void setUp() throws Exception {
        // A new injector per test, so no bindings or singletons carry over between tests.
        injector = Guice.createInjector(new HostModule(dataDir, ImmutableSet.of()), new GoogleModule());
        credentials = GoogleOAuthApi.writeCredentials(dataDir.resolve("credentials.json"));
        final GoogleOAuthApi oauth = new GoogleOAuthApi(credentials);
        // Tables are read in place from the resources folder, since no test here edits them.
        servers = new OutsideServers().register("oauth2.googleapis.com", oauth)
                .register("bigquery.googleapis.com", new BigQueryApi(Paths.get("src/test/resources/bigquery"), oauth)).start(443);
    }

    @AfterEach
    void tearDown() {
        servers.close();
    }

    /** Runs the input made through its registered factory, then again: three messages in all. */
    @SuppressWarnings("unchecked")
    private List<Message> runTwice(Class<?> inputClass, String dataset, String table, String checkpoint) throws Exception {
        // A fresh list per call, filled by both runs.
        final List<Message> messages = new CopyOnWriteArrayList<>();
        final MessageInput.Factory<MessageInput> factory = injector.getInstance(Key.get(new TypeLiteral<Map<String, MessageInput.Factory>>() {}))
                .get(inputClass.getCanonicalName());
        // Two runs with the same id; the second reads the checkpoint the first stored when it
        // stopped.
        for (int run = 0; run < 2; run++) {
            final MessageInput input = factory.create(new Configuration(Map.of(CK_PROJECT_ID, "proj", CK_CREDENTIALS_FILE, credentials.toString(),
                    CK_DATASET, dataset, CK_TABLE, table, CK_POLLING_INTERVAL, 1)));
            // The dataset doubles as the input id, so the checkpoint file is named after the
            // dataset.
            input.setId(dataset);
            input.setMessageHandler(messages::add);
            input.launch();
            // Two seconds per run, during which the input polls with an interval setting of 1.
            Thread.sleep(2000);
            input.stop();
        }
        // Compared whole: only the type name and the newest row's timestamp may appear, and any
        // extra field fails the check.
        assertThat(Files.readString(dataDir.resolve("input-checkpoints/" + dataset + ".json")))
                .isEqualTo("{\"type\":\"" + checkpoint + "\",\"last_timestamp\":\"2024-05-01T12:02:00Z\"}");
        // Three messages across both runs means the second run delivered none.
        assertThat(messages).hasSize(3);
        return messages;
    }

    @Test
    void gmailInputGivesSubjectAndAddressesOfEachMessageOnce() throws Exception {
        // The wildcard table name "daily_*" is passed as is.
        final List<Message> messages = runTwice(GmailInput.class, "gmail_logs", "daily_*", "Gmail_log_checkpoint");
        // Each message reads "From: x To: list Subject: s"; a row with no recipients and no
        // subject leaves both parts empty, hence the double space.
        assertThat(messages).extracting(Message::getMessage).containsExactly("From: ann@x.org To: bob@x.org, cy@x.org Subject: Budget",
                "From: bob@x.org To: ann@x.org Subject: Re: Budget", "From: bot@x.org To:  Subject: ");
        assertThat(messages.get(0).getTimestamp()).isEqualTo(new DateTime(2024, 5, 1, 12, 0, DateTimeZone.UTC));
        // The recipient list is kept as JSON text, and the microsecond timestamp field is not
        // kept.
        assertThat(messages.get(0).getFields()).containsEntry("message_info_subject", "Budget")
                .containsEntry("message_info_destination", "[{\"address\":\"bob@x.org\"},{\"address\":\"cy@x.org\"}]")
                .doesNotContainKey("event_info_timestamp_usec");
    }

    @Test
    void workspaceInputGivesNameAndActorOfEachEventOnce() throws Exception {
        final List<Message> messages = runTwice(WorkspaceInput.class, "workspace_logs", "activity", "Workspace_log_checkpoint");
        // An event with an actor reads "name by actor", while one without an actor is just its
        // name.
        assertThat(messages).extracting(Message::getMessage).containsExactly("login_success by ann@x.org", "edit by bob@x.org", "DEVICE_SYNC_EVENT");
        assertThat(messages.get(2).getTimestamp()).isEqualTo(new DateTime(2024, 5, 1, 12, 2, DateTimeZone.UTC));
        // The microsecond time field is not kept as a field.
        assertThat(messages.get(0).getFields()).containsEntry("login_login_type", "saml").doesNotContainKey("time_usec");
    }

    @Test
    void resourcesAnswerTheNewestRowsOrTheError() throws Exception {
        final RestResourceServer rest = new RestResourceServer(injector, URI.create("http://127.0.0.1:0/"));
        try {
            // Each resource answers 200 with its rows newest first.
            assertThat(post(rest, "gmail", "gmail_logs", "daily_*")).startsWith("200 {\"rows\":[{").containsSubsequence("\"m3\"", "\"m2\"", "\"m1\"");
            // An unknown dataset answers 400 with the not-found message naming project, dataset
            // and table.
            assertThat(post(rest, "gmail", "other", "daily_*")).startsWith("400 {\"error\":\"Cannot read the table: Not found: Table proj:other.daily_*");
            assertThat(post(rest, "workspace", "workspace_logs", "activity")).startsWith("200 {\"rows\":[{").containsSubsequence("\"w3\"", "\"w2\"", "\"w1\"");
            assertThat(post(rest, "workspace", "other", "activity")).startsWith("400 {\"error\":\"Cannot read the table: Not found: Table proj:other.activity");
        } finally {
            rest.stop();
        }
    }

    /**
     * Builds the settings JSON by string concatenation, with the credentials path inserted between
     * quotes.
     */
    private String post(RestResourceServer rest, String resource, String dataset, String table) throws Exception {
        return GCPInputTest.post(rest, resource, "{\"gcp_project_id\":\"proj\",\"gcp_credentials_file\":\"" + credentials
                + "\",\"gcp_dataset\":\"" + dataset + "\",\"gcp_table\":\"" + table + "\"}");
    }
}
