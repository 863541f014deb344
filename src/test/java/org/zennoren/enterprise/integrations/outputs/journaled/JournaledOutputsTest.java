/*
 * Tests the journaled outputs (stdout, TCP, UDP, TCP syslog, BigQuery and null) registered through
 * the same kind of plugin module the product uses. The first tests go through the registered
 * factories and check that each output is refused by the licence and leaves no journal, shutdown
 * hook or extra notification behind. The other tests build what sits behind that check themselves
 * through Parts: a journal, a sender buffer carrying the pipeline handler, the transform handler
 * and the sender, a reader that feeds the sender buffer from the journal, and an output buffer
 * that writes into the journal. Messages written into the output buffer are checked where they end
 * up (captured stdout, a loopback TCP or UDP socket, or a local BigQuery table file), along with
 * the journal's committed offset. Some tests drive a single sender or handler directly through an
 * injector that also binds the assisted Output and Configuration.
 */
package org.zennoren.enterprise.integrations.outputs.journaled;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Splitter;
import com.google.common.collect.ImmutableSet;
import com.google.inject.*;
import com.google.inject.assistedinject.Assisted;
import com.google.inject.assistedinject.FactoryModuleBuilder;
import com.google.inject.multibindings.Multibinder;
import com.lmax.disruptor.WorkHandler;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.*;
import java.util.function.BooleanSupplier;

import org.graylog2.notifications.NotificationService;
import org.graylog2.pipelines.PipelineEngine;
import org.graylog2.plugin.*;
import org.graylog2.plugin.configuration.Configuration;
import org.graylog2.plugin.inputs.MisfireException;
import org.graylog2.plugin.outputs.MessageOutput;
import org.graylog2.plugin.streams.Output;
import org.graylog2.shared.bindings.HostModule;
import org.graylog2.system.shutdown.GracefulShutdownService;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.zennoren.enterprise.integrations.outputs.journaled.common.*;
import org.zennoren.enterprise.integrations.outputs.journaled.common.buffers.output.*;
import org.zennoren.enterprise.integrations.outputs.journaled.common.buffers.sender.*;
import org.zennoren.enterprise.integrations.outputs.journaled.common.journal.*;
import org.zennoren.enterprise.integrations.outputs.journaled.common.senders.*;
import org.zennoren.enterprise.integrations.outputs.journaled.common.transformers.*;
import org.zennoren.standin.BigQueryApi;
import org.zennoren.standin.GoogleOAuthApi;
import org.zennoren.standin.OutsideServers;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

class JournaledOutputsTest {
    /** The journaled-output lines of EnterpriseIntegrationsModule. */
    static class OutputsModule extends PluginModule {
        @Override
        protected void configure() {
            install(new JournaledOutputModule());
            addJournalMessageOutput(StdOutOutput.class, StdOutOutput.Factory.class, StdOutOutput.JournalReaderFactory.class, StdOutOutput.SenderBufferFactory.class);
            addJournalMessageOutput(TCPOutput.class, TCPOutput.Factory.class, TCPOutput.JournalReaderFactory.class, TCPOutput.SenderBufferFactory.class);
            addJournalMessageOutput(UDPOutput.class, UDPOutput.Factory.class, UDPOutput.JournalReaderFactory.class, UDPOutput.SenderBufferFactory.class);
            addJournalMessageOutput(TCPSyslogOutput.class, TCPSyslogOutput.Factory.class, TCPSyslogOutput.JournalReaderFactory.class, TCPSyslogOutput.SenderBufferFactory.class);
            addJournalMessageOutput(BigQueryOutput.class, BigQueryOutput.Factory.class, BigQueryOutput.JournalReaderFactory.class, BigQueryOutput.SenderBufferFactory.class);
            addJournalMessageOutput(NullOutput.class, NullOutput.Factory.class, NullOutput.JournalReaderFactory.class, NullOutput.SenderBufferFactory.class);
            // TransformHandler picks one of these four transformers by the name in
            // output_transformer.
            Multibinder<AbstractOutputTransformer> transformerBinder = Multibinder.newSetBinder(binder(), AbstractOutputTransformer.class);
            transformerBinder.addBinding().to(JSONTransformer.class);
            transformerBinder.addBinding().to(PipelineMessageTransformer.class);
            transformerBinder.addBinding().to(FullMessageTransformer.class);
            transformerBinder.addBinding().to(NoOpTransformer.class);
        }

