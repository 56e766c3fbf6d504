/*
 * Declares the client and server bindings for the gRPC service norlator.worker.v1.AsrService. Its
 * one method, Transcribe, is bidirectional: AudioChunk messages stream up while TranscriptEvent
 * messages stream back. The method descriptor and the service descriptor are each built on first
 * use and cached in volatile static fields, and every stub and the server binding obtain them
 * through the two getters. Of the four stub kinds, only the async stub and the BlockingV2 stub
 * expose transcribe, since the other two cannot carry a client stream. On the server side,
 * bindService routes Transcribe calls through MethodHandlers to an AsyncService implementation.
 */
package cn.norlator.worker.v1;

import static io.grpc.MethodDescriptor.generateFullMethodName;

/**
 * <pre>
 * Bidirectional: audio goes up while transcript events come back.
 * </pre>
 */
@io.grpc.stub.annotations.GrpcGenerated
public final class AsrServiceGrpc {

  /**
   * The class holds only static members and nested types, so it is never instantiated.
   */
  private AsrServiceGrpc() {}

  /**
   * Fully qualified service name. Method paths are formed as this name, a slash, and the method
   * name, here Transcribe.
   */
  public static final java.lang.String SERVICE_NAME = "norlator.worker.v1.AsrService";

  // Static method descriptors that strictly reflect the proto.
  private static volatile io.grpc.MethodDescriptor<cn.norlator.worker.v1.AudioChunk,
      cn.norlator.worker.v1.TranscriptEvent> getTranscribeMethod;

  /**
   * Lazy double-checked initialisation: the volatile field is read into a local, and only when it
   * is null does the thread lock the class, read again and build. All callers then share one
   * descriptor instance.
   */
  @io.grpc.stub.annotations.RpcMethod(
      fullMethodName = SERVICE_NAME + '/' + "Transcribe",
      requestType = cn.norlator.worker.v1.AudioChunk.class,
      responseType = cn.norlator.worker.v1.TranscriptEvent.class,
      methodType = io.grpc.MethodDescriptor.MethodType.BIDI_STREAMING)
  public static io.grpc.MethodDescriptor<cn.norlator.worker.v1.AudioChunk,
      cn.norlator.worker.v1.TranscriptEvent> getTranscribeMethod() {
    io.grpc.MethodDescriptor<cn.norlator.worker.v1.AudioChunk, cn.norlator.worker.v1.TranscriptEvent> getTranscribeMethod;
    if ((getTranscribeMethod = AsrServiceGrpc.getTranscribeMethod) == null) {
      synchronized (AsrServiceGrpc.class) {
        if ((getTranscribeMethod = AsrServiceGrpc.getTranscribeMethod) == null) {
          // The descriptor pairs the call type and full path with protobuf marshallers taken from
          // each message's default instance. gRPC uses these marshallers to serialize AudioChunk
          // and parse TranscriptEvent.
          AsrServiceGrpc.getTranscribeMethod = getTranscribeMethod =
              io.grpc.MethodDescriptor.<cn.norlator.worker.v1.AudioChunk, cn.norlator.worker.v1.TranscriptEvent>newBuilder()
              .setType(io.grpc.MethodDescriptor.MethodType.BIDI_STREAMING)
              .setFullMethodName(generateFullMethodName(SERVICE_NAME, "Transcribe"))
              .setSampledToLocalTracing(true)
              .setRequestMarshaller(io.grpc.protobuf.ProtoUtils.marshaller(
                  cn.norlator.worker.v1.AudioChunk.getDefaultInstance()))
              .setResponseMarshaller(io.grpc.protobuf.ProtoUtils.marshaller(
                  cn.norlator.worker.v1.TranscriptEvent.getDefaultInstance()))
              .setSchemaDescriptor(new AsrServiceMethodDescriptorSupplier("Transcribe"))
              .build();
        }
      }
    }
    // Returning the local avoids a second read of the volatile field.
    return getTranscribeMethod;
  }

  /**
   * Creates a new async stub that supports all call types for the service
   */
  public static AsrServiceStub newStub(io.grpc.Channel channel) {
    // The anonymous factory hands channel and call options to the private stub constructor.
    // AbstractStub.newStub creates the first instance with default call options.
    io.grpc.stub.AbstractStub.StubFactory<AsrServiceStub> factory =
      new io.grpc.stub.AbstractStub.StubFactory<AsrServiceStub>() {
        @java.lang.Override
        public AsrServiceStub newStub(io.grpc.Channel channel, io.grpc.CallOptions callOptions) {
          return new AsrServiceStub(channel, callOptions);
        }
      };
    // Use the returned stub's transcribe to open a stream. Per-call settings such as deadlines are
    // applied with its with methods.
    return AsrServiceStub.newStub(factory, channel);
  }

