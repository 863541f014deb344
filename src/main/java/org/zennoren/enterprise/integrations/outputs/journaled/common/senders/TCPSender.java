/*
 * Frames each outgoing message string with the configured delimiter method and offers it to a
 * blocking queue. Every TCPSenderThread gets that same queue and is started with the live Netty
 * channel once the channel becomes active. createConnection builds a fresh bootstrap and sender
 * thread each time and connects asynchronously, so the constructor returns before any connection
 * exists. A failed connect, or a channel that closes (including one closed after turning
 * unwritable), leads to scheduleReconnect, which retries every five seconds and can hand the
 * output to the failure handler. The attempt counter and connected flag are shared between the
 * channel callbacks and the scheduled runs, and the atomic reference keeps the newest sender
 * thread so shutdown can stop it before closing the event loop group.
 */
package org.zennoren.enterprise.integrations.outputs.journaled.common.senders;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Strings;
import com.google.common.collect.Maps;
import com.google.inject.assistedinject.Assisted;

import io.netty.bootstrap.Bootstrap;
import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelOption;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioSocketChannel;
import io.netty.handler.codec.MessageToMessageEncoder;
import io.netty.util.concurrent.DefaultThreadFactory;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import javax.inject.Inject;
import javax.inject.Named;

import org.zennoren.enterprise.integrations.outputs.journaled.common.buffers.output.GraylogMessageEvent;
import org.zennoren.enterprise.integrations.outputs.journaled.common.buffers.sender.SenderConfiguration;
import org.zennoren.enterprise.integrations.outputs.journaled.common.util.OutputFailureHandler;
import org.zennoren.enterprise.integrations.outputs.journaled.common.util.TCPSenderThread;
import org.graylog2.plugin.configuration.Configuration;
import org.graylog2.plugin.configuration.ConfigurationRequest;
import org.graylog2.plugin.configuration.fields.ConfigurationField;
import org.graylog2.plugin.configuration.fields.DropdownField;
import org.graylog2.plugin.configuration.fields.NumberField;
import org.graylog2.plugin.configuration.fields.TextField;
import org.graylog2.plugin.streams.Output;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Named("sender")
public class TCPSender extends AbstractOutputSender {
    private static final Logger LOG = LoggerFactory.getLogger(TCPSender.class);
    // Config keys
    @VisibleForTesting
    static final String CK_PORT = "tcp_output_port";
    @VisibleForTesting
    static final String CK_SERVER = "tcp_output_server";
    @VisibleForTesting
    static final String CK_FRAME_METHOD = "tcp_output_frame_method";

    // Available delimiter methods
    @VisibleForTesting
    static final String DELIMIT_OCTET_COUNTING =  "OCTET_COUNTING";
    @VisibleForTesting
    static final String DELIMIT_NEWLINE =  "NEWLINE";
    @VisibleForTesting
    static final String DELIMIT_NULL_CHAR =  "NULL_CHARACTER";

    private static final int MAX_CONNECT_ATTEMPTS = 5;
    private static final int CONNECT_RETRY_INTERVAL_SECONDS = 5;

    /**
     * Most of these fields are fixed at construction; address and port are read again by every
     * createConnection call and appear in each log line.
     */
    private final String address;
    private final int port;
    private final String frameDelimiter;
    private final OutputFailureHandler failureHandler;
    /**
     * Filled by doSend and passed to every sender thread that createConnection builds, so strings
     * queued while disconnected remain in the same queue the next thread receives.
     */
    protected final BlockingQueue<String> queue;
    private final EventLoopGroup workerGroup;
    /**
     * Holds the thread from the most recent createConnection call; each call replaces it, and
     * doShutdown stops only that one.
     */
    private final AtomicReference<TCPSenderThread> senderThreadReference;

    /**
     * Shared by channel callbacks and scheduled reconnect runs: isConnected is set only in
     * channelActive and cleared only in channelInactive, and connectionAttempts returns to 0 on
     * every disconnect.
     */
    private int connectionAttempts = 0;
    private boolean isConnected = false;

