/*
 * Declares the client and server bindings for the unary gRPC method Process of
 * norlator.worker.v1.AssetProcessingService, which takes one StagedAssetRequest and returns one
 * StagedAssetResponse. The method and service descriptors are created once on demand under the
 * class lock and cached in volatile fields. All four stub kinds can issue Process: async with a
 * callback observer, blocking, BlockingV2 with a checked exception, and future-based.
 * WorkerProcessSupervisor uses the blocking stub with a per-call deadline. A server registers an
 * AsyncService through bindService, which routes calls through MethodHandlers.
 */
package cn.norlator.worker.v1;

import static io.grpc.MethodDescriptor.generateFullMethodName;

/**
 */
@io.grpc.stub.annotations.GrpcGenerated
public final class AssetProcessingServiceGrpc {

  /**
   * Only static members and nested types live here, so the class is never instantiated.
   */
  private AssetProcessingServiceGrpc() {}

  /**
   * Fully qualified service name on the wire. The method path becomes this name followed by a
   * slash and Process.
   */
  public static final java.lang.String SERVICE_NAME = "norlator.worker.v1.AssetProcessingService";

  // Static method descriptors that strictly reflect the proto.
  private static volatile io.grpc.MethodDescriptor<cn.norlator.worker.v1.StagedAssetRequest,
      cn.norlator.worker.v1.StagedAssetResponse> getProcessMethod;

  /**
   * Double-checked lazy initialisation: a local copy of the volatile field is tested, and the
   * class lock is taken only while the descriptor is still null.
   */
  @io.grpc.stub.annotations.RpcMethod(
      fullMethodName = SERVICE_NAME + '/' + "Process",
      requestType = cn.norlator.worker.v1.StagedAssetRequest.class,
      responseType = cn.norlator.worker.v1.StagedAssetResponse.class,
      methodType = io.grpc.MethodDescriptor.MethodType.UNARY)
  public static io.grpc.MethodDescriptor<cn.norlator.worker.v1.StagedAssetRequest,
      cn.norlator.worker.v1.StagedAssetResponse> getProcessMethod() {
    io.grpc.MethodDescriptor<cn.norlator.worker.v1.StagedAssetRequest, cn.norlator.worker.v1.StagedAssetResponse> getProcessMethod;
    if ((getProcessMethod = AssetProcessingServiceGrpc.getProcessMethod) == null) {
      synchronized (AssetProcessingServiceGrpc.class) {
        if ((getProcessMethod = AssetProcessingServiceGrpc.getProcessMethod) == null) {
          // Marshallers built from each message's default instance tell gRPC how to serialize the
          // request and parse the response. The schema supplier ties the method to its proto
          // definition by name.
          AssetProcessingServiceGrpc.getProcessMethod = getProcessMethod =
              io.grpc.MethodDescriptor.<cn.norlator.worker.v1.StagedAssetRequest, cn.norlator.worker.v1.StagedAssetResponse>newBuilder()
              .setType(io.grpc.MethodDescriptor.MethodType.UNARY)
              .setFullMethodName(generateFullMethodName(SERVICE_NAME, "Process"))
              .setSampledToLocalTracing(true)
              .setRequestMarshaller(io.grpc.protobuf.ProtoUtils.marshaller(
                  cn.norlator.worker.v1.StagedAssetRequest.getDefaultInstance()))
              .setResponseMarshaller(io.grpc.protobuf.ProtoUtils.marshaller(
                  cn.norlator.worker.v1.StagedAssetResponse.getDefaultInstance()))
              .setSchemaDescriptor(new AssetProcessingServiceMethodDescriptorSupplier("Process"))
              .build();
        }
      }
    }
    // Returning the local copy saves a second volatile read and always yields the one shared
    // descriptor.
    return getProcessMethod;
  }

  /**
   * Creates a new async stub that supports all call types for the service
   */
  public static AssetProcessingServiceStub newStub(io.grpc.Channel channel) {
    // The anonymous factory forwards channel and options to the private constructor.
    // AbstractStub.newStub creates the first instance with default call options.
    io.grpc.stub.AbstractStub.StubFactory<AssetProcessingServiceStub> factory =
      new io.grpc.stub.AbstractStub.StubFactory<AssetProcessingServiceStub>() {
        @java.lang.Override
        public AssetProcessingServiceStub newStub(io.grpc.Channel channel, io.grpc.CallOptions callOptions) {
          return new AssetProcessingServiceStub(channel, callOptions);
        }
      };
    return AssetProcessingServiceStub.newStub(factory, channel);
  }

