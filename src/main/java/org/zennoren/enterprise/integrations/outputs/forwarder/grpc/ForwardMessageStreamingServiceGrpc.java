/*
 * Defines the gRPC binding for one bidirectional-streaming method, which sends
 * ForwardMessageRequest messages to the server and streams ForwardMessageResponse messages back.
 * The method descriptor and the service descriptor are each built lazily, once, under the class
 * lock. Both are shared by the client stubs, which open calls through them, and by the server base
 * class, which registers them. On the server, bindService sends each incoming call through
 * MethodHandlers, which picks the implementation method by an integer id. The descriptor suppliers
 * link these runtime descriptors to the protobuf schema returned by Services.getDescriptor().
 */
package org.zennoren.enterprise.integrations.outputs.forwarder.grpc;

public final class ForwardMessageStreamingServiceGrpc {

    private ForwardMessageStreamingServiceGrpc() {
    }

    /**
     * The full method name is built from this string, giving
     * "<SERVICE_NAME>/messageRequestHandler". Client and server match calls by that exact name, so
     * it must equal the package-qualified service name in the proto.
     */
    public static final String SERVICE_NAME = "org.zennoren.enterprise.integrations.outputs.forwarder.grpc.ForwardMessageStreamingService";

    // Static method descriptors that strictly reflect the proto.
    private static volatile io.grpc.MethodDescriptor<ForwardMessageRequest,
            ForwardMessageResponse> getMessageRequestHandlerMethod;

    /**
     * The annotation repeats the method's name, types and call type as metadata that tools can
     * read. The method itself builds the descriptor on the first call and returns the same
     * instance on every later call.
     */
    @io.grpc.stub.annotations.RpcMethod(
            fullMethodName = SERVICE_NAME + '/' + "messageRequestHandler",
            requestType = ForwardMessageRequest.class,
            responseType = ForwardMessageResponse.class,
            methodType = io.grpc.MethodDescriptor.MethodType.BIDI_STREAMING)
    public static io.grpc.MethodDescriptor<ForwardMessageRequest,
            ForwardMessageResponse> getMessageRequestHandlerMethod() {
        // The volatile field is copied into a local so the common path reads it only once. The
        // second null check inside the lock stops two racing threads from each building a
        // descriptor.
        io.grpc.MethodDescriptor<ForwardMessageRequest, ForwardMessageResponse> getMessageRequestHandlerMethod;
        if ((getMessageRequestHandlerMethod = ForwardMessageStreamingServiceGrpc.getMessageRequestHandlerMethod) == null) {
            synchronized (ForwardMessageStreamingServiceGrpc.class) {
                if ((getMessageRequestHandlerMethod = ForwardMessageStreamingServiceGrpc.getMessageRequestHandlerMethod) == null) {
                    // The field is assigned only after build() returns. Because the field is
                    // volatile, other threads see either null or a fully built descriptor.
                    ForwardMessageStreamingServiceGrpc.getMessageRequestHandlerMethod = getMessageRequestHandlerMethod =
                            io.grpc.MethodDescriptor.<ForwardMessageRequest, ForwardMessageResponse>newBuilder()
                                    .setType(io.grpc.MethodDescriptor.MethodType.BIDI_STREAMING)
                                    .setFullMethodName(io.grpc.MethodDescriptor.generateFullMethodName(SERVICE_NAME, "messageRequestHandler"))
                                    .setSampledToLocalTracing(true)
                                    .setRequestMarshaller(io.grpc.protobuf.ProtoUtils.marshaller(
                                            ForwardMessageRequest.getDefaultInstance()))
                                    .setResponseMarshaller(io.grpc.protobuf.ProtoUtils.marshaller(
                                            ForwardMessageResponse.getDefaultInstance()))
                                    .setSchemaDescriptor(new ForwardMessageStreamingServiceMethodDescriptorSupplier("messageRequestHandler"))
                                    .build();
                }
            }
        }
        return getMessageRequestHandlerMethod;
    }