    @Inject
    public TCPSender(@Assisted Configuration configuration, @Assisted Output output, OutputFailureHandler failureHandler) throws Exception {
        super(configuration, output);
        this.failureHandler = failureHandler;
        this.address = configuration.getString(CK_SERVER, "127.0.0.1");
        this.port = configuration.getInt(CK_PORT, 514);
        this.frameDelimiter = configuration.getString(CK_FRAME_METHOD, DELIMIT_NULL_CHAR);
        SenderConfiguration senderConfiguration = SenderConfiguration.fromConfiguration(configuration);
        // Unbounded, so the timed offer in doSend never has to wait with this queue.
        queue = new LinkedBlockingQueue<>();
        workerGroup = new NioEventLoopGroup(senderConfiguration.getSendBufferSenders(), new DefaultThreadFactory(getClass(), true));
        senderThreadReference = new AtomicReference<>();
        // Must come last: createConnection reads queue, address and port and writes
        // senderThreadReference, all assigned above.
        createConnection(workerGroup);
    }

    // Constructor for unit testing
    @VisibleForTesting
    protected TCPSender(Configuration configuration,
                        Output output,
                        OutputFailureHandler failureHandler,
                        BlockingQueue<String> queue,
                        EventLoopGroup workerGroup,
                        AtomicReference<TCPSenderThread> senderThreadReference) {
        // No connection is started and no thread is created here, so doShutdown relies on the
        // injected reference already holding a sender thread.
        super(configuration, output);
        this.failureHandler = failureHandler;
        this.address = configuration.getString(CK_SERVER, "127.0.0.1");
        this.port = configuration.getInt(CK_PORT, 514);
        this.frameDelimiter = configuration.getString(CK_FRAME_METHOD, DELIMIT_NULL_CHAR);
        this.queue = queue;
        this.workerGroup = workerGroup;
        this.senderThreadReference = senderThreadReference;
    }

    /**
     * Only builds one framed string and queues it; returning from here does not mean the bytes
     * reached the network.
     */
    @Override
    public void doSend(GraylogMessageEvent event) throws Exception {
        // A null output string becomes empty, so octet counting sends "0 " and newline framing
        // sends a bare newline.
        String message = Strings.nullToEmpty(event.getOutputString());
        StringBuffer messageBuf = new StringBuffer();
        LOG.trace("Sending message [{}] to [{}:{}]", message, address, port);
        try {
            // Evaluate delimiter method.
            switch (frameDelimiter) {
                // Counting bytes rather than characters keeps the prefix right for non-ASCII text:
                // "héllo" is five characters but six UTF-8 bytes, giving "6 héllo". No trailing
                // delimiter is added in this mode.
                case DELIMIT_OCTET_COUNTING:
                    // Count the bytes in the message and prepend them to it
                    int msgByteLength = message.getBytes(StandardCharsets.UTF_8).length;
                    messageBuf.append(msgByteLength)
                            .append(" ")
                            .append(message);
                    break;
                // A raw line break would end the frame early, so "a\nb" goes out as a, backslash,
                // n, b and then one real newline; carriage returns pass through unchanged.
                case DELIMIT_NEWLINE:
                    // Escape newlines and append one as delimiter
                    messageBuf.append(message.replace("\n", "\\n"))
                            .append("\n");
                    break;
                // The NUL ends the frame, so an embedded one would split the message: "x\0y" goes
                // out as x, backslash, 0, y and one terminating NUL.
                case DELIMIT_NULL_CHAR:
                    // Escape null bytes and append one as delimiter
                    messageBuf.append(message.replace("\0", "\\0"))
                            .append("\0");
                    break;
                default:
                    LOG.error("Invalid Sender configuration");
                    break;
            }
            // With an injected bounded queue this may wait up to 250 ms and then return without
            // queuing; an interrupt during the wait is logged and the message is not queued.
            queue.offer(messageBuf.toString(), 250, TimeUnit.MILLISECONDS);
        } catch (InterruptedException ex) {
            LOG.error("Screaming intensifies", ex);
        }
    }

