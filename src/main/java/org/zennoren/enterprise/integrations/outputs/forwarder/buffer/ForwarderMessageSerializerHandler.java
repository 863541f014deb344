package org.zennoren.enterprise.integrations.outputs.forwarder.buffer;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.datatype.joda.JodaModule;
import com.google.protobuf.ByteString;
import com.google.protobuf.Timestamp;
import com.lmax.disruptor.WorkHandler;

import org.zennoren.enterprise.integrations.outputs.forwarder.grpc.ForwardMessageRequest;
import org.graylog2.plugin.Message;
import org.graylog2.plugin.cluster.ClusterId;
import org.graylog2.plugin.system.NodeId;

/**
 * The first stage of the journal buffer: turns a message into the bytes of the request that will
 * carry it, stamped with the cluster id and node id. The payload is the message's fields as JSON,
 * with times as epoch milliseconds. The journal offset is filled in when the entry is read.
 */
public class ForwarderMessageSerializerHandler implements WorkHandler<JournalBuffer.MessageEvent> {
    /**
     * The payload type of a message in this encoding; the Forwarder codec decodes it.
     */
    public static final String PAYLOAD_TYPE = "message-json";
    private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper().registerModule(new JodaModule());

    private final ClusterId clusterId;
    private final NodeId nodeId;

    public ForwarderMessageSerializerHandler(ClusterId clusterId, NodeId nodeId) {
        this.clusterId = clusterId;
        this.nodeId = nodeId;
    }

    @Override
    public void onEvent(JournalBuffer.MessageEvent event) throws Exception {
        final Message message = event.getMessage();
        final long millis = message.getTimestamp().getMillis();
        final ForwardMessageRequest request = ForwardMessageRequest.newBuilder()
                .setPayloadType(PAYLOAD_TYPE)
                .setPayload(ByteString.copyFrom(OBJECT_MAPPER.writeValueAsBytes(message.getFields())))
                .setClusterId(clusterId.clusterId())
                .setNodeId(nodeId.toString())
                .setId(message.getId())
                .setTimestamp(Timestamp.newBuilder()
                        .setSeconds(Math.floorDiv(millis, 1000L))
                        .setNanos((int) Math.floorMod(millis, 1000L) * 1_000_000))
                .build();
        event.setPayload(request.toByteArray());
    }
}
