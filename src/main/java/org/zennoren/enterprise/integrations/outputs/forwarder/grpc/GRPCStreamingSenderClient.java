package org.zennoren.enterprise.integrations.outputs.forwarder.grpc;

import io.grpc.ManagedChannel;
import io.grpc.Status;
import io.grpc.StatusRuntimeException;
import io.grpc.netty.GrpcSslContexts;
import io.grpc.netty.NettyChannelBuilder;
import io.grpc.stub.ClientCallStreamObserver;
import io.grpc.stub.ClientResponseObserver;
import io.grpc.stub.StreamObserver;

import java.io.File;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.net.ssl.SSLException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A gRPC client designed to send data on a persistent stream.
 * The client will automatically reconnect the stream if an error is encountered.
 * <p>
 * After a stream error, the client waits for the restart interval and then rebuilds the channel and the stream,
 * unless it has been drained or shut down in the meantime.
 */
public class GRPCStreamingSenderClient {

    private static final Logger LOG = LoggerFactory.getLogger(GRPCStreamingSenderClient.class);
    /**
     * The longest time send() waits for flow control to report the stream ready; after that it
     * sends anyway.
     */
    private static final int MAX_BUFFER_DRAIN_WAIT_MS = 10000;
    private static final String GZIP_COMPRESSOR_NAME = "gzip";
    private static final int RESTART_INTERVAL_MS = 10000;
    private static final TimeUnit RESTART_INTERVAL_UNIT = TimeUnit.MILLISECONDS;
    private static final int GRACEFUL_SHUTDOWN_TIMEOUT = 5;
    private static final TimeUnit GRACEFUL_SHUTDOWN_TIMEOUT_UNIT = TimeUnit.SECONDS;

    private final String hostname;
    private final int portNumber;
    private final boolean enableCompression;
    private final File certChainFile;
    private final boolean enableTls;

    private ManagedChannel channel;
    private ForwardMessageStreamingServiceGrpc.ForwardMessageStreamingServiceStub stub;
    private StreamObserver<ForwardMessageRequest> requestStreamObserver;
    private ClientCallStreamObserver<ForwardMessageRequest> requestStream;

    /**
     * The stream timeout in milliseconds.
     */
    private int requestTimeout;

    /**
     * A one-shot latch. Once drain() or shutdown() counts it down, every later error returns at
     * once without reconnecting, so this client instance cannot recover after that.
     */
    private final CountDownLatch reconnectLatch = new CountDownLatch(1);
    private final AtomicBoolean ignoreErrors = new AtomicBoolean(false);

    private final AtomicBoolean inShutdown = new AtomicBoolean(false);

    /**
     * This will count down every time the ready handler is triggered
     */
    private volatile CountDownLatch readyLatch = new CountDownLatch(1);

    /**
     * Simple constructor.
     *
     * @param hostname            the server hostname
     * @param portNumber          the server port number
     * @param enableCompression   determine if data sent to the server should be compression (using GZIP)
     * @param requestTimeout      stream timeout in milliseconds
     * @param enableTls           indicates if the connection should be encrypted with TLS
     * @param certChainFile       the certificate file used to validate the server
     */
    public GRPCStreamingSenderClient(final String hostname,
                                     final int portNumber,
                                     final boolean enableCompression,
                                     final int requestTimeout,
                                     final boolean enableTls,
                                     final File certChainFile) {
        // Store the configuration params in case a reconnect is needed.
        this.hostname = hostname;
        this.portNumber = portNumber;
        this.requestTimeout = requestTimeout;
        this.enableCompression = enableCompression;
        this.enableTls = enableTls;
        this.certChainFile = certChainFile;
        // The channel and stub are built here, but no stream exists until setServerResponseHandler
        // is called. send() before that would dereference a null requestStream.
        performStart(hostname, portNumber, enableCompression, enableTls, certChainFile);
        inShutdown.set(false);
    }

    private void performStart(final String hostname,
                              final int portNumber,
                              final boolean enableCompression,
                              final boolean enableTls,
                              final File certChainFile) {
        LOG.debug("Performing gRPC startup. hostname [{}] post [{}] enableCompression [{}]",
                  hostname, portNumber, enableCompression);
        // The stub is built from this.channel, so the channel has to be assigned first.
        this.channel = buildChannel(hostname, portNumber, enableTls, certChainFile);
        this.stub = buildStub(enableCompression);
    }