  /**
   * Creates a new blocking-style stub that supports all types of calls on the service
   */
  public static AssetProcessingServiceBlockingV2Stub newBlockingV2Stub(
      io.grpc.Channel channel) {
    // The BlockingV2 stub's process throws the checked StatusException on failure, so callers must
    // handle errors explicitly.
    io.grpc.stub.AbstractStub.StubFactory<AssetProcessingServiceBlockingV2Stub> factory =
      new io.grpc.stub.AbstractStub.StubFactory<AssetProcessingServiceBlockingV2Stub>() {
        @java.lang.Override
        public AssetProcessingServiceBlockingV2Stub newStub(io.grpc.Channel channel, io.grpc.CallOptions callOptions) {
          return new AssetProcessingServiceBlockingV2Stub(channel, callOptions);
        }
      };
    return AssetProcessingServiceBlockingV2Stub.newStub(factory, channel);
  }

  /**
   * Creates a new blocking-style stub that supports unary and streaming output calls on the service
   */
  public static AssetProcessingServiceBlockingStub newBlockingStub(
      io.grpc.Channel channel) {
    // The supervisor uses this kind. Its process blocks until the response or the deadline and
    // reports failure as an unchecked gRPC status exception.
    io.grpc.stub.AbstractStub.StubFactory<AssetProcessingServiceBlockingStub> factory =
      new io.grpc.stub.AbstractStub.StubFactory<AssetProcessingServiceBlockingStub>() {
        @java.lang.Override
        public AssetProcessingServiceBlockingStub newStub(io.grpc.Channel channel, io.grpc.CallOptions callOptions) {
          return new AssetProcessingServiceBlockingStub(channel, callOptions);
        }
      };
    return AssetProcessingServiceBlockingStub.newStub(factory, channel);
  }

  /**
   * Creates a new ListenableFuture-style stub that supports unary calls on the service
   */
  public static AssetProcessingServiceFutureStub newFutureStub(
      io.grpc.Channel channel) {
    // The returned stub's process returns a ListenableFuture, so the caller can attach callbacks
    // instead of blocking.
    io.grpc.stub.AbstractStub.StubFactory<AssetProcessingServiceFutureStub> factory =
      new io.grpc.stub.AbstractStub.StubFactory<AssetProcessingServiceFutureStub>() {
        @java.lang.Override
        public AssetProcessingServiceFutureStub newStub(io.grpc.Channel channel, io.grpc.CallOptions callOptions) {
          return new AssetProcessingServiceFutureStub(channel, callOptions);
        }
      };
    return AssetProcessingServiceFutureStub.newStub(factory, channel);
  }

  /**
   */
  public interface AsyncService {

    /**
     */
    default void process(cn.norlator.worker.v1.StagedAssetRequest request,
        io.grpc.stub.StreamObserver<cn.norlator.worker.v1.StagedAssetResponse> responseObserver) {
      // By default every Process call fails with status UNIMPLEMENTED. A service that leaves
      // process unoverridden still binds but rejects every request.
      io.grpc.stub.ServerCalls.asyncUnimplementedUnaryCall(getProcessMethod(), responseObserver);
    }
  }

  /**
   * Base class for the server implementation of the service AssetProcessingService.
   */
  public static abstract class AssetProcessingServiceImplBase
      implements io.grpc.BindableService, AsyncService {

    /**
     * Final so that call routing stays fixed. Subclasses override process instead.
     */
    @java.lang.Override public final io.grpc.ServerServiceDefinition bindService() {
      return AssetProcessingServiceGrpc.bindService(this);
    }
  }

  /**
   * A stub to allow clients to do asynchronous rpc calls to service AssetProcessingService.
   */
  public static final class AssetProcessingServiceStub
      extends io.grpc.stub.AbstractAsyncStub<AssetProcessingServiceStub> {
    /**
     * Private: stubs are made only through the factories above and through build().
     */
    private AssetProcessingServiceStub(
        io.grpc.Channel channel, io.grpc.CallOptions callOptions) {
      super(channel, callOptions);
    }

    /**
     * build() lets the with methods of AbstractStub, such as withDeadlineAfter, return a copy
     * carrying new call options.
     */
    @java.lang.Override
    protected AssetProcessingServiceStub build(
        io.grpc.Channel channel, io.grpc.CallOptions callOptions) {
      return new AssetProcessingServiceStub(channel, callOptions);
    }

    /**
     */
    public void process(cn.norlator.worker.v1.StagedAssetRequest request,
        io.grpc.stub.StreamObserver<cn.norlator.worker.v1.StagedAssetResponse> responseObserver) {
      // Returns at once. The response or error is delivered later to responseObserver.
      io.grpc.stub.ClientCalls.asyncUnaryCall(
          getChannel().newCall(getProcessMethod(), getCallOptions()), request, responseObserver);
    }
  }