  /**
   * Creates a new blocking-style stub that supports all types of calls on the service
   */
  public static AsrServiceBlockingV2Stub newBlockingV2Stub(
      io.grpc.Channel channel) {
    // The stub's transcribe returns a BlockingClientCall, so both directions are driven from the
    // caller's own thread.
    io.grpc.stub.AbstractStub.StubFactory<AsrServiceBlockingV2Stub> factory =
      new io.grpc.stub.AbstractStub.StubFactory<AsrServiceBlockingV2Stub>() {
        @java.lang.Override
        public AsrServiceBlockingV2Stub newStub(io.grpc.Channel channel, io.grpc.CallOptions callOptions) {
          return new AsrServiceBlockingV2Stub(channel, callOptions);
        }
      };
    return AsrServiceBlockingV2Stub.newStub(factory, channel);
  }

  /**
   * Creates a new blocking-style stub that supports unary and streaming output calls on the service
   */
  public static AsrServiceBlockingStub newBlockingStub(
      io.grpc.Channel channel) {
    // The returned stub has no transcribe method, because this stub kind handles only unary and
    // server-streaming calls.
    io.grpc.stub.AbstractStub.StubFactory<AsrServiceBlockingStub> factory =
      new io.grpc.stub.AbstractStub.StubFactory<AsrServiceBlockingStub>() {
        @java.lang.Override
        public AsrServiceBlockingStub newStub(io.grpc.Channel channel, io.grpc.CallOptions callOptions) {
          return new AsrServiceBlockingStub(channel, callOptions);
        }
      };
    return AsrServiceBlockingStub.newStub(factory, channel);
  }

  /**
   * Creates a new ListenableFuture-style stub that supports unary calls on the service
   */
  public static AsrServiceFutureStub newFutureStub(
      io.grpc.Channel channel) {
    // This stub kind carries only unary calls, so the returned stub has no transcribe method
    // either.
    io.grpc.stub.AbstractStub.StubFactory<AsrServiceFutureStub> factory =
      new io.grpc.stub.AbstractStub.StubFactory<AsrServiceFutureStub>() {
        @java.lang.Override
        public AsrServiceFutureStub newStub(io.grpc.Channel channel, io.grpc.CallOptions callOptions) {
          return new AsrServiceFutureStub(channel, callOptions);
        }
      };
    return AsrServiceFutureStub.newStub(factory, channel);
  }

  /**
   * <pre>
   * Bidirectional: audio goes up while transcript events come back.
   * </pre>
   */
  public interface AsyncService {

    /**
     */
    default io.grpc.stub.StreamObserver<cn.norlator.worker.v1.AudioChunk> transcribe(
        io.grpc.stub.StreamObserver<cn.norlator.worker.v1.TranscriptEvent> responseObserver) {
      // By default every Transcribe call is answered with status UNIMPLEMENTED. An implementation
      // that does not override this still binds, and it reports the method as missing.
      return io.grpc.stub.ServerCalls.asyncUnimplementedStreamingCall(getTranscribeMethod(), responseObserver);
    }
  }

  /**
   * Base class for the server implementation of the service AsrService.
   * <pre>
   * Bidirectional: audio goes up while transcript events come back.
   * </pre>
   */
  public static abstract class AsrServiceImplBase
      implements io.grpc.BindableService, AsyncService {

    /**
     * Final so that routing cannot change. Subclasses override transcribe instead.
     */
    @java.lang.Override public final io.grpc.ServerServiceDefinition bindService() {
      return AsrServiceGrpc.bindService(this);
    }
  }

  /**
   * A stub to allow clients to do asynchronous rpc calls to service AsrService.
   * <pre>
   * Bidirectional: audio goes up while transcript events come back.
   * </pre>
   */
  public static final class AsrServiceStub
      extends io.grpc.stub.AbstractAsyncStub<AsrServiceStub> {
    /**
     * Private: instances come only from the newStub factory and from build().
     */
    private AsrServiceStub(
        io.grpc.Channel channel, io.grpc.CallOptions callOptions) {
      super(channel, callOptions);
    }

    /**
     * build() is how the with methods of AbstractStub copy this stub with changed call options.
     */
    @java.lang.Override
    protected AsrServiceStub build(
        io.grpc.Channel channel, io.grpc.CallOptions callOptions) {
      return new AsrServiceStub(channel, callOptions);
    }

    /**
     */
    public io.grpc.stub.StreamObserver<cn.norlator.worker.v1.AudioChunk> transcribe(
        io.grpc.stub.StreamObserver<cn.norlator.worker.v1.TranscriptEvent> responseObserver) {
      // The call starts at once. The returned observer sends AudioChunk messages and should be
      // ended with onCompleted or onError, while TranscriptEvents arrive on responseObserver.
      return io.grpc.stub.ClientCalls.asyncBidiStreamingCall(
          getChannel().newCall(getTranscribeMethod(), getCallOptions()), responseObserver);
    }
  }