    private ManagedChannel buildChannel(final String hostname,
                                        final int portNumber,
                                        final boolean enableTls,
                                        final File certChainFile) {

        final NettyChannelBuilder nettyChannelBuilder = NettyChannelBuilder.forAddress(hostname,
                                                                                       portNumber);
        if (enableTls) {
            try {
                // If building the SSL context fails, the error is only logged and the channel is
                // built without this TLS context.
                nettyChannelBuilder.sslContext(GrpcSslContexts.forClient()
                                                              .trustManager(certChainFile)
                                                              .build());
            } catch (SSLException e) {
                LOG.error("GRPC SSL Exception error occurred. [{}]", e);
            }
        } else {
            nettyChannelBuilder.usePlaintext();
        }

        return nettyChannelBuilder.build();
    }

    private ForwardMessageStreamingServiceGrpc.ForwardMessageStreamingServiceStub buildStub(boolean enableCompression) {

        /*
         * The streaming timeout interceptor applies the request timeout to the stream. Stream errors are handled
         * by this sender client, which reestablishes the stream.
         */
        final StreamingTimeoutInterceptor streamingTimeoutInterceptor = new StreamingTimeoutInterceptor(requestTimeout,
                                                                                                        TimeUnit.MILLISECONDS);

        final ForwardMessageStreamingServiceGrpc.ForwardMessageStreamingServiceStub stub = ForwardMessageStreamingServiceGrpc.newStub(
                        channel)
                .withInterceptors(streamingTimeoutInterceptor);
        if (enableCompression) {
            return stub.withCompression(GZIP_COMPRESSOR_NAME);
        } else {
            return stub;
        }
    }

    /**
     * Sets the response handler.
     *
     * @param responseHandler the handler to use.
     */
    public void setServerResponseHandler(final ResponseHandler responseHandler) {
        // Opens a new bidirectional stream on the current stub and replaces the previous request
        // observer. reconnect() calls this again for each new stream.
        this.requestStreamObserver = stub.messageRequestHandler(
                new ClientResponseObserver<ForwardMessageRequest, ForwardMessageResponse>() {

                    @Override
                    public void beforeStart(ClientCallStreamObserver<ForwardMessageRequest> requestStream) {
                        // beforeStart runs before the call starts, so requestStream is set before
                        // any send can check isReady.
                        GRPCStreamingSenderClient.this.requestStream = requestStream;
                        GRPCStreamingSenderClient.this.requestStream.setOnReadyHandler(() -> {
                            // Wakes the senders waiting on this ready event, then installs a new
                            // latch for the next one.
                            readyLatch.countDown();
                            readyLatch = new CountDownLatch(1);
                        });
                    }

                    @Override
                    public void onNext(ForwardMessageResponse forwardMessageResponse) {
                        responseHandler.handleServerResponse(forwardMessageResponse);
                    }

                    @Override
                    public void onError(Throwable throwable) {
                        if (ignoreErrors.get()) {
                            LOG.debug("Forwarder error ignored.", throwable);
                            /* Do nothing and ignore the exception. */
                            return;
                        }

                        // After shutdown, a stream error must not start the reconnect wait or
                        // rebuild the channel.
                        if (inShutdown.get()) {
                            LOG.debug("Forwarder error ignored due to shutdown.", throwable);
                            return;
                        }

                        if (LOG.isDebugEnabled()) {
                            LOG.error("A gRPC client error occurred.", throwable);
                        } else {
                            LOG.error("A gRPC client error occurred: [{}]", throwable
                                    .getMessage());
                        }
                        LOG.info("Restarting Forwarder network sender in [{} {}]...",
                                 RESTART_INTERVAL_MS, RESTART_INTERVAL_UNIT);

                        try {
                            // The latch is counted down by drain() or shutdown(); in that case no reconnect happens.
                            if (reconnectLatch.await(RESTART_INTERVAL_MS, RESTART_INTERVAL_UNIT)) {
                                return;
                            }
                        } catch (InterruptedException e) {
                            /* The waiting thread was interrupted; give up on reconnecting. */
                            LOG.error("Reconnect latch was interrupted. This likely means " +
                                              "that a shutdown was requested.", e);
                            return;
                        }

                        reconnect();
                        LOG.info("Finished restart of gRPC client.");
                    }

                    @Override
                    public void onCompleted() {
                        LOG.info("Shutting down sender at the request of the remote Forwarder Input.");
                        // When the server ends the stream normally, it goes through the same
                        // reconnect path as an UNAVAILABLE error.
                        onError(new StatusRuntimeException(Status.UNAVAILABLE));
                    }

                    private void reconnect() {
                        // Checked again because shutdown() may have happened during the restart
                        // wait.
                        if (inShutdown.get()) {
                            return;
                        }
                        shutdownChannel();
                        performStart(hostname, portNumber, enableCompression, enableTls, certChainFile);
                        // Passes the same handler on, so responses on the new stream reach the
                        // same consumer.
                        setServerResponseHandler(responseHandler);
                    }
                });
    }