  /**
   * A stub to allow clients to do synchronous rpc calls to service AssetProcessingService.
   */
  public static final class AssetProcessingServiceBlockingV2Stub
      extends io.grpc.stub.AbstractBlockingStub<AssetProcessingServiceBlockingV2Stub> {
    private AssetProcessingServiceBlockingV2Stub(
        io.grpc.Channel channel, io.grpc.CallOptions callOptions) {
      super(channel, callOptions);
    }

    @java.lang.Override
    protected AssetProcessingServiceBlockingV2Stub build(
        io.grpc.Channel channel, io.grpc.CallOptions callOptions) {
      return new AssetProcessingServiceBlockingV2Stub(channel, callOptions);
    }

    /**
     */
    public cn.norlator.worker.v1.StagedAssetResponse process(cn.norlator.worker.v1.StagedAssetRequest request) throws io.grpc.StatusException {
      // Same request and descriptor as the classic blocking call, but gRPC errors arrive as the
      // checked StatusException declared here.
      return io.grpc.stub.ClientCalls.blockingV2UnaryCall(
          getChannel(), getProcessMethod(), getCallOptions(), request);
    }
  }

  /**
   * A stub to allow clients to do limited synchronous rpc calls to service AssetProcessingService.
   */
  public static final class AssetProcessingServiceBlockingStub
      extends io.grpc.stub.AbstractBlockingStub<AssetProcessingServiceBlockingStub> {
    private AssetProcessingServiceBlockingStub(
        io.grpc.Channel channel, io.grpc.CallOptions callOptions) {
      super(channel, callOptions);
    }

    @java.lang.Override
    protected AssetProcessingServiceBlockingStub build(
        io.grpc.Channel channel, io.grpc.CallOptions callOptions) {
      return new AssetProcessingServiceBlockingStub(channel, callOptions);
    }

    /**
     */
    public cn.norlator.worker.v1.StagedAssetResponse process(cn.norlator.worker.v1.StagedAssetRequest request) {
      // Blocks the calling thread. processAsset relies on this together with withDeadlineAfter to
      // bound how long it waits.
      return io.grpc.stub.ClientCalls.blockingUnaryCall(
          getChannel(), getProcessMethod(), getCallOptions(), request);
    }
  }

  /**
   * A stub to allow clients to do ListenableFuture-style rpc calls to service AssetProcessingService.
   */
  public static final class AssetProcessingServiceFutureStub
      extends io.grpc.stub.AbstractFutureStub<AssetProcessingServiceFutureStub> {
    private AssetProcessingServiceFutureStub(
        io.grpc.Channel channel, io.grpc.CallOptions callOptions) {
      super(channel, callOptions);
    }

    @java.lang.Override
    protected AssetProcessingServiceFutureStub build(
        io.grpc.Channel channel, io.grpc.CallOptions callOptions) {
      return new AssetProcessingServiceFutureStub(channel, callOptions);
    }

    /**
     */
    public com.google.common.util.concurrent.ListenableFuture<cn.norlator.worker.v1.StagedAssetResponse> process(
        cn.norlator.worker.v1.StagedAssetRequest request) {
      // The call starts immediately. Cancelling the returned future cancels the RPC.
      return io.grpc.stub.ClientCalls.futureUnaryCall(
          getChannel().newCall(getProcessMethod(), getCallOptions()), request);
    }
  }

  /**
   * The only method index. Both handler switches compare against it.
   */
  private static final int METHODID_PROCESS = 0;

