/*
 * Runs a gRPC server that feeds Forwarder requests into a Graylog input and acknowledges each one
 * on the same stream. launch stores the input, builds a Netty server with this class as the
 * streaming service and starts it; stop shuts it down at once. For every stream the server opens,
 * messageRequestHandler returns an observer whose onNext processes one request and immediately
 * sends one response, so answers leave in the order requests arrive. launch and stop are
 * synchronized and share the server field, while onNext runs on gRPC threads and reads only the
 * input.
 */
package org.zennoren.enterprise.integrations.inputs.forwarder;

import com.google.inject.assistedinject.Assisted;
import com.google.protobuf.Timestamp;

import io.grpc.Server;
import io.grpc.netty.GrpcSslContexts;
import io.grpc.netty.NettyServerBuilder;
import io.grpc.stub.StreamObserver;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.time.Instant;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;

import org.zennoren.enterprise.integrations.outputs.forwarder.grpc.ForwardMessageRequest;
import org.zennoren.enterprise.integrations.outputs.forwarder.grpc.ForwardMessageResponse;
import org.zennoren.enterprise.integrations.outputs.forwarder.grpc.ForwardMessageStreamingServiceGrpc;
import org.graylog2.plugin.configuration.Configuration;
import org.graylog2.plugin.configuration.ConfigurationRequest;
import org.graylog2.plugin.configuration.fields.BooleanField;
import org.graylog2.plugin.configuration.fields.ConfigurationField;
import org.graylog2.plugin.configuration.fields.NumberField;
import org.graylog2.plugin.configuration.fields.TextField;
import org.graylog2.plugin.inputs.MessageInput;
import org.graylog2.plugin.inputs.MisfireException;
import org.graylog2.plugin.inputs.transports.Transport;
import org.graylog2.plugin.journal.RawMessage;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A gRPC server on the configured address and port, plaintext or TLS, that receives the streams
 * of Forwarder outputs. Each request becomes a raw message of the input (the request's bytes, so
 * the codec sees its payload type), and each is answered with its id and journal offset, reporting
 * whether the input could process it.
 */
public class GRPCTransport extends ForwardMessageStreamingServiceGrpc.ForwardMessageStreamingServiceImplBase implements Transport {
    private static final Logger LOG = LoggerFactory.getLogger(GRPCTransport.class);
    public static final String NAME = "Cluster-to-Cluster Forwarder";
    public static final String CK_BIND_ADDRESS = "bind_address";
    public static final String CK_PORT = "port";
    public static final String CK_TLS_ENABLE = "tls_enable";
    public static final String CK_TLS_CERT_FILE = "tls_cert_file";
    public static final String CK_TLS_KEY_FILE = "tls_key_file";
    /**
     * How long stop waits for the server to terminate after cancelling its calls.
     */
    private static final int SHUTDOWN_TIMEOUT_SECONDS = 5;

    private final Configuration configuration;
    /**
     * Written in launch and read by gRPC threads in onNext without a lock, so it is volatile to
     * make the write visible to them.
     */
    private volatile MessageInput input;
    /**
     * Null before launch and after stop; touched only inside the synchronized methods.
     */
    private Server server;

    @Inject
    public GRPCTransport(@Assisted Configuration configuration) {
        this.configuration = configuration;
    }

    @Override
    public synchronized void launch(MessageInput input) throws MisfireException {
        // Set before the server starts, so no stream can reach onNext with a null input.
        this.input = input;
        final String bindAddress = configuration.getString(CK_BIND_ADDRESS, "0.0.0.0");
        // These defaults must match those in Config, because a missing key falls back to these
        // literals and not to the form's values.
        final int port = configuration.getInt(CK_PORT, 13301);
        final NettyServerBuilder builder = NettyServerBuilder.forAddress(new InetSocketAddress(bindAddress, port))
                .addService(this);
        if (configuration.getBoolean(CK_TLS_ENABLE, false)) {
            try {
                // With TLS on but a path left empty, the default "" names no readable file, so
                // launch fails here instead of listening in plaintext.
                builder.sslContext(GrpcSslContexts.forServer(new File(configuration.getString(CK_TLS_CERT_FILE, "")),
                        new File(configuration.getString(CK_TLS_KEY_FILE, ""))).build());
            } catch (IOException | IllegalArgumentException e) {
                throw new MisfireException("Unable to read the TLS certificate or key file: " + e.getMessage(), e);
            }
        }
        try {
            server = builder.build().start();
        } catch (IOException e) {
            // For example a port already in use or an address not on this host ends the launch
            // with the address in the message.
            throw new MisfireException(String.format(Locale.US, "Unable to listen on [%s:%d]", bindAddress, port), e);
        }
        // Logs the server's bound port, so a configured port of 0 shows the port the system
        // picked.
        LOG.info("Forwarder input listening on [{}:{}].", bindAddress, server.getPort());
    }