  /**
   * A stub to allow clients to do synchronous rpc calls to service AsrService.
   * <pre>
   * Bidirectional: audio goes up while transcript events come back.
   * </pre>
   */
  public static final class AsrServiceBlockingV2Stub
      extends io.grpc.stub.AbstractBlockingStub<AsrServiceBlockingV2Stub> {
    private AsrServiceBlockingV2Stub(
        io.grpc.Channel channel, io.grpc.CallOptions callOptions) {
      super(channel, callOptions);
    }

    @java.lang.Override
    protected AsrServiceBlockingV2Stub build(
        io.grpc.Channel channel, io.grpc.CallOptions callOptions) {
      return new AsrServiceBlockingV2Stub(channel, callOptions);
    }

    /**
     */
    @io.grpc.ExperimentalApi("https://github.com/grpc/grpc-java/issues/10918")
    public io.grpc.stub.BlockingClientCall<cn.norlator.worker.v1.AudioChunk, cn.norlator.worker.v1.TranscriptEvent>
        transcribe() {
      // Returns a handle through which the caller writes chunks and reads events synchronously.
      // gRPC marks this call style as experimental.
      return io.grpc.stub.ClientCalls.blockingBidiStreamingCall(
          getChannel(), getTranscribeMethod(), getCallOptions());
    }
  }

  /**
   * A stub to allow clients to do limited synchronous rpc calls to service AsrService.
   * <pre>
   * Bidirectional: audio goes up while transcript events come back.
   * </pre>
   */
  public static final class AsrServiceBlockingStub
      extends io.grpc.stub.AbstractBlockingStub<AsrServiceBlockingStub> {
    private AsrServiceBlockingStub(
        io.grpc.Channel channel, io.grpc.CallOptions callOptions) {
      super(channel, callOptions);
    }

    @java.lang.Override
    protected AsrServiceBlockingStub build(
        io.grpc.Channel channel, io.grpc.CallOptions callOptions) {
      // This stub adds no call methods of its own, so it can only be copied with new options.
      return new AsrServiceBlockingStub(channel, callOptions);
    }
  }

  /**
   * A stub to allow clients to do ListenableFuture-style rpc calls to service AsrService.
   * <pre>
   * Bidirectional: audio goes up while transcript events come back.
   * </pre>
   */
  public static final class AsrServiceFutureStub
      extends io.grpc.stub.AbstractFutureStub<AsrServiceFutureStub> {
    private AsrServiceFutureStub(
        io.grpc.Channel channel, io.grpc.CallOptions callOptions) {
      super(channel, callOptions);
    }

    @java.lang.Override
    protected AsrServiceFutureStub build(
        io.grpc.Channel channel, io.grpc.CallOptions callOptions) {
      // As with the blocking stub, no method is exposed, because a future carries only one
      // response to one request.
      return new AsrServiceFutureStub(channel, callOptions);
    }
  }

  /**
   * The only method index. Both handler switches below compare against it.
   */
  private static final int METHODID_TRANSCRIBE = 0;

