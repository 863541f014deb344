/*
 * Sends each message's output string as a single UDP datagram to an address and port read from
 * configuration. The host name is resolved once in the constructor, so later DNS changes are not
 * seen. One socket serves all sends until doShutdown closes it.
 */
package org.zennoren.enterprise.integrations.outputs.journaled.common.senders;

import com.google.inject.assistedinject.Assisted;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;

import javax.inject.Inject;
import javax.inject.Named;

import org.zennoren.enterprise.integrations.outputs.journaled.common.buffers.output.GraylogMessageEvent;
import org.graylog2.plugin.configuration.Configuration;
import org.graylog2.plugin.configuration.ConfigurationRequest;
import org.graylog2.plugin.configuration.fields.ConfigurationField;
import org.graylog2.plugin.configuration.fields.NumberField;
import org.graylog2.plugin.configuration.fields.TextField;
import org.graylog2.plugin.streams.Output;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Named("sender")
public class UDPSender extends AbstractOutputSender {
    private static final Logger LOG = LoggerFactory.getLogger(UDPSender.class);

    private static final String CK_PORT = "udp_output_port";

    private static final String CK_ADDRESS = "udp_output_address";

    private final DatagramSocket socket;

    private final String address;
    private final int port;
    private final InetAddress inetAddress;

    /**
     * The fallbacks localhost and 514 apply only when a key is missing, while the form suggests
     * 192.168.1.1. An unknown host makes getByName throw UnknownHostException, so construction
     * fails.
     */
    @Inject
    public UDPSender(@Assisted Configuration configuration, @Assisted Output output) throws SocketException, UnknownHostException {
        super(configuration, output);
        address = configuration.getString(CK_ADDRESS, "localhost");
        port = configuration.getInt(CK_PORT, 514);
        inetAddress = InetAddress.getByName(address);
        // An unbound socket, opened once the name resolves; each packet names its own target, so
        // no connect is needed.
        socket = new DatagramSocket();
    }

    @Override
    public void doSend(GraylogMessageEvent event) throws Exception {
        String message = event.getOutputString();
        LOG.debug("Sending message [{}] to [{}:{}]", message, address, port);

        // getBytes() uses the platform default charset, not the UTF-8 used by TCPSender, and a
        // null output string throws NullPointerException here. The whole message goes into one
        // packet, with no splitting.
        byte[] messageBytes = event.getOutputString().getBytes();
        final DatagramPacket packet = new DatagramPacket(messageBytes, messageBytes.length, inetAddress, port);

        socket.send(packet);
        LOG.trace("Sent");
    }

    /**
     * disconnect has no effect on this socket, which was never connected; after close, any further
     * send throws.
     */
    @Override
    public void doShutdown() {
        socket.disconnect();
        socket.close();
    }

    public static class Config extends AbstractOutputSender.Config {
        @Override
        public ConfigurationRequest getRequestedConfiguration() {
            final ConfigurationRequest cr = super.getRequestedConfiguration();

            cr.addField(new TextField(
                CK_ADDRESS,
                "Destination IP Address",
                "192.168.1.1",
                "IP address to forward data to",
                ConfigurationField.Optional.NOT_OPTIONAL));

            cr.addField(new NumberField(
                CK_PORT,
                "Destination Port",
                514,
                "Port to forward data to",
                ConfigurationField.Optional.NOT_OPTIONAL,
                NumberField.Attribute.IS_PORT_NUMBER));

            return cr;
        }
    }
}