    /**
     * Ends the open streams at once: the outputs send again whatever was not answered.
     */
    @Override
    public synchronized void stop() {
        // Calling stop before launch, or twice, does nothing.
        if (server == null) {
            return;
        }
        try {
            server.shutdownNow().awaitTermination(SHUTDOWN_TIMEOUT_SECONDS, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            // The wait is cut short but the interrupt flag is restored for the caller; the server
            // is still dropped below.
            Thread.currentThread().interrupt();
        }
        // Cleared even after a timeout or interrupt, so a later launch builds a fresh server.
        server = null;
    }

    @Override
    public StreamObserver<ForwardMessageRequest> messageRequestHandler(StreamObserver<ForwardMessageResponse> responseObserver) {
        return new StreamObserver<>() {
            @Override
            public void onNext(ForwardMessageRequest request) {
                // The full request is serialized back to bytes so the codec can read the payload
                // type as well as the payload.
                final RawMessage rawMessage = new RawMessage(request.toByteArray());
                boolean success = true;
                try {
                    input.processRawMessage(rawMessage);
                } catch (RuntimeException e) {
                    success = false;
                    input.reportError(String.format(Locale.US, "Unable to process message [%s] from node [%s]: %s",
                            request.getId(), request.getNodeId(), e.getMessage()));
                }
                final Instant now = Instant.now();
                responseObserver.onNext(ForwardMessageResponse.newBuilder()
                        .setMessageSuccess(success)
                        .setId(request.getId())
                        .setRequestId(rawMessage.getId().toString())
                        .setTimestamp(Timestamp.newBuilder().setSeconds(now.getEpochSecond()).setNanos(now.getNano()))
                        .setRequestTimestamp(request.getTimestamp())
                        .setRequestJournalOffset(request.getJournalOffset())
                        .build());
            }

            @Override
            public void onError(Throwable t) {
                // A client error is only logged; the response stream is not completed here.
                LOG.debug("A Forwarder stream ended with an error.", t);
            }

            @Override
            public void onCompleted() {
                // Ends the response stream when the client ends its side.
                responseObserver.onCompleted();
            }
        };
    }

    public interface Factory extends Transport.Factory<GRPCTransport> {
        @Override
        GRPCTransport create(Configuration configuration);

        @Override
        Config getConfig();
    }

    /**
     * The TLS file fields are optional in the form but must be filled once TLS is enabled, or
     * launch fails.
     */
    public static class Config implements Transport.Config {
        @Override
        public ConfigurationRequest getRequestedConfiguration() {
            final ConfigurationRequest request = new ConfigurationRequest();
            request.addField(new TextField(CK_BIND_ADDRESS, "Bind address", "0.0.0.0",
                    "The address to listen on.", ConfigurationField.Optional.NOT_OPTIONAL));
            request.addField(new NumberField(CK_PORT, "Port", 13301,
                    "The port that Forwarder outputs send to.", ConfigurationField.Optional.NOT_OPTIONAL,
                    NumberField.Attribute.IS_PORT_NUMBER));
            request.addField(new BooleanField(CK_TLS_ENABLE, "Enable TLS", false,
                    "Accept only TLS connections."));
            request.addField(new TextField(CK_TLS_CERT_FILE, "TLS cert file", "",
                    "The X.509 certificate chain of this input in PEM format.", ConfigurationField.Optional.OPTIONAL));
            request.addField(new TextField(CK_TLS_KEY_FILE, "TLS private key file", "",
                    "The PKCS#8 private key of the certificate in PEM format.", ConfigurationField.Optional.OPTIONAL));
            return request;
        }
    }
}