    /**
     * The sender thread is stopped before the group; shutdownGracefully returns at once and the
     * group winds down in the background.
     */
    @Override
    public void doShutdown() {
        senderThreadReference.get().stop();
        workerGroup.shutdownGracefully();
    }

    /**
     * Adds server, port and framing fields to the base request, with defaults that match the
     * constructor's fallbacks, so an unset key and an untouched form give the same sender.
     */
    public static class Config extends AbstractOutputSender.Config {

        @Override
        public ConfigurationRequest getRequestedConfiguration() {
            final ConfigurationRequest cr = super.getRequestedConfiguration();

            cr.addField(new TextField(
                CK_SERVER,
                "Destination IP Address",
                "127.0.0.1",
                "IP address to forward data to",
                ConfigurationField.Optional.NOT_OPTIONAL));

            cr.addField(new NumberField(
                CK_PORT,
                "Destination Port",
                514,
                "Port to forward data to",
                ConfigurationField.Optional.NOT_OPTIONAL,
                NumberField.Attribute.IS_PORT_NUMBER));

            // Slap all the supported delimiting methods into a drop-down box.
            Map<String, String> delimiterMethods = Maps.newHashMap();
            delimiterMethods.put(DELIMIT_OCTET_COUNTING,"Octet Counting (byte count prepended to message)");
            delimiterMethods.put(DELIMIT_NULL_CHAR,"Null Character");
            delimiterMethods.put(DELIMIT_NEWLINE, "Newline Character");

            cr.addField(new DropdownField(
                CK_FRAME_METHOD,
                "Frame Delimiting Method",
                DELIMIT_NULL_CHAR,
                delimiterMethods,
                "Determines how the individual messages in the TCP session will be delimited",
                ConfigurationField.Optional.NOT_OPTIONAL));

            return cr;
        }
    }