        <O extends JournaledMessageOutput, T extends SenderEvent> void addJournalMessageOutput(
                Class<O> outputClass, Class<? extends MessageOutput.Factory2<O>> factoryClass,
                Class<? extends StreamOutputJournalReader.Factory<T>> journalReaderFactoryClass,
                Class<? extends SenderBuffer.Factory<T>> senderBufferFactoryClass) {
            addMessageOutput2(outputClass, factoryClass);
            // FactoryModuleBuilder builds implementations of the reader and sender-buffer factory
            // interfaces, with assisted injection supplying their create arguments.
            install(new FactoryModuleBuilder().build(journalReaderFactoryClass));
            install(new FactoryModuleBuilder().build(senderBufferFactoryClass));
        }
    }

    /**
     * The accessor names match Output's getId and getTitle, so the record implements them
     * directly.
     */
    record TestOutput(String getId, String getTitle) implements Output {
    }

    /**
     * The id "o1" names the journal directory, and this one output is passed to every factory and
     * handler.
     */
    private static final Output OUTPUT = new TestOutput("o1", "out");
    /**
     * Appended to socket settings so that the text sent is the message text, which the
     * PipelineMessageTransformer produces (see
     * theSettingsChooseTheTransformerThatFormsTheOutputString).
     */
    private static final String TEXT = ",output_transformer=" + PipelineMessageTransformer.NAME;

    @TempDir
    Path dataDir;
    private Injector injector;

    @BeforeEach
    void setUp() {
        // A fresh injector for each test, whose data lives in the temporary directory.
        injector = Guice.createInjector(new HostModule(dataDir, ImmutableSet.of()), new OutputsModule());
    }

    @Test
    @SuppressWarnings("rawtypes")
    void everyOutputIsRefusedByTheLicenceThroughItsRegisteredFactory() {
        // Output factories are keyed by the canonical name of the output class.
        final Map<String, MessageOutput.Factory2> factories = injector.getInstance(Key.get(new TypeLiteral<Map<String, MessageOutput.Factory2>>() {}));
        // BigQuery is left out here and checked on its own, with the settings it needs, in
        // bigQueryIsRefusedAndBehindTheCheckInsertsEachMessageAsARow.
        for (Class<?> type : List.of(StdOutOutput.class, TCPOutput.class, UDPOutput.class, TCPSyslogOutput.class, NullOutput.class)) {
            // Each output is created with empty settings and a null stream, and the root cause
            // must be a MisfireException about the licence.
            assertThatThrownBy(() -> factories.get(type.getCanonicalName()).create(OUTPUT, null, new Configuration(Map.of())))
                    .hasRootCauseInstanceOf(MisfireException.class)
                    .hasMessageContaining("A valid license is required");
        }
        // No journal directory exists, so the refusal happens before any journal is created.
        assertThat(dataDir.resolve("stream-output")).doesNotExist();
        assertThat(injector.getInstance(GracefulShutdownService.class).getHooks()).isEmpty();
        // After five refusals, exactly one notification is stored.
        assertThat(injector.getInstance(NotificationService.class).all()).hasSize(1);
        // The UDP factory's configuration offers the pipeline, transformer, port, send buffer and
        // journal size keys.
        assertThat(factories.get(UDPOutput.class.getCanonicalName()).getConfig().getRequestedConfiguration().getFields())
                .containsKeys("output_pipeline", "output_transformer", "udp_output_port", "send_buffer_size", "journal_max_size");
    }

    /** Settings written "key=value,key=value". */
    private static Configuration config(String settings) {
        // Splits on commas, skipping empty pieces, then splits each piece on '='; for example
        // ",output_transformer=X" yields the single pair output_transformer=X, and "" yields an
        // empty map; Guava's MapSplitter throws on a piece with no '=' or on a repeated key.
        return new Configuration(new HashMap<>(Splitter.on(',').omitEmptyStrings().withKeyValueSeparator('=').split(settings)));
    }

    /** Binds what an output factory hands on to the handlers and the sender it builds. */
    private Injector assisted(Configuration config) {
        // The child injector binds the @Assisted Output and Configuration that the factory would
        // pass on, so handlers and senders can be fetched with getInstance.
        return injector.createChildInjector(binder -> {
            binder.bind(Output.class).annotatedWith(Assisted.class).toInstance(OUTPUT);
            binder.bind(Configuration.class).annotatedWith(Assisted.class).toInstance(config);
        });
    }

