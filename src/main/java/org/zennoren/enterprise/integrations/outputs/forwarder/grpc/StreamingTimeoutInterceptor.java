/*
 * Cancels a gRPC client call when requests are outstanding and no response arrives within the
 * timeout. Each call keeps a count of unanswered requests and one pending cancel task. sendMessage
 * raises the count and starts the timer when the count leaves zero. Each response lowers the count
 * and restarts the timer while requests remain, and closing the call stops it. The count and the
 * timer are shared by the sending thread, the response listener and the timer thread, and are
 * guarded by the call object's monitor.
 */
package org.zennoren.enterprise.integrations.outputs.forwarder.grpc;

import com.google.common.util.concurrent.ThreadFactoryBuilder;

import io.grpc.CallOptions;
import io.grpc.Channel;
import io.grpc.ClientCall;
import io.grpc.ClientInterceptor;
import io.grpc.ForwardingClientCall;
import io.grpc.ForwardingClientCallListener;
import io.grpc.Metadata;
import io.grpc.MethodDescriptor;
import io.grpc.Status;

import java.util.Locale;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Applies the request timeout to a stream: while requests sent on it are still unanswered, the
 * stream must bring a response within the timeout, or it is cancelled. A stream that waits for no
 * response never times out, however long it lives. The sender client handles the stream error.
 */
public class StreamingTimeoutInterceptor implements ClientInterceptor {
    /**
     * One daemon thread runs the cancel tasks of every call of every instance, so the cancel
     * itself is made from this thread.
     */
    private static final ScheduledExecutorService TIMER = Executors.newSingleThreadScheduledExecutor(
            new ThreadFactoryBuilder().setNameFormat("forwarder-stream-timeout-%d").setDaemon(true).build());

    /**
     * Longest wait, in timeUnit, for the next response while any request is unanswered.
     */
    private final long timeout;
    private final TimeUnit timeUnit;

    public StreamingTimeoutInterceptor(long timeout, TimeUnit timeUnit) {
        this.timeout = timeout;
        this.timeUnit = timeUnit;
    }

    @Override
    public <ReqT, RespT> ClientCall<ReqT, RespT> interceptCall(MethodDescriptor<ReqT, RespT> method,
                                                               CallOptions callOptions,
                                                               Channel next) {
        // A fresh wrapper per call, so each call has its own counter and timer.
        return new ForwardingClientCall.SimpleForwardingClientCall<>(next.newCall(method, callOptions)) {
            // Requests sent and not yet answered; changed only under this call's monitor.
            private long unanswered;
            // Pending cancel task, or null when none is scheduled.
            private ScheduledFuture<?> timer;

            @Override
            public void start(Listener<RespT> responseListener, Metadata headers) {
                super.start(new ForwardingClientCallListener.SimpleForwardingClientCallListener<>(responseListener) {
                    @Override
                    public void onMessage(RespT message) {
                        // Counted before the message is handed on, so the next wait already runs
                        // while the listener handles this one.
                        answered();
                        super.onMessage(message);
                    }

                    @Override
                    public void onClose(Status status, Metadata trailers) {
                        // A closed call gets no more responses; dropping the timer keeps it from
                        // cancelling a finished call.
                        stopTimer();
                        super.onClose(status, trailers);
                    }
                }, headers);
            }

            @Override
            public void sendMessage(ReqT message) {
                // With none outstanding, the first send makes the count 1 and starts the timer. A
                // second send makes it 2 and leaves the timer alone, so the deadline still counts
                // from the first unanswered request.
                synchronized (this) {
                    if (unanswered++ == 0) {
                        startTimer();
                    }
                }
                // Sent outside the lock, so a slow send does not hold up the response listener.
                super.sendMessage(message);
            }

            // Example: with 2 outstanding, a response leaves 1 and restarts the full timeout; the
            // next leaves 0 and stops the timer. A response at count 0 keeps it at 0 and starts
            // nothing.
            private synchronized void answered() {
                // Each response restarts the wait for the next one.
                unanswered = Math.max(0, unanswered - 1);
                stopTimer();
                if (unanswered > 0) {
                    startTimer();
                }
            }

            // Replaces timer without cancelling it. It is called only when none is pending: from
            // sendMessage as the count leaves zero, or from answered right after stopTimer.
            private synchronized void startTimer() {
                timer = TIMER.schedule(() -> cancel(String.format(Locale.US,
                        "No response within %d %s", timeout, timeUnit), null), timeout, timeUnit);
            }

            // cancel(false) does not interrupt a cancel task that is already running; the method
            // does nothing when no timer is set.
            private synchronized void stopTimer() {
                if (timer != null) {
                    timer.cancel(false);
                    timer = null;
                }
            }
        };
    }
}
