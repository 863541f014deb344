/*
 * Checks that messages put into the output's journal buffer reach a forwarder input listening on a
 * free loopback port, and that they are committed in the journal once they are acknowledged. Each
 * test starts the input with startInput and then builds the journal, buffer and reader with
 * startOutput, all sharing one port and the temporary directory. Tests then insert messages into
 * the buffer or write raw entries into the journal, and poll both the received list and the
 * journal's committed offset. tearDown stops the reader, the buffer and the journal in that order,
 * then the input. Other tests cover the licence refusal, delivery over TLS with compression, GELF
 * decoding and settings that cannot be read.
 */
package org.zennoren.enterprise.integrations.outputs.forwarder;

import com.codahale.metrics.MetricRegistry;
import com.google.common.util.concurrent.ServiceManager;
import com.google.inject.Guice;
import com.google.inject.Injector;
import com.google.inject.Key;
import com.google.inject.TypeLiteral;
import com.google.inject.name.Names;
import com.google.protobuf.ByteString;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ScheduledExecutorService;
import java.util.function.BooleanSupplier;

import org.graylog2.plugin.Message;
import org.graylog2.plugin.PluginModule;
import org.graylog2.plugin.ServerStatus;
import org.graylog2.plugin.cluster.ClusterConfigService;
import org.graylog2.plugin.cluster.ClusterId;
import org.graylog2.plugin.configuration.Configuration;
import org.graylog2.plugin.inputs.MessageInput;
import org.graylog2.plugin.inputs.MisfireException;
import org.graylog2.plugin.outputs.MessageOutput;
import org.graylog2.plugin.outputs.MessageOutputConfigurationException;
import org.graylog2.plugin.streams.Output;
import org.graylog2.plugin.system.NodeId;
import org.graylog2.shared.bindings.HostModule;
import org.graylog2.system.shutdown.GracefulShutdownService;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.zennoren.enterprise.integrations.inputs.codec.ForwarderCodec;
import org.zennoren.enterprise.integrations.inputs.codec.ForwarderGelfCodec;
import org.zennoren.enterprise.integrations.inputs.forwarder.ForwarderInput;
import org.zennoren.enterprise.integrations.inputs.forwarder.GRPCTransport;
import org.zennoren.enterprise.integrations.outputs.forwarder.buffer.ForwarderJournallingMessageHandler;
import org.zennoren.enterprise.integrations.outputs.forwarder.buffer.ForwarderMessageSerializerHandler;
import org.zennoren.enterprise.integrations.outputs.forwarder.buffer.JournalBuffer;
import org.zennoren.enterprise.integrations.outputs.forwarder.grpc.ForwardMessageRequest;
import org.zennoren.enterprise.integrations.outputs.forwarder.journal.ForwarderJournal;
import org.zennoren.enterprise.integrations.outputs.forwarder.journal.ForwarderJournalReader;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

/**
 * Raw types appear where the injected factory maps are typed with MessageInput.Factory and
 * MessageOutput.Factory2 and no type arguments.
 */
@SuppressWarnings("rawtypes")
class ForwarderTest {
    /**
     * A fresh directory for each test holds both the host module's data and the journal, so no
     * journal entries carry over from one test to the next.
     */
    @TempDir
    Path dir;
    private Injector injector;
    private int port;
    private MessageInput input;
    /**
     * The input's handler adds messages from its own threads while the test thread polls the size
     * and reads the list, so a copy-on-write list is used.
     */
    private final List<Message> received = new CopyOnWriteArrayList<>();
    /**
     * journal, buffer and reader are set together, and only by startOutput.
     */
    private ForwarderJournal journal;
    private JournalBuffer buffer;
    private ForwarderJournalReader reader;

    /**
     * The record's accessor names match Output's getId and getTitle, so the record implements them
     * directly.
     */
    record TestOutput(String getId, String getTitle) implements Output {
    }

    /**
     * Registers the codecs, the transport, the input and the output so that the injector's factory
     * maps contain them.
     */
    static class ForwarderModule extends PluginModule {
        @Override
        protected void configure() {
            addCodec("Forwarder", ForwarderCodec.class);
            addCodec("forwarder-gelf", ForwarderGelfCodec.class);
            addTransport("Cluster-to-Cluster Forwarder", GRPCTransport.class);
            addMessageInput(ForwarderInput.class);
            addMessageOutput2(ForwarderOutput.class, ForwarderOutput.Factory.class);
        }
    }