    /**
     * Creates a new async stub that supports all call types for the service
     */
    public static ForwardMessageStreamingServiceStub newStub(io.grpc.Channel channel) {
        // The anonymous factory lets AbstractStub.newStub create the stub with default
        // CallOptions. Later withX calls make copies through the stub's build method.
        io.grpc.stub.AbstractStub.StubFactory<ForwardMessageStreamingServiceStub> factory =
                new io.grpc.stub.AbstractStub.StubFactory<ForwardMessageStreamingServiceStub>() {
                    @java.lang.Override
                    public ForwardMessageStreamingServiceStub newStub(io.grpc.Channel channel, io.grpc.CallOptions callOptions) {
                        return new ForwardMessageStreamingServiceStub(channel, callOptions);
                    }
                };
        return ForwardMessageStreamingServiceStub.newStub(factory, channel);
    }

    /**
     * Creates a new blocking-style stub that supports unary and streaming output calls on the service
     */
    public static ForwardMessageStreamingServiceBlockingStub newBlockingStub(
            io.grpc.Channel channel) {
        // The blocking stub declares no RPC methods, since a bidirectional stream cannot be driven
        // as a blocking call. It can only be created and copied with new options.
        io.grpc.stub.AbstractStub.StubFactory<ForwardMessageStreamingServiceBlockingStub> factory =
                new io.grpc.stub.AbstractStub.StubFactory<ForwardMessageStreamingServiceBlockingStub>() {
                    @java.lang.Override
                    public ForwardMessageStreamingServiceBlockingStub newStub(io.grpc.Channel channel, io.grpc.CallOptions callOptions) {
                        return new ForwardMessageStreamingServiceBlockingStub(channel, callOptions);
                    }
                };
        return ForwardMessageStreamingServiceBlockingStub.newStub(factory, channel);
    }

    /**
     * Creates a new ListenableFuture-style stub that supports unary calls on the service
     */
    public static ForwardMessageStreamingServiceFutureStub newFutureStub(
            io.grpc.Channel channel) {
        // The future stub also declares no RPC methods, because it serves only unary calls and
        // this service has none.
        io.grpc.stub.AbstractStub.StubFactory<ForwardMessageStreamingServiceFutureStub> factory =
                new io.grpc.stub.AbstractStub.StubFactory<ForwardMessageStreamingServiceFutureStub>() {
                    @java.lang.Override
                    public ForwardMessageStreamingServiceFutureStub newStub(io.grpc.Channel channel, io.grpc.CallOptions callOptions) {
                        return new ForwardMessageStreamingServiceFutureStub(channel, callOptions);
                    }
                };
        return ForwardMessageStreamingServiceFutureStub.newStub(factory, channel);
    }

    /**
     * A server overrides messageRequestHandler to return an observer that receives the client's
     * requests, and writes its replies to the given responseObserver.
     */
    public static abstract class ForwardMessageStreamingServiceImplBase implements io.grpc.BindableService {

        public io.grpc.stub.StreamObserver<ForwardMessageRequest> messageRequestHandler(
                io.grpc.stub.StreamObserver<ForwardMessageResponse> responseObserver) {
            // If the method is not overridden, the call is answered with an UNIMPLEMENTED status
            // and a streaming observer that discards incoming requests.
            return io.grpc.stub.ServerCalls.asyncUnimplementedStreamingCall(getMessageRequestHandlerMethod(), responseObserver);
        }

        @java.lang.Override
        public final io.grpc.ServerServiceDefinition bindService() {
            return io.grpc.ServerServiceDefinition.builder(getServiceDescriptor())
                    .addMethod(
                            getMessageRequestHandlerMethod(),
                            io.grpc.stub.ServerCalls.asyncBidiStreamingCall(
                                    new MethodHandlers<
                                            ForwardMessageRequest,
                                            ForwardMessageResponse>(
                                            this, METHODID_MESSAGE_REQUEST_HANDLER)))
                    .build();
        }
    }