    /** The parts behind the licence check, built and stopped as JournaledMessageOutput does. */
    private final class Parts {
        final StreamOutputJournal journal;
        final SenderBuffer<GraylogMessageEvent> senderBuffer;
        final StreamOutputJournalReader<GraylogMessageEvent> reader;
        final StreamOutputBuffer buffer;

        @SuppressWarnings("unchecked")
        Parts(Class<?> outputType, Class<? extends AbstractOutputSender> senderType, boolean read, String settings) throws Exception {
            final Configuration config = config(settings);
            final Injector assisted = assisted(config);
            final LocalMetricRegistry metrics = new LocalMetricRegistry();
            // The journal lives in dataDir/stream-output/o1 under the name "out.o1", with its
            // limits read from the same settings.
            journal = injector.getInstance(StreamOutputJournal.Factory.class).create(
                    dataDir.resolve("stream-output").resolve(OUTPUT.getId()), "out.o1", JournalConfiguration.fromConfiguration(config));
            final SenderBuffer.Factory<GraylogMessageEvent> senderBuffers =
                    (SenderBuffer.Factory<GraylogMessageEvent>) injector.getInstance(Class.forName(outputType.getName() + "$SenderBufferFactory"));
            final boolean none = senderType == null;
            senderBuffer = senderBuffers.create(OUTPUT, GraylogMessageEvent::new, none ? null : assisted.getInstance(PipelineHandler.class),
                    none ? null : assisted.getInstance(TransformHandler.class), none ? null : assisted.getInstance(senderType),
                    SenderConfiguration.fromConfiguration(config), metrics, journal);
            reader = ((StreamOutputJournalReader.Factory<GraylogMessageEvent>) injector.getInstance(
                    Class.forName(outputType.getName() + "$JournalReaderFactory"))).create(journal, OUTPUT, senderBuffer);
            // The output buffer takes the same journal the reader reads from and the same metric
            // registry the sender buffer uses.
            buffer = injector.getInstance(StreamOutputBuffer.Factory.class).create(journal, metrics, 4096, 1, OUTPUT);
            // The journal must be running before the buffer writes to it and before the reader
            // starts.
            journal.startAsync().awaitRunning();
            if (read) {
                reader.startAsync();
            }
        }

        Parts write(String... texts) {
            // Each text becomes one message with source "test" and the current time.
            Arrays.stream(texts).forEach(text -> buffer.insert(new Message(text, "test", DateTime.now())));
            return this;
        }