    @BeforeEach
    void setUp() throws Exception {
        injector = Guice.createInjector(new HostModule(dir, Set.of()), new ForwarderModule());
        // Binding port 0 lets the system pick a free port; the socket is closed at once so that
        // the input can bind the same port later.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
    }

    @AfterEach
    void tearDown() {
        // A null reader means startOutput never ran, so buffer and journal are null as well.
        if (reader != null) {
            // The order of ForwarderOutput.doGracefulShutdown.
            reader.stopAsync().awaitTerminated();
            buffer.shutdown();
            journal.stopAsync().awaitTerminated();
        }
        // input is null when no test started it, or when a test cleared it after a failed launch.
        if (input != null) {
            input.stop();
        }
    }

    /**
     * Settings are put after the base is copied, so a key present in both takes the value from
     * settings.
     */
    private static Configuration config(Map<String, Object> base, Map<String, Object> settings) {
        final Map<String, Object> all = new HashMap<>(base);
        all.putAll(settings);
        return new Configuration(all);
    }

    private void startInput(Map<String, Object> settings) throws MisfireException {
        // The anonymous TypeLiteral takes its type, a map of input factories keyed by canonical
        // class name, from the variable it is assigned to.
        final Map<String, MessageInput.Factory> inputs = injector.getInstance(Key.get(new TypeLiteral<>() {}));
        input = (MessageInput) inputs.get(ForwarderInput.class.getCanonicalName())
                .create(config(Map.of("bind_address", "127.0.0.1", "port", port), settings));
        // Every message the input decodes is added to received.
        input.setMessageHandler(received::add);
        input.launch();
    }

    /** Builds and starts the journal, buffer and reader as the output's constructor does. */
    private void startOutput(Map<String, Object> settings) {
        // The output dials the same loopback host and port that the input binds.
        final OutputConfiguration conf = new OutputConfiguration(config(Map.of("hostname", "127.0.0.1", "port", port), settings));
        final MetricRegistry metrics = injector.getInstance(MetricRegistry.class);
        // The journal lives in dir/forwarder-journal/forwarder-out1 under the id "out1", with
        // segment, retention and flush limits read from conf.
        journal = new ForwarderJournal(dir.resolve("forwarder-journal").resolve("forwarder-out1"),
                injector.getInstance(Key.get(ScheduledExecutorService.class, Names.named("scheduler"))),
                conf.getSegmentSize(), conf.getSegmentAge(), conf.getRetentionSize(), conf.getRetentionAge(),
                conf.getFlushInterval(), conf.getFlushAge(), metrics, injector.getInstance(ServerStatus.class), "out1");
        final ClusterId clusterId = injector.getInstance(ClusterConfigService.class).getOrDefault(ClusterId.class, ClusterId.create("UNKNOWN"));
        // Each inserted message is serialized together with the cluster and node ids, then written
        // into the journal, and its size is counted in the "writtenBytes" counter.
        buffer = new JournalBuffer(new ForwarderMessageSerializerHandler(clusterId, injector.getInstance(NodeId.class)),
                new ForwarderJournallingMessageHandler(metrics.counter("writtenBytes"), journal),
                metrics, "out1", conf.getBufferSize(), conf.getNumberOfHandlers());
        reader = new ForwarderJournalReader(journal, metrics, "out1", conf,
                conf.getEnableTls() ? new File(conf.getTlsTrustCertChain()).getAbsoluteFile() : null);
        // Only the journal and the reader are services, and startAsync returns before they are
        // running, which is why a test that writes to the journal directly waits for it first.
        new ServiceManager(List.of(journal, reader)).startAsync();
    }

    private static Message message(int n) {
        // The millisecond of the timestamp is n, so each message differs in its text, its count
        // and its time.
        final Message message = new Message("hello " + n, "host-a", new DateTime(2024, 5, 6, 7, 8, 9, n, DateTimeZone.UTC));
        message.addField("count", n);
        message.addField("user", "ann");
        return message;
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        // The condition is checked before each 50 ms sleep; once 30 seconds have passed with the
        // condition still false, the assertion fails.
        for (long end = System.currentTimeMillis() + 30_000; !condition.getAsBoolean(); Thread.sleep(50)) {
            assertThat(System.currentTimeMillis()).isLessThan(end);
        }
    }