    /**
     * Note, if the stream is not ready this will block for up to {@code MAX_BUFFER_DRAIN_WAIT_MS} milliseconds
     * before sending.
     *
     * @param requestMessage the request to send to the server
     */
    public void send(final ForwardMessageRequest requestMessage) {
        if (inShutdown.get()) {
            return;
        }
        // Taken before the ready check, so a ready event between the two still releases the wait.
        final CountDownLatch latch = readyLatch;
        // requestStream is null until setServerResponseHandler's beforeStart has run.
        if (requestStream.isReady()) {
            executeSend(requestMessage);
        } else {
            try {
                // The return value is ignored. When the wait times out, the message is still
                // handed to gRPC, which buffers it.
                latch.await(MAX_BUFFER_DRAIN_WAIT_MS, TimeUnit.MILLISECONDS);
                executeSend(requestMessage);
            } catch (InterruptedException e) {
                LOG.error("Interrupted current message send while waiting for the buffer to drain.", e);
                Thread.currentThread().interrupt();
            }
        }
    }

    private void executeSend(final ForwardMessageRequest requestMessage) {
        try {
            // onNext on a stream that is already completed or cancelled throws
            // IllegalStateException; the message is then only logged and is lost.
            requestStreamObserver.onNext(requestMessage);
        } catch (IllegalStateException e) {
            if (LOG.isDebugEnabled()) {
                LOG.error("An error occurred while sending message.", e);
            } else {
                LOG.error("An error occurred while sending message [{}]", e.getMessage());
            }
        }
    }

    /**
     * Drains the connection, ignoring any exceptions that surface as a result of
     * the connection being drained.
     */
    public void drain() {
        ignoreErrors.set(true);
        // Cancels any pending reconnect. Because the latch is one-shot, errors after this never
        // reconnect.
        reconnectLatch.countDown();

        // Free any threads waiting on the buffer to be ready.
        readyLatch.countDown();
    }

    /**
     * Shuts down the network sender system.
     */
    public void shutdown() {
        /* Counting down the reconnect latch releases any pending reconnect wait without reconnecting. */
        final boolean isCurrentlyShutDown = inShutdown.getAndSet(true);
        // Counted down before the early return, so repeated shutdown calls still release a pending
        // reconnect wait.
        reconnectLatch.countDown();
        if (isCurrentlyShutDown) {
            /* This sender is already shut down, so just return. */
            return;
        }

        shutdownChannel();
    }

    private void shutdownChannel() {
        LOG.debug("Shutting down GRPC Sender Client channel.");
        if (channel.isShutdown() || channel.isTerminated()) {
            LOG.debug("Channel is already shut down.");
            /* Channel is down already so just return */
            return;
        }

        try {
            // Half-closes the request stream before the channel shuts down, so the server sees a
            // normal end of stream.
            requestStreamObserver.onCompleted();
        } catch (IllegalStateException e) {
            LOG.error("Failed to mark the stream as complete. This is possibly due to a connection timeout.",
                      e.getCause());
        }
        try {
            // Waits up to 5 seconds for in-flight calls to finish, then forces termination.
            if (!channel.shutdown()
                        .awaitTermination(GRACEFUL_SHUTDOWN_TIMEOUT, GRACEFUL_SHUTDOWN_TIMEOUT_UNIT)) {
                LOG.error(
                        "Failed to gracefully terminate gRPC sender within [{} {}]. Forcefully terminating now.",
                        GRACEFUL_SHUTDOWN_TIMEOUT,
                        GRACEFUL_SHUTDOWN_TIMEOUT_UNIT);
                channel.shutdownNow();
            } else {
                LOG.debug("Graceful gRPC shutdown complete.");
            }
        } catch (InterruptedException e) {
            LOG.warn("Interrupted channel shutdown", e);
        }
    }

    /**
     * A single-method interface implemented by clients to handle server responses.
     */
    public interface ResponseHandler {
        /**
         * Called on the gRPC callback thread for each server response, so slow handling delays
         * later responses.
         */
        void handleServerResponse(ForwardMessageResponse forwardMessageResponse);
    }


}