    /**
     * Each call publishes a new sender thread over the shared queue (with 20 as its second
     * argument) before connecting, so doShutdown can stop it even while the connect is pending.
     * The handlers below capture this senderThread, so callbacks from one connection only touch
     * that connection's thread.
     */
    protected void createConnection(EventLoopGroup workerGroup) {

        Bootstrap bootstrap = new Bootstrap();
        TCPSenderThread senderThread = new TCPSenderThread(queue, 2 * 10);
        senderThreadReference.set(senderThread);

        // A connect gives up after 500 ms; TCP_NODELAY false leaves Nagle's algorithm on so small
        // frames can share segments, and keepalive probes notice a dead peer on an idle link.
        bootstrap
            .group(workerGroup)
            .channel(NioSocketChannel.class)
            .option(ChannelOption.CONNECT_TIMEOUT_MILLIS, 500)
            .option(ChannelOption.TCP_NODELAY, false)
            .option(ChannelOption.SO_KEEPALIVE, true)
            .remoteAddress(new InetSocketAddress(address, port))
            .handler(new ChannelInitializer<SocketChannel>(){
                @Override
                protected void initChannel(SocketChannel ch) throws Exception {
                    // Added before the encoder: channel writes start at the tail, so queued
                    // strings pass the encoder first, while this handler receives the connection
                    // events.
                    ch.pipeline().addLast(new SimpleChannelInboundHandler<ByteBuf>() {
                        @Override
                        protected void channelRead0(ChannelHandlerContext ctx, ByteBuf msg) throws Exception {
                            // no-op. This is a write only Output.
                        }

                        // Fires only after the TCP connect succeeds; the flag set here is what the
                        // sixth reconnect run checks before failing the output.
                        @Override
                        public void channelActive(ChannelHandlerContext ctx) throws Exception {
                            isConnected = true;
                            senderThread.start(ctx.channel());
                        }

                        // Fires on any close. Resetting the counter means a link that drops after
                        // being up gets a fresh five attempts before the output is failed.
                        @Override
                        public void channelInactive(ChannelHandlerContext ctx) throws Exception {
                            LOG.info( "Channel disconnected!");
                            senderThread.stop();

                            isConnected = false;
                            connectionAttempts = 0;
                            scheduleReconnect(ctx.channel().eventLoop());
                        }

                        // Only logs and does not close the channel; reconnecting still happens
                        // only through channelInactive.
                        @Override
                        public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) throws Exception {
                            LOG.error("Exception caught in TCP Output [{}/{}]", output.getTitle(), output.getId(), cause);
                        }

                        @Override
                        public void channelWritabilityChanged(ChannelHandlerContext ctx) throws Exception {
                            if (ctx.channel().isWritable()) {
                                LOG.debug("Channel has become writable");
                            } else {
                                LOG.error("Channel has become unwritable!");
                                // An unwritable channel is handled like a disconnect: once the
                                // writes the sender thread queued are out, the channel closes and
                                // channelInactive schedules the reconnect.
                                senderThread.stop();
                                // ctx.writeAndFlush starts at this handler and moves toward the
                                // head, skipping the encoder, which is fine because EMPTY_BUFFER
                                // is already a ByteBuf.
                                ctx.channel().eventLoop().execute(() ->
                                        ctx.writeAndFlush(Unpooled.EMPTY_BUFFER).addListener(ChannelFutureListener.CLOSE));
                            }
                        }
                    });

                    ch.pipeline().addLast(
                        new MessageToMessageEncoder<String>() {

                            // UTF-8 here matches the charset doSend counts with, so an octet-count
                            // prefix equals the bytes actually sent; wrappedBuffer shares the
                            // array instead of copying it.
                            @Override
                            protected void encode(ChannelHandlerContext ctx, String message, List<Object> out) {
                                // Wrap the UTF-8 bytes of the message in a ByteBuf
                                byte[] bytes = message.getBytes(StandardCharsets.UTF_8);
                                ByteBuf byteBuf = Unpooled.wrappedBuffer(bytes);
                                out.add(byteBuf);
                            }
                        }
                    );
                }
            });
            // Runs after success, failure or the 500 ms timeout. Success only logs, since
            // channelActive starts the sender thread; on failure the channel's single event loop
            // is passed on and also becomes the group of the next bootstrap.
            bootstrap.connect().addListener((ChannelFutureListener) future -> {
            if (future.isSuccess()) {
                LOG.debug("Connected!");
            } else {
                LOG.warn("Connection failed: {}", future.cause().getMessage());
                scheduleReconnect(future.channel().eventLoop());
            }
        });
    }

    /**
     * Each run increments the count and reconnects after 5 seconds. The output is failed only in
     * the run after the fifth attempt, which comes only when that attempt failed, and only if no
     * connection is up; later attempts still run and log nothing.
     */
    protected void scheduleReconnect(EventLoopGroup workerGroup) {
        // Each run waits five seconds and then begins one connect; after consecutive failures the
        // counter reaches 6 in the sixth run, about 30 seconds after the first failure plus each
        // try's connect time.
        workerGroup.schedule(() -> {
            connectionAttempts++;
            if (connectionAttempts <= MAX_CONNECT_ATTEMPTS) {
                LOG.info("Starting reconnection attempt {} of {}}", connectionAttempts, MAX_CONNECT_ATTEMPTS);
            }
            createConnection(workerGroup);
            // A run follows a failed attempt, so the fifth attempt's result is known here.
            if (connectionAttempts == MAX_CONNECT_ATTEMPTS + 1) {
                if (!isConnected) {
                    // Can fire at most once per outage, because the counter equals 6 only once
                    // until a channelInactive resets it.
                    failureHandler.failOutput(this.output, "Unable to connect to " + address + ":" + port);
                }
            }
        }, CONNECT_RETRY_INTERVAL_SECONDS, TimeUnit.SECONDS);
    }
}