    @Test
    void outputIsRefusedByTheLicenceAndLeavesNoShutdownHook() {
        final Map<String, MessageOutput.Factory2> outputs = injector.getInstance(Key.get(new TypeLiteral<>() {}));
        // The stream argument is null; creation fails with MessageOutputConfigurationException
        // carrying the licence message as its root cause.
        assertThatThrownBy(() -> outputs.get(ForwarderOutput.class.getCanonicalName())
                .create(new TestOutput("out1", "to cluster b"), null, new Configuration(Map.of("hostname", "127.0.0.1"))))
                .hasRootCauseInstanceOf(MessageOutputConfigurationException.class)
                .hasRootCauseMessage(ForwarderOutput.LICENSE_CHECK_FAILED_MESSAGE);
        // A refused output must not leave a graceful shutdown hook registered.
        assertThat(injector.getInstance(GracefulShutdownService.class).getHooks()).isEmpty();
    }

    @Test
    void messagesArriveWithTheirFieldsAndAreCommittedOnceAcknowledged() throws Exception {
        startInput(Map.of());
        startOutput(Map.of());
        final List<Message> sent = List.of(message(1), message(2), message(3));
        sent.forEach(buffer::insert);

        // The three entries take offsets 0, 1 and 2, so a committed offset of 2 means all three
        // were acknowledged.
        await(() -> received.size() == 3 && journal.getCommittedOffset() == 2);
        // Fields are compared in sending order, so this test also checks that ordering is kept
        // while the input stays up.
        assertThat(received).extracting(Message::getFields).containsExactlyElementsOf(sent.stream().map(Message::getFields).toList());
    }

    @Test
    void entriesWaitWhileTheInputIsDownAndArriveWhenItReturns() throws Exception {
        startInput(Map.of());
        startOutput(Map.of("request_timeout", 2000));
        buffer.insert(message(1));
        // A committed offset of 0 shows that the first message was delivered before the input is
        // stopped.
        await(() -> journal.getCommittedOffset() == 0);

        input.stop();
        buffer.insert(message(2));
        buffer.insert(message(3));
        // During this second, messages 2 and 3 sit in the journal while the input is down; neither
        // is received nor committed.
        Thread.sleep(1000);
        assertThat(received).hasSize(1);
        assertThat(journal.getCommittedOffset()).isEqualTo(0);

        // The same input instance is launched again on the same port.
        input.launch();
        await(() -> journal.getCommittedOffset() == 2);
        // An entry sent on the stream being replaced is sent again later, so the order may change.
        assertThat(received).extracting(Message::getMessage).containsExactlyInAnyOrder("hello 1", "hello 2", "hello 3");
    }

    @Test
    void tlsWithCompressionDelivers() throws Exception {
        final Path keystore = dir.resolve("input.p12");
        assertThat(new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(),
                "-genkeypair", "-keyalg", "EC", "-alias", "in", "-dname", "CN=localhost", "-ext", "SAN=ip:127.0.0.1",
                "-keystore", keystore.toString(), "-storepass", "secret").start().waitFor()).isZero();
        final KeyStore store = KeyStore.getInstance("PKCS12");
        store.load(Files.newInputStream(keystore), "secret".toCharArray());
        // The same certificate becomes the input's certificate and the output's trust chain.
        final String cert = pem("CERTIFICATE", store.getCertificate("in").getEncoded());
        final String key = pem("PRIVATE KEY", store.getKey("in", "secret".toCharArray()).getEncoded());

        startInput(Map.of("tls_enable", true, "tls_cert_file", cert, "tls_key_file", key));
        startOutput(Map.of("enable_tls", true, "tls_trust_cert_chain", cert, "enable_compression", true));
        buffer.insert(message(1));

