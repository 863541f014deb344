package org.zennoren.enterprise.integrations.outputs.journaled.common.util;

import io.netty.channel.Channel;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Drains a TCP sender's queue of framed messages into its connected channel, flushing after at most
 * the given number of messages. Messages are taken from the queue only while the channel is open,
 * so whatever is still queued waits for the next connection.
 */
public class TCPSenderThread {
    private static final Logger LOG = LoggerFactory.getLogger(TCPSenderThread.class);
    private static final long POLL_MILLIS = 100;

    private final BlockingQueue<String> queue;
    private final int maxBatchSize;
    private volatile boolean running;
    private Thread thread;

    public TCPSenderThread(BlockingQueue<String> queue, int maxBatchSize) {
        this.queue = queue;
        this.maxBatchSize = maxBatchSize;
    }

    public synchronized void start(Channel channel) {
        running = true;
        thread = new Thread(() -> drain(channel), "tcp-sender-" + channel.remoteAddress());
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * Returns once the thread has ended; what was queued until then is written if the channel is
     * still open.
     */
    public void stop() {
        running = false;
        final Thread current;
        synchronized (this) {
            current = thread;
        }
        if (current != null && current != Thread.currentThread()) {
            try {
                current.join(TimeUnit.SECONDS.toMillis(5));
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    private void drain(Channel channel) {
        final List<String> batch = new ArrayList<>(maxBatchSize);
        try {
            while (running && channel.isActive()) {
                final String first = queue.poll(POLL_MILLIS, TimeUnit.MILLISECONDS);
                if (first != null) {
                    batch.add(first);
                    queue.drainTo(batch, maxBatchSize - 1);
                    write(channel, batch);
                }
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        if (channel.isActive()) {
            queue.drainTo(batch);
            write(channel, batch);
        }
        LOG.debug("TCP sender thread for [{}] stopped", channel.remoteAddress());
    }

    private void write(Channel channel, List<String> batch) {
        batch.forEach(channel::write);
        channel.flush();
        batch.clear();
    }
}