    public static final class ForwardMessageStreamingServiceStub extends io.grpc.stub.AbstractAsyncStub<ForwardMessageStreamingServiceStub> {
        private ForwardMessageStreamingServiceStub(
                io.grpc.Channel channel, io.grpc.CallOptions callOptions) {
            super(channel, callOptions);
        }

        /**
         * AbstractStub calls build to create a copy when options change, for example through
         * withInterceptors or withCompression, so each copy keeps this concrete type.
         */
        @java.lang.Override
        protected ForwardMessageStreamingServiceStub build(
                io.grpc.Channel channel, io.grpc.CallOptions callOptions) {
            return new ForwardMessageStreamingServiceStub(channel, callOptions);
        }

        public io.grpc.stub.StreamObserver<ForwardMessageRequest> messageRequestHandler(
                io.grpc.stub.StreamObserver<ForwardMessageResponse> responseObserver) {
            // Each call opens a new call on the channel using the stub's current CallOptions. The
            // returned observer is used to send requests, and responses arrive on
            // responseObserver.
            return io.grpc.stub.ClientCalls.asyncBidiStreamingCall(
                    getChannel().newCall(getMessageRequestHandlerMethod(), getCallOptions()), responseObserver);
        }
    }

    public static final class ForwardMessageStreamingServiceBlockingStub extends io.grpc.stub.AbstractBlockingStub<ForwardMessageStreamingServiceBlockingStub> {
        private ForwardMessageStreamingServiceBlockingStub(
                io.grpc.Channel channel, io.grpc.CallOptions callOptions) {
            super(channel, callOptions);
        }

        @java.lang.Override
        protected ForwardMessageStreamingServiceBlockingStub build(
                io.grpc.Channel channel, io.grpc.CallOptions callOptions) {
            return new ForwardMessageStreamingServiceBlockingStub(channel, callOptions);
        }
    }

    public static final class ForwardMessageStreamingServiceFutureStub extends io.grpc.stub.AbstractFutureStub<ForwardMessageStreamingServiceFutureStub> {
        private ForwardMessageStreamingServiceFutureStub(
                io.grpc.Channel channel, io.grpc.CallOptions callOptions) {
            super(channel, callOptions);
        }

        @java.lang.Override
        protected ForwardMessageStreamingServiceFutureStub build(
                io.grpc.Channel channel, io.grpc.CallOptions callOptions) {
            return new ForwardMessageStreamingServiceFutureStub(channel, callOptions);
        }
    }

    /**
     * This is the only method id, and it is the only case handled in the streaming invoke switch
     * below.
     */
    private static final int METHODID_MESSAGE_REQUEST_HANDLER = 0;

    /**
     * ServerCalls expects a handler for a specific call shape, so this one class implements all
     * four. The bidirectional registration in bindService only reaches the streaming invoke.
     */
    private static final class MethodHandlers<Req, Resp> implements
            io.grpc.stub.ServerCalls.UnaryMethod<Req, Resp>,
            io.grpc.stub.ServerCalls.ServerStreamingMethod<Req, Resp>,
            io.grpc.stub.ServerCalls.ClientStreamingMethod<Req, Resp>,
            io.grpc.stub.ServerCalls.BidiStreamingMethod<Req, Resp> {
        private final ForwardMessageStreamingServiceImplBase serviceImpl;
        private final int methodId;

        MethodHandlers(ForwardMessageStreamingServiceImplBase serviceImpl, int methodId) {
            this.serviceImpl = serviceImpl;
            this.methodId = methodId;
        }

        @java.lang.Override
        @java.lang.SuppressWarnings("unchecked")
        public void invoke(Req request, io.grpc.stub.StreamObserver<Resp> responseObserver) {
            // The service has no unary or server-streaming method, so this switch has only the
            // default branch.
            switch (methodId) {
                default:
                    throw new AssertionError();
            }
        }

        @java.lang.Override
        @java.lang.SuppressWarnings("unchecked")
        public io.grpc.stub.StreamObserver<Req> invoke(
                io.grpc.stub.StreamObserver<Resp> responseObserver) {
            // The unchecked casts are needed because MethodHandlers is generic. For id 0, Req and
            // Resp are always ForwardMessageRequest and ForwardMessageResponse, as fixed in
            // bindService.
            switch (methodId) {
                case METHODID_MESSAGE_REQUEST_HANDLER:
                    return (io.grpc.stub.StreamObserver<Req>) serviceImpl.messageRequestHandler(
                            (io.grpc.stub.StreamObserver<ForwardMessageResponse>) responseObserver);
                default:
                    throw new AssertionError();
            }
        }
    }