        await(() -> journal.getCommittedOffset() == 0);
        assertThat(received).extracting(Message::getMessage).containsExactly("hello 1");
    }

    private String pem(String type, byte[] der) throws Exception {
        // Writes the DER bytes, MIME Base64 encoded, between BEGIN and END lines to dir/TYPE.pem
        // and returns that path; for example "CERTIFICATE" gives CERTIFICATE.pem.
        return Files.writeString(dir.resolve(type + ".pem"), String.format("-----BEGIN %s-----%n%s%n-----END %s-----%n",
                type, Base64.getMimeEncoder().encodeToString(der), type)).toString();
    }

    @Test
    void gelfIsDecodedAndAnEntryTheInputFailsStaysUncommittedAndHoldsBackLaterOnes() throws Exception {
        startInput(Map.of());
        startOutput(Map.of());
        // The ServiceManager started the journal asynchronously, and write is called on it
        // directly here, so the test waits for it to be running.
        journal.awaitRunning();
        // Offset 0 holds a valid GELF entry, offset 1 holds an entry with no host, and the buffer
        // message lands at offset 2.
        journal.write(gelf("{\"host\":\"web-1\",\"short_message\":\"GET /\",\"full_message\":\"GET / 200\","
                + "\"timestamp\":1700000000.25,\"level\":6,\"_status\":200,\"_id\":\"x\"}"));
        journal.write(gelf("{\"short_message\":\"no host\"}"));
        buffer.insert(message(1));

        // Whether the later message is sent depends on the batch it is read in; it is never committed.
        await(() -> !received.isEmpty() && journal.getCommittedOffset() == 0 && input.getLastError() != null);
        // Waiting a little longer, with the committed offset still 0, shows that the failed entry
        // at offset 1 keeps offset 2 from being committed.
        Thread.sleep(300);
        assertThat(journal.getCommittedOffset()).isZero();
        assertThat(input.getLastError()).contains("GELF message has no [host]");
        // short_message becomes message and host becomes source; the seconds-with-fraction
        // timestamp 1700000000.25 becomes 1700000000250 ms; the underscore is dropped from
        // _status; the value of _id appears in no field.
        assertThat(received.get(0).getFields())
                .containsEntry("message", "GET /").containsEntry("source", "web-1").containsEntry("full_message", "GET / 200")
                .containsEntry("timestamp", new DateTime(1700000000250L, DateTimeZone.UTC))
                .containsEntry("level", 6).containsEntry("status", 200).doesNotContainValue("x");
    }

    private static byte[] gelf(String json) {
        // The JSON is wrapped in a ForwardMessageRequest marked with the GELF payload type, and
        // its serialized bytes form one journal entry.
        return ForwardMessageRequest.newBuilder().setPayloadType(ForwarderGelfCodec.PAYLOAD_TYPE)
                .setPayload(ByteString.copyFromUtf8(json)).build().toByteArray();
    }

    @Test
    void unreadableSettingsAreRejectedByTheirKey() {
        final Map<String, Object> base = Map.of("hostname", "h");
        // Each key is tried alone on top of a valid hostname, and the IllegalArgumentException
        // must carry exactly that key as its message; port 70000, for example, lies above the
        // highest TCP port, 65535.
        Map.of("message_journal_max_size", "lots", "message_journal_flush_age", "soon", "port", 70000,
                "buffer_size", 1000, "hostname", " ", "enable_tls", "maybe").forEach((key, value) ->
                assertThatThrownBy(() -> new OutputConfiguration(config(base, Map.of(key, value))))
                        .isInstanceOf(IllegalArgumentException.class).hasMessage(key));
        // The key the output offers is the key that is read.
        assertThat(new ForwarderOutput.Config().getRequestedConfiguration().getFields()).containsKey("message_journal_max_size");
        // The size "1gb" is read as exactly one gigabyte.
        assertThat(new OutputConfiguration(config(base, Map.of("message_journal_max_size", "1gb"))).getRetentionSize().toGigabytes()).isOne();

        // A directory given as the certificate file makes launch fail with a MisfireException.
        assertThatThrownBy(() -> startInput(Map.of("tls_enable", true, "tls_cert_file", dir.toString())))
                .isInstanceOf(MisfireException.class).hasMessageContaining("Unable to read the TLS certificate or key file");
        // input is cleared so that tearDown does not stop an input whose launch failed.
        input = null;
    }
}
