package org.zennoren.enterprise.integrations.outputs.forwarder.grpc;

import com.google.protobuf.ByteString;
import com.google.protobuf.MessageOrBuilder;
import com.google.protobuf.Timestamp;
import com.google.protobuf.TimestampOrBuilder;

/**
 * Read-only view shared by the ForwardMessageRequest message and its builder. Unset proto3 scalar
 * fields read as their defaults: empty strings, empty bytes and a journal offset of 0. Only the
 * timestamp field has a presence check, so getTimestamp() on a request without one returns the
 * default Timestamp instead of null.
 */
public interface ForwardMessageRequestOrBuilder extends
        // @@protoc_insertion_point(interface_extends:org.zennoren.enterprise.integrations.outputs.forwarder.grpc.ForwardMessageRequest)
        MessageOrBuilder {

    /**
     * <pre>
     * The payload type.
     * </pre>
     *
     * <code>string payloadType = 1;</code>
     */
    String getPayloadType();

    /**
     * <pre>
     * The payload type.
     * </pre>
     *
     * <code>string payloadType = 1;</code>
     */
    ByteString
    getPayloadTypeBytes();

    /**
     * <pre>
     * The message payload.
     * </pre>
     *
     * <code>bytes payload = 2;</code>
     */
    ByteString getPayload();

    /**
     * <pre>
     * The Cluster ID of the forwarding system.
     * </pre>
     *
     * <code>string clusterId = 3;</code>
     */
    String getClusterId();

    /**
     * <pre>
     * The Cluster ID of the forwarding system.
     * </pre>
     *
     * <code>string clusterId = 3;</code>
     */
    ByteString
    getClusterIdBytes();

    /**
     * <pre>
     * The Node ID of the node that forwarded the message.
     * </pre>
     *
     * <code>string nodeId = 4;</code>
     */
    String getNodeId();

    /**
     * <pre>
     * The Node ID of the node that forwarded the message.
     * </pre>
     *
     * <code>string nodeId = 4;</code>
     */
    ByteString
    getNodeIdBytes();

    /**
     * <pre>
     * The ID of the message.
     * </pre>
     *
     * <code>string id = 5;</code>
     */
    String getId();

    /**
     * <pre>
     * The ID of the message.
     * </pre>
     *
     * <code>string id = 5;</code>
     */
    ByteString
    getIdBytes();

    /**
     * <pre>
     * The message timestamp.
     * </pre>
     *
     * <code>.google.protobuf.Timestamp timestamp = 6;</code>
     */
    boolean hasTimestamp();

    /**
     * <pre>
     * The message timestamp.
     * </pre>
     *
     * <code>.google.protobuf.Timestamp timestamp = 6;</code>
     */
    Timestamp getTimestamp();

    /**
     * <pre>
     * The message timestamp.
     * </pre>
     *
     * <code>.google.protobuf.Timestamp timestamp = 6;</code>
     */
    TimestampOrBuilder getTimestampOrBuilder();

    /**
     * <pre>
     * The offset of the journal entry for this message.
     * </pre>
     *
     * <code>int64 journalOffset = 7;</code>
     */
    long getJournalOffset();
}