    /**
     * This supplier gives reflection-based tools the protobuf file and service descriptors.
     * findServiceByName returns null if the file has no service with that name.
     */
    private static abstract class ForwardMessageStreamingServiceBaseDescriptorSupplier
            implements io.grpc.protobuf.ProtoFileDescriptorSupplier, io.grpc.protobuf.ProtoServiceDescriptorSupplier {
        ForwardMessageStreamingServiceBaseDescriptorSupplier() {
        }

        @java.lang.Override
        public com.google.protobuf.Descriptors.FileDescriptor getFileDescriptor() {
            return Services.getDescriptor();
        }

        @java.lang.Override
        public com.google.protobuf.Descriptors.ServiceDescriptor getServiceDescriptor() {
            return getFileDescriptor().findServiceByName("ForwardMessageStreamingService");
        }
    }

    /**
     * This subclass adds nothing to the base; it is attached to the service descriptor as its
     * schema.
     */
    private static final class ForwardMessageStreamingServiceFileDescriptorSupplier
            extends ForwardMessageStreamingServiceBaseDescriptorSupplier {
        ForwardMessageStreamingServiceFileDescriptorSupplier() {
        }
    }

    /**
     * This supplier adds the method-level lookup and is attached to the method descriptor. It
     * resolves the method by the name passed to its constructor, which must match the proto method
     * name.
     */
    private static final class ForwardMessageStreamingServiceMethodDescriptorSupplier
            extends ForwardMessageStreamingServiceBaseDescriptorSupplier
            implements io.grpc.protobuf.ProtoMethodDescriptorSupplier {
        private final String methodName;

        ForwardMessageStreamingServiceMethodDescriptorSupplier(String methodName) {
            this.methodName = methodName;
        }

        @java.lang.Override
        public com.google.protobuf.Descriptors.MethodDescriptor getMethodDescriptor() {
            return getServiceDescriptor().findMethodByName(methodName);
        }
    }

    /**
     * This field holds the lazily built service descriptor. It is volatile for the same reason as
     * the method descriptor field: other threads see either null or the finished object.
     */
    private static volatile io.grpc.ServiceDescriptor serviceDescriptor;

    /**
     * This uses the same double-checked pattern. getMessageRequestHandlerMethod is called while
     * the class lock is held, and because Java monitors are reentrant, its own synchronized block
     * on the same class does not deadlock.
     */
    public static io.grpc.ServiceDescriptor getServiceDescriptor() {
        io.grpc.ServiceDescriptor result = serviceDescriptor;
        if (result == null) {
            synchronized (ForwardMessageStreamingServiceGrpc.class) {
                result = serviceDescriptor;
                if (result == null) {
                    serviceDescriptor = result = io.grpc.ServiceDescriptor.newBuilder(SERVICE_NAME)
                            .setSchemaDescriptor(new ForwardMessageStreamingServiceFileDescriptorSupplier())
                            .addMethod(getMessageRequestHandlerMethod())
                            .build();
                }
            }
        }
        return result;
    }
}
