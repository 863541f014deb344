package org.zennoren.enterprise.integrations.outputs.forwarder.grpc;

import com.google.protobuf.ByteString;
import com.google.protobuf.MessageOrBuilder;
import com.google.protobuf.Timestamp;
import com.google.protobuf.TimestampOrBuilder;

/**
 * <pre>
 * A response sent back by the server for a forwarded message.
 * </pre>
 *
 * Protobuf type {@code org.zennoren.enterprise.integrations.outputs.forwarder.grpc.ForwardMessageResponse}
 */
public interface ForwardMessageResponseOrBuilder extends
        // @@protoc_insertion_point(interface_extends:org.zennoren.enterprise.integrations.outputs.forwarder.grpc.ForwardMessageResponse)
        MessageOrBuilder {

    /**
     * <pre>
     * The status of the message.
     * </pre>
     *
     * <code>bool messageSuccess = 1;</code>
     */
    boolean getMessageSuccess();

    /**
     * <pre>
     * The ID of the message.
     * </pre>
     *
     * <code>string id = 2;</code>
     */
    String getId();

    /**
     * <pre>
     * The ID of the message.
     * </pre>
     *
     * <code>string id = 2;</code>
     */
    ByteString
    getIdBytes();

    /**
     * <pre>
     * The ID of the request.
     * </pre>
     *
     * <code>string requestId = 3;</code>
     */
    String getRequestId();

    /**
     * <pre>
     * The ID of the request.
     * </pre>
     *
     * <code>string requestId = 3;</code>
     */
    ByteString
    getRequestIdBytes();

    /**
     * <pre>
     * The response timestamp.
     * </pre>
     *
     * <code>.google.protobuf.Timestamp timestamp = 4;</code>
     */
    boolean hasTimestamp();

    /**
     * <pre>
     * The response timestamp.
     * </pre>
     *
     * <code>.google.protobuf.Timestamp timestamp = 4;</code>
     */
    Timestamp getTimestamp();

    /**
     * <pre>
     * The response timestamp.
     * </pre>
     *
     * <code>.google.protobuf.Timestamp timestamp = 4;</code>
     */
    TimestampOrBuilder getTimestampOrBuilder();

    /**
     * <pre>
     * The timestamp of the original request.
     * </pre>
     *
     * <code>.google.protobuf.Timestamp requestTimestamp = 5;</code>
     */
    boolean hasRequestTimestamp();

    /**
     * <pre>
     * The timestamp of the original request.
     * </pre>
     *
     * <code>.google.protobuf.Timestamp requestTimestamp = 5;</code>
     */
    Timestamp getRequestTimestamp();

    /**
     * <pre>
     * The timestamp of the original request.
     * </pre>
     *
     * <code>.google.protobuf.Timestamp requestTimestamp = 5;</code>
     */
    TimestampOrBuilder getRequestTimestampOrBuilder();

    /**
     * <pre>
     * The journal offset of the request.
     * </pre>
     *
     * <code>int64 requestJournalOffset = 6;</code>
     */
    long getRequestJournalOffset();
}