  /**
   * One class implements all four server handler shapes. bindService registers it as a bidi
   * handler, so for Transcribe only the stream-returning invoke is reached.
   */
  private static final class MethodHandlers<Req, Resp> implements
      io.grpc.stub.ServerCalls.UnaryMethod<Req, Resp>,
      io.grpc.stub.ServerCalls.ServerStreamingMethod<Req, Resp>,
      io.grpc.stub.ServerCalls.ClientStreamingMethod<Req, Resp>,
      io.grpc.stub.ServerCalls.BidiStreamingMethod<Req, Resp> {
    /**
     * The user implementation that calls are routed to, fixed at bind time.
     */
    private final AsyncService serviceImpl;
    private final int methodId;

    MethodHandlers(AsyncService serviceImpl, int methodId) {
      this.serviceImpl = serviceImpl;
      this.methodId = methodId;
    }

    @java.lang.Override
    @java.lang.SuppressWarnings("unchecked")
    public void invoke(Req request, io.grpc.stub.StreamObserver<Resp> responseObserver) {
      // No unary or server-streaming method exists in this service, so every id reaches the
      // default and throws AssertionError.
      switch (methodId) {
        default:
          throw new AssertionError();
      }
    }

    @java.lang.Override
    @java.lang.SuppressWarnings("unchecked")
    public io.grpc.stub.StreamObserver<Req> invoke(
        io.grpc.stub.StreamObserver<Resp> responseObserver) {
      switch (methodId) {
        case METHODID_TRANSCRIBE:
          // The casts hold because bindService creates this handler with Req as AudioChunk and
          // Resp as TranscriptEvent.
          return (io.grpc.stub.StreamObserver<Req>) serviceImpl.transcribe(
              (io.grpc.stub.StreamObserver<cn.norlator.worker.v1.TranscriptEvent>) responseObserver);
        default:
          // Any id other than METHODID_TRANSCRIBE ends here.
          throw new AssertionError();
      }
    }
  }

  /**
   * Builds the server definition from the cached service descriptor and registers Transcribe as a
   * bidi call handled by the given service. AsrServiceImplBase.bindService delegates here.
   */
  public static final io.grpc.ServerServiceDefinition bindService(AsyncService service) {
    return io.grpc.ServerServiceDefinition.builder(getServiceDescriptor())
        .addMethod(
          getTranscribeMethod(),
          io.grpc.stub.ServerCalls.asyncBidiStreamingCall(
            new MethodHandlers<
              cn.norlator.worker.v1.AudioChunk,
              cn.norlator.worker.v1.TranscriptEvent>(
                service, METHODID_TRANSCRIBE)))
        .build();
  }

  /**
   * These suppliers tie the service and its method to the protobuf descriptors of
   * AcademicWorkerProtocol, so tools such as reflection can find the schema.
   */
  private static abstract class AsrServiceBaseDescriptorSupplier
      implements io.grpc.protobuf.ProtoFileDescriptorSupplier, io.grpc.protobuf.ProtoServiceDescriptorSupplier {
    AsrServiceBaseDescriptorSupplier() {}

    @java.lang.Override
    public com.google.protobuf.Descriptors.FileDescriptor getFileDescriptor() {
      return cn.norlator.worker.v1.AcademicWorkerProtocol.getDescriptor();
    }

    @java.lang.Override
    public com.google.protobuf.Descriptors.ServiceDescriptor getServiceDescriptor() {
      // The name must match the service in the proto file, because protobuf's lookup returns null
      // when no service has that name.
      return getFileDescriptor().findServiceByName("AsrService");
    }
  }

  /**
   * Attached to the service descriptor. It inherits both lookups and adds nothing.
   */
  private static final class AsrServiceFileDescriptorSupplier
      extends AsrServiceBaseDescriptorSupplier {
    AsrServiceFileDescriptorSupplier() {}
  }

  /**
   * Attached to one method descriptor. It keeps the method name so the lookup can happen later.
   */
  private static final class AsrServiceMethodDescriptorSupplier
      extends AsrServiceBaseDescriptorSupplier
      implements io.grpc.protobuf.ProtoMethodDescriptorSupplier {
    private final java.lang.String methodName;

    AsrServiceMethodDescriptorSupplier(java.lang.String methodName) {
      this.methodName = methodName;
    }

    @java.lang.Override
    public com.google.protobuf.Descriptors.MethodDescriptor getMethodDescriptor() {
      // The descriptor is looked up anew on each call; the result is not cached.
      return getServiceDescriptor().findMethodByName(methodName);
    }
  }

  /**
   * Cached service descriptor, volatile for the same double-checked pattern used for the method
   * descriptor.
   */
  private static volatile io.grpc.ServiceDescriptor serviceDescriptor;

  public static io.grpc.ServiceDescriptor getServiceDescriptor() {
    io.grpc.ServiceDescriptor result = serviceDescriptor;
    if (result == null) {
      synchronized (AsrServiceGrpc.class) {
        result = serviceDescriptor;
        if (result == null) {
          // getTranscribeMethod may take the same class lock again inside this block. Java
          // monitors are reentrant, so the nested initialisation cannot deadlock.
          serviceDescriptor = result = io.grpc.ServiceDescriptor.newBuilder(SERVICE_NAME)
              .setSchemaDescriptor(new AsrServiceFileDescriptorSupplier())
              .addMethod(getTranscribeMethod())
              .build();
        }
      }
    }
    // Every later call returns this same instance.
    return result;
  }
}