        void stop() {
            // The reader stops first, before the sender buffer it feeds, and the journal stops
            // last because every other part holds it.
            reader.stopAsync().awaitTerminated();
            senderBuffer.shutdown();
            buffer.shutdown();
            journal.stopAsync().awaitTerminated();
        }
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        // The condition is checked up to 100 times, 50 ms apart (about five seconds), and then
        // asserted once more, so a late success still passes.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
        }
        assertThat(condition.getAsBoolean()).isTrue();
    }

    @Test
    void stdoutPrintsEachMessageAsJson() throws Exception {
        // System.out is swapped for an auto-flushing UTF-8 stream and restored in finally, even
        // when the wait fails.
        final PrintStream stdout = System.out;
        final ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true, StandardCharsets.UTF_8));
        try {
            final Parts parts = new Parts(StdOutOutput.class, StdOutSender.class, true, "").write("one", "two", "three");
            await(() -> printed.toString(StandardCharsets.UTF_8).lines().count() == 3);
            parts.stop();
        } finally {
            System.setOut(stdout);
        }
        // Every line must be a JSON object holding the source and a timestamp, and the texts "one"
        // and "three" must each appear in some line.
        assertThat(printed.toString(StandardCharsets.UTF_8).lines())
                .allMatch(line -> line.startsWith("{") && line.contains("\"source\":\"test\"") && line.contains("\"timestamp\":"))
                .anyMatch(line -> line.contains("\"message\":\"one\"")).anyMatch(line -> line.contains("\"message\":\"three\""));
    }

    private void assertTcpReceives(Class<?> outputType, Class<? extends AbstractOutputSender> senderType, String settings, String expected) throws Exception {
        // The server listens on a loopback ephemeral port with a backlog of 5, and gives up after
        // five seconds if the sender never connects.
        try (ServerSocket server = new ServerSocket(0, 5, InetAddress.getLoopbackAddress())) {
            server.setSoTimeout(5000);
            final Parts parts = new Parts(outputType, senderType, true,
                    settings + ",tcp_output_server=127.0.0.1,tcp_output_port=" + server.getLocalPort() + TEXT).write("one", "two", "three");
            try (Socket socket = server.accept()) {
                socket.setSoTimeout(5000);
                // Exactly as many bytes as the expected text has are read, then compared; the
                // parts are stopped whether or not this passes.
                assertThat(new String(socket.getInputStream().readNBytes(expected.length()), StandardCharsets.UTF_8)).isEqualTo(expected);
            } finally {
                parts.stop();
            }
        }
    }

    @Test
    void tcpRawSendsTheMessagesFramedByEachMethod() throws Exception {
        assertTcpReceives(TCPOutput.class, TCPSender.class, "tcp_output_frame_method=NEWLINE", "one\ntwo\nthree\n");
        assertTcpReceives(TCPOutput.class, TCPSender.class, "tcp_output_frame_method=NULL_CHARACTER", "one\0two\0three\0");
        // Octet counting puts the byte length and a space before each message: "3 one", "3 two",
        // "5 three".
        assertTcpReceives(TCPOutput.class, TCPSender.class, "tcp_output_frame_method=OCTET_COUNTING", "3 one3 two5 three");
    }

    private TCPSender tcpSender(int port) {
        // A sender built on its own, with no journal or buffers, for tests that drive doSend and
        // doShutdown directly.
        return assisted(config("tcp_output_frame_method=NEWLINE,tcp_output_server=127.0.0.1,tcp_output_port=" + port)).getInstance(TCPSender.class);
    }

    @Test
    void tcpClosesAChannelASlowPeerMadeUnwritableOnceAllItHoldsIsSent() throws Exception {
        try (ServerSocket server = new ServerSocket()) {
            // The receive buffer is set before bind so that it applies to the sockets the server
            // accepts.
            server.setReceiveBufferSize(4096);
            server.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
            server.setSoTimeout(10_000);
            final TCPSender sender = tcpSender(server.getLocalPort());
            try {
                final GraylogMessageEvent event = new GraylogMessageEvent();
                // 4095 characters plus the newline frame make 4096 bytes per message, so 1000
                // messages make 4,096,000 bytes.
                event.setOutputString("x".repeat(4095));
                final int messages = 1000;
                for (int i = 0; i < messages; i++) {
                    sender.doSend(event);
                }
                // The peer reads nothing for a second. The first channel then ends once all it holds is
                // out, not left open beside a new one; what it did not take comes on the next ones.
                Thread.sleep(1000);
                int received;
                try (Socket first = server.accept()) {
                    first.setSoTimeout(5000);
                    // readAllBytes returns only at end of stream, so this step passes only once
                    // the sender has closed the first channel.
                    received = first.getInputStream().readAllBytes().length;
                }
                // The remaining bytes must arrive on later connections; an accept that waits past
                // 10 seconds fails the test.
                while (received < messages * 4096) {
                    try (Socket socket = server.accept()) {
                        socket.setSoTimeout(5000);
                        received += socket.getInputStream().readNBytes(messages * 4096 - received).length;
                    }
                }
            } finally {
                sender.doShutdown();
            }
        }
    }

    @Test
    void tcpFailsTheOutputOnlyWhenItsFifthReconnectionAttemptFails() throws Exception {
        final int port;
        // The port is bound only long enough to learn it, so the sender's first attempts find
        // nothing listening there.
        try (ServerSocket free = new ServerSocket(0, 5, InetAddress.getLoopbackAddress())) {
            port = free.getLocalPort();
        }
        final TCPSender sender = tcpSender(port);
        // Attempts follow every five seconds; the peer comes up between the fourth and the fifth.
        Thread.sleep(22_500);
        try (ServerSocket server = new ServerSocket(port, 5, InetAddress.getLoopbackAddress())) {
            server.setSoTimeout(5000);
            try (Socket ignored = server.accept()) {
                Thread.sleep(1000);
                // One second after the connection, no notification exists, so the output was not
                // failed.
                assertThat(injector.getInstance(NotificationService.class).all()).isEmpty();
            }
        } finally {
            sender.doShutdown();
        }
    }

    @Test
    void tcpSyslogPrefixesTheHeaderOfTheChosenFacilityAndSeverity() throws Exception {
        // The priority is facility × 8 + severity = 4 × 8 + 2 = 34; the version 1 follows, then
        // six "-" nil fields, then the message text.
        assertTcpReceives(TCPSyslogOutput.class, TCPSyslogSender.class, "tcp_output_frame_method=NEWLINE,output_syslog_facility=4,output_syslog_severity=2",
                "<34>1 - - - - - - one\n<34>1 - - - - - - two\n<34>1 - - - - - - three\n");
    }

    @Test
    @SuppressWarnings("rawtypes")
    void bigQueryIsRefusedAndBehindTheCheckInsertsEachMessageAsARow() throws Exception {
        final Path credentials = GoogleOAuthApi.writeCredentials(dataDir.resolve("credentials.json"));
        // The table file's name follows project, dataset and table; its schema has six columns,
        // among them secret and an INTEGER status.
        final Path table = dataDir.resolve("proj.out.messages.json");
        Files.writeString(table, "{\"schema\":{\"fields\":[{\"name\":\"message\"},{\"name\":\"source\"},{\"name\":\"timestamp\",\"type\":\"TIMESTAMP\"},"
                + "{\"name\":\"http_method\"},{\"name\":\"secret\"},{\"name\":\"status\",\"type\":\"INTEGER\"}]},\"rows\":[]}");
        // excluded_fields=secret keeps the secret field out of every row.
        final String settings = "project_id=proj,dataset_id=out,table_id=messages,excluded_fields=secret,credentials_file=" + credentials;
        final MessageOutput.Factory2 factory = injector.getInstance(Key.get(new TypeLiteral<Map<String, MessageOutput.Factory2>>() {}))
                .get(BigQueryOutput.class.getCanonicalName());
        assertThatThrownBy(() -> factory.create(OUTPUT, null, config(settings)))
                .hasRootCauseInstanceOf(MisfireException.class).hasMessageContaining("A valid license is required");

        final GoogleOAuthApi oauth = new GoogleOAuthApi(credentials);
        // Local servers answer on port 443 for the OAuth and BigQuery host names, and rows are
        // written to table files under dataDir.
        try (OutsideServers servers = new OutsideServers().register("oauth2.googleapis.com", oauth)
                .register("bigquery.googleapis.com", new BigQueryApi(dataDir, oauth)).start(443)) {
            final Parts parts = new Parts(BigQueryOutput.class, BigQuerySender.class, true, settings);
            // A row BigQuery refuses holds up none of the rows after it.
            final Message refused = new Message("call", "web", DateTime.now());
            // A non-numeric status for the INTEGER column is what makes this row refused.
            refused.addField("status", "unknown");
            parts.buffer.insert(refused);
            for (String method : List.of("GET", "PUT", "POST")) {
                final Message message = new Message("call " + method, "web", new DateTime(2024, 5, 1, 12, 0, 0, 123, DateTimeZone.UTC));
                // The field name http.method reaches the table as the column http_method.
                message.addField("http.method", method);
                message.addField("secret", "s3cret");
                parts.buffer.insert(message);
            }
            // The refused row is at offset 0 and the three others at offsets 1 to 3, so a
            // committed offset of 3 shows that all four were dealt with.
            await(() -> parts.journal.getCommittedOffset() == 3);
            parts.stop();
        }
        final JsonNode rows = new ObjectMapper().readTree(table.toFile()).path("rows");
        // Each row has four columns (message, source, timestamp and http_method), keeps no secret
        // and shows the timestamp to the millisecond.
        assertThat(rows).hasSize(3).allMatch(row -> row.size() == 4 && row.path("source").asText().equals("web")
                && row.path("timestamp").asText().equals("2024-05-01 12:00:00.123") && !row.has("secret"));
        assertThat(rows).extracting(row -> row.path("http_method").asText()).containsExactlyInAnyOrder("GET", "PUT", "POST");
    }

    private static List<String> receive(DatagramSocket receiver, int count) throws Exception {
        final List<String> received = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            // Each datagram is read into a 1024-byte buffer; receive blocks until a packet arrives
            // or the five-second timeout set in udp runs out.
            final DatagramPacket packet = new DatagramPacket(new byte[1024], 1024);
            receiver.receive(packet);
            received.add(new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8));
        }
        return received;
    }

    private Parts udp(DatagramSocket receiver, boolean read, String settings) throws Exception {
        receiver.setSoTimeout(5000);
        // The datagrams go to the receiver's loopback port, and TEXT makes each one carry only the
        // message text.
        return new Parts(UDPOutput.class, UDPSender.class, read, settings + ",udp_output_address=127.0.0.1,udp_output_port=" + receiver.getLocalPort() + TEXT);
    }

    @Test
    void thePipelineRunsBeforeTheTransformerAndAMessageItDropsIsNotSentButIsCommitted() throws Exception {
        // The pipeline upper-cases the message and returns false for "TWO", which drops that
        // message.
        injector.getInstance(PipelineEngine.class).savePipeline("upper-no-two", List.of(m -> {
            m.addField(Message.FIELD_MESSAGE, m.getMessage().toUpperCase(Locale.ROOT));
            return !m.getMessage().equals("TWO");
        }));
        try (DatagramSocket receiver = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
            final Parts parts = udp(receiver, true, "output_pipeline=upper-no-two").write("one", "two", "three");
            // Receiving "ONE" and "THREE" upper-cased shows that the transformer sees the text the
            // pipeline has already changed.
            assertThat(receive(receiver, 2)).containsExactly("ONE", "THREE");
            // Offset 2 is committed even though "two" was never sent.
            await(() -> parts.journal.getCommittedOffset() == 2);
            parts.stop();
        }
    }

    @Test
    void nullReadsAndCommitsTheJournalWithoutSending() throws Exception {
        // With no sender type, there is no handler or sender, yet all three entries are still read
        // and committed.
        final Parts parts = new Parts(NullOutput.class, null, true, "").write("one", "two", "three");
        await(() -> parts.journal.getCommittedOffset() == 2);
        parts.stop();
    }

    @Test
    void udpRawSendsEachMessageAsADatagramAndUncommittedEntriesAreReadAfterARestart() throws Exception {
        try (DatagramSocket receiver = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
            final Parts first = udp(receiver, true, "").write("one", "two", "three");
            assertThat(receive(receiver, 3)).containsExactly("one", "two", "three");
            await(() -> first.journal.getCommittedOffset() == 2);
            first.stop();

            // With the reader not started, "four" and "five" stay at uncommitted offsets 3 and 4
            // when this run stops.
            udp(receiver, false, "").write("four", "five").stop();

            final Parts again = udp(receiver, true, "");
            // A new reader over the same journal directory resumes after the committed offset 2,
            // so only "four" and "five" arrive.
            assertThat(receive(receiver, 2)).containsExactly("four", "five");
            again.stop();
        }
    }

    /**
     * Runs a single handler on a fresh event that holds the message and returns the event to
     * inspect.
     */
    private GraylogMessageEvent handle(WorkHandler<GraylogMessageEvent> handler, Message message) throws Exception {
        final GraylogMessageEvent event = new GraylogMessageEvent();
        event.setMessage(message);
        handler.onEvent(event);
        return event;
    }

    private String transformed(String transformer, Message message) throws Exception {
        // The transform handler is chosen by the output_transformer setting alone.
        return handle(assisted(config("output_transformer=" + transformer)).getInstance(TransformHandler.class), message).getOutputString();
    }

    @Test
    void theSettingsChooseTheTransformerThatFormsTheOutputString() throws Exception {
        final Message message = new Message("short", "test", new DateTime(0L, DateTimeZone.UTC));
        assertThat(transformed(PipelineMessageTransformer.NAME, message)).isEqualTo("short");
        // The full-message transformer gives the message text when no full_message field exists,
        // and the no-op transformer leaves the output string null.
        assertThat(transformed(FullMessageTransformer.NAME, message)).isEqualTo("short");
        assertThat(transformed(NoOpTransformer.NAME, message)).isNull();
        message.addField("full_message", "short\nand long");
        assertThat(transformed(FullMessageTransformer.NAME, message)).isEqualTo("short\nand long");
        // The JSON form writes the epoch time as the number 0.
        assertThat(transformed(JSONTransformer.NAME, message)).startsWith("{").contains("\"message\":\"short\"", "\"timestamp\":0");
        // An unknown transformer name fails with this root cause message.
        assertThatThrownBy(() -> transformed("XML", message)).hasRootCauseMessage("Unknown output transformer [XML]");
    }

    @Test
    void aDeletedPipelineLeavesTheMessageAsItIs() throws Exception {
        // No pipeline named "deleted" was saved, so the handler neither filters the message out
        // nor changes it.
        final GraylogMessageEvent event = handle(assisted(config("output_pipeline=deleted")).getInstance(PipelineHandler.class), new Message("m", "test", DateTime.now()));
        assertThat(event.getFilterOut()).isFalse();
        assertThat(event.getMessage().getMessage()).isEqualTo("m");
    }
}