  /**
   * One class implements every server handler shape. bindService registers it as a unary handler,
   * so for Process only the request-taking invoke is reached.
   */
  private static final class MethodHandlers<Req, Resp> implements
      io.grpc.stub.ServerCalls.UnaryMethod<Req, Resp>,
      io.grpc.stub.ServerCalls.ServerStreamingMethod<Req, Resp>,
      io.grpc.stub.ServerCalls.ClientStreamingMethod<Req, Resp>,
      io.grpc.stub.ServerCalls.BidiStreamingMethod<Req, Resp> {
    /**
     * The implementation that requests are dispatched to, fixed when the service is bound.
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
      switch (methodId) {
        // The casts hold because bindService creates this handler with Req as StagedAssetRequest
        // and Resp as StagedAssetResponse.
        case METHODID_PROCESS:
          serviceImpl.process((cn.norlator.worker.v1.StagedAssetRequest) request,
              (io.grpc.stub.StreamObserver<cn.norlator.worker.v1.StagedAssetResponse>) responseObserver);
          break;
        default:
          // Any id other than METHODID_PROCESS ends here.
          throw new AssertionError();
      }
    }

    @java.lang.Override
    @java.lang.SuppressWarnings("unchecked")
    public io.grpc.stub.StreamObserver<Req> invoke(
        io.grpc.stub.StreamObserver<Resp> responseObserver) {
      // This service has no client-streaming or bidi methods, so every id reaches the default and
      // throws AssertionError.
      switch (methodId) {
        default:
          throw new AssertionError();
      }
    }
  }

  /**
   * Builds the server definition from the cached service descriptor and registers Process as a
   * unary call handled by the given service. AssetProcessingServiceImplBase.bindService delegates
   * here.
   */
  public static final io.grpc.ServerServiceDefinition bindService(AsyncService service) {
    return io.grpc.ServerServiceDefinition.builder(getServiceDescriptor())
        .addMethod(
          getProcessMethod(),
          io.grpc.stub.ServerCalls.asyncUnaryCall(
            new MethodHandlers<
              cn.norlator.worker.v1.StagedAssetRequest,
              cn.norlator.worker.v1.StagedAssetResponse>(
                service, METHODID_PROCESS)))
        .build();
  }

  /**
   * These suppliers tie the service and its method to the protobuf descriptors of
   * AcademicWorkerProtocol, so tools such as reflection can read the schema.
   */
  private static abstract class AssetProcessingServiceBaseDescriptorSupplier
      implements io.grpc.protobuf.ProtoFileDescriptorSupplier, io.grpc.protobuf.ProtoServiceDescriptorSupplier {
    AssetProcessingServiceBaseDescriptorSupplier() {}

    @java.lang.Override
    public com.google.protobuf.Descriptors.FileDescriptor getFileDescriptor() {
      return cn.norlator.worker.v1.AcademicWorkerProtocol.getDescriptor();
    }

    @java.lang.Override
    public com.google.protobuf.Descriptors.ServiceDescriptor getServiceDescriptor() {
      // The name must match the service in the proto file exactly, because protobuf's lookup
      // returns null when no service has it.
      return getFileDescriptor().findServiceByName("AssetProcessingService");
    }
  }

  /**
   * Attached to the service descriptor. It inherits both lookups unchanged.
   */
  private static final class AssetProcessingServiceFileDescriptorSupplier
      extends AssetProcessingServiceBaseDescriptorSupplier {
    AssetProcessingServiceFileDescriptorSupplier() {}
  }

  /**
   * Attached to the Process method descriptor. It keeps the name so the lookup can run later.
   */
  private static final class AssetProcessingServiceMethodDescriptorSupplier
      extends AssetProcessingServiceBaseDescriptorSupplier
      implements io.grpc.protobuf.ProtoMethodDescriptorSupplier {
    private final java.lang.String methodName;

    AssetProcessingServiceMethodDescriptorSupplier(java.lang.String methodName) {
      this.methodName = methodName;
    }

    @java.lang.Override
    public com.google.protobuf.Descriptors.MethodDescriptor getMethodDescriptor() {
      // Looks the method up on every call instead of caching it.
      return getServiceDescriptor().findMethodByName(methodName);
    }
  }

  /**
   * Cached service descriptor, volatile so a fully built instance is seen by threads that skip the
   * lock.
   */
  private static volatile io.grpc.ServiceDescriptor serviceDescriptor;

  public static io.grpc.ServiceDescriptor getServiceDescriptor() {
    io.grpc.ServiceDescriptor result = serviceDescriptor;
    if (result == null) {
      synchronized (AssetProcessingServiceGrpc.class) {
        result = serviceDescriptor;
        if (result == null) {
          // getProcessMethod may take the same class lock again inside this block. Java monitors
          // are reentrant, so that nested initialisation does not deadlock.
          serviceDescriptor = result = io.grpc.ServiceDescriptor.newBuilder(SERVICE_NAME)
              .setSchemaDescriptor(new AssetProcessingServiceFileDescriptorSupplier())
              .addMethod(getProcessMethod())
              .build();
        }
      }
    }
    // After the first build, every call returns this same descriptor.
    return result;
  }
}
