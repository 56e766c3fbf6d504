/*
 * Supplies the gRPC plumbing for one unary Search call that takes a RetrievalRequest and returns a
 * RetrievalResponse. Clients get one of four stub kinds (async callback, blocking, blocking with
 * checked errors, or ListenableFuture), and each one sends its call through the same lazily built
 * method descriptor. Servers extend RetrievalServiceImplBase or implement AsyncService, and
 * bindService routes incoming Search calls through MethodHandlers to the implementation's search
 * method. The method descriptor and the service descriptor are each built at most once, under
 * double-checked locking on the class monitor, and both link back to the protobuf schema through
 * descriptor suppliers.
 */
package cn.norlator.worker.v1;

/**
 * <pre>
 * Local evidence retrieval.
 * </pre>
 */
@io.grpc.stub.annotations.GrpcGenerated
public final class RetrievalServiceGrpc {

  /**
   * The class only holds static members and nested types, so it is never instantiated.
   */
  private RetrievalServiceGrpc() {}

  /**
   * The method's wire name is built from this value, giving
   * "norlator.worker.v1.RetrievalService/Search", and it also names the ServiceDescriptor, so
   * client and server must agree on it for calls to be routed.
   */
  public static final java.lang.String SERVICE_NAME = "norlator.worker.v1.RetrievalService";

  // Static method descriptors that strictly reflect the proto.
  private static volatile io.grpc.MethodDescriptor<cn.norlator.worker.v1.RetrievalRequest,
      cn.norlator.worker.v1.RetrievalResponse> getSearchMethod;

  @io.grpc.stub.annotations.RpcMethod(
      fullMethodName = SERVICE_NAME + '/' + "Search",
      requestType = cn.norlator.worker.v1.RetrievalRequest.class,
      responseType = cn.norlator.worker.v1.RetrievalResponse.class,
      methodType = io.grpc.MethodDescriptor.MethodType.UNARY)
  public static io.grpc.MethodDescriptor<cn.norlator.worker.v1.RetrievalRequest,
      cn.norlator.worker.v1.RetrievalResponse> getSearchMethod() {
    // The volatile field is copied into a local so the fast path reads it only once and returns
    // that same reference.
    io.grpc.MethodDescriptor<cn.norlator.worker.v1.RetrievalRequest, cn.norlator.worker.v1.RetrievalResponse> getSearchMethod;
    // The field is checked once without the lock and again under it, so concurrent first callers
    // build only one descriptor; the volatile write publishes it fully built to other threads.
    if ((getSearchMethod = RetrievalServiceGrpc.getSearchMethod) == null) {
      synchronized (RetrievalServiceGrpc.class) {
        if ((getSearchMethod = RetrievalServiceGrpc.getSearchMethod) == null) {
          // The marshallers are derived from the default instances and serialize and parse the
          // protobuf messages. The schema supplier lets reflection tools resolve the proto method
          // named "Search".
          RetrievalServiceGrpc.getSearchMethod = getSearchMethod =
              io.grpc.MethodDescriptor.<cn.norlator.worker.v1.RetrievalRequest, cn.norlator.worker.v1.RetrievalResponse>newBuilder()
              .setType(io.grpc.MethodDescriptor.MethodType.UNARY)
              .setFullMethodName(io.grpc.MethodDescriptor.generateFullMethodName(SERVICE_NAME, "Search"))
              .setSampledToLocalTracing(true)
              .setRequestMarshaller(io.grpc.protobuf.ProtoUtils.marshaller(
                  cn.norlator.worker.v1.RetrievalRequest.getDefaultInstance()))
              .setResponseMarshaller(io.grpc.protobuf.ProtoUtils.marshaller(
                  cn.norlator.worker.v1.RetrievalResponse.getDefaultInstance()))
              .setSchemaDescriptor(new RetrievalServiceMethodDescriptorSupplier("Search"))
              .build();
        }
      }
    }
    return getSearchMethod;
  }

  /**
   * Creates a new async stub that supports all call types for the service
   */
  public static RetrievalServiceStub newStub(io.grpc.Channel channel) {
    // AbstractStub.newStub uses this factory to build the stub with default call options. Later
    // option changes go through the stub's own build method instead.
    io.grpc.stub.AbstractStub.StubFactory<RetrievalServiceStub> factory =
      new io.grpc.stub.AbstractStub.StubFactory<RetrievalServiceStub>() {
        @java.lang.Override
        public RetrievalServiceStub newStub(io.grpc.Channel channel, io.grpc.CallOptions callOptions) {
          return new RetrievalServiceStub(channel, callOptions);
        }
      };
    return RetrievalServiceStub.newStub(factory, channel);
  }

  /**
   * Creates a new blocking v2-style stub that supports unary and streaming output calls on the service
   */
  public static RetrievalServiceBlockingV2Stub newBlockingV2Stub(
      io.grpc.Channel channel) {
    // This factory works the same way as the async one but produces the stub whose search method
    // throws a checked StatusException.
    io.grpc.stub.AbstractStub.StubFactory<RetrievalServiceBlockingV2Stub> factory =
      new io.grpc.stub.AbstractStub.StubFactory<RetrievalServiceBlockingV2Stub>() {
        @java.lang.Override
        public RetrievalServiceBlockingV2Stub newStub(io.grpc.Channel channel, io.grpc.CallOptions callOptions) {
          return new RetrievalServiceBlockingV2Stub(channel, callOptions);
        }
      };
    return RetrievalServiceBlockingV2Stub.newStub(factory, channel);
  }

  /**
   * Creates a new blocking-style stub that supports unary and streaming output calls on the service
   */
  public static RetrievalServiceBlockingStub newBlockingStub(
      io.grpc.Channel channel) {
    // This factory builds the older blocking stub, whose failures surface as unchecked exceptions.
    io.grpc.stub.AbstractStub.StubFactory<RetrievalServiceBlockingStub> factory =
      new io.grpc.stub.AbstractStub.StubFactory<RetrievalServiceBlockingStub>() {
        @java.lang.Override
        public RetrievalServiceBlockingStub newStub(io.grpc.Channel channel, io.grpc.CallOptions callOptions) {
          return new RetrievalServiceBlockingStub(channel, callOptions);
        }
      };
    return RetrievalServiceBlockingStub.newStub(factory, channel);
  }

  /**
   * Creates a new ListenableFuture-style stub that supports unary calls on the service
   */
  public static RetrievalServiceFutureStub newFutureStub(
      io.grpc.Channel channel) {
    // This factory builds the stub whose search method returns a ListenableFuture instead of
    // blocking.
    io.grpc.stub.AbstractStub.StubFactory<RetrievalServiceFutureStub> factory =
      new io.grpc.stub.AbstractStub.StubFactory<RetrievalServiceFutureStub>() {
        @java.lang.Override
        public RetrievalServiceFutureStub newStub(io.grpc.Channel channel, io.grpc.CallOptions callOptions) {
          return new RetrievalServiceFutureStub(channel, callOptions);
        }
      };
    return RetrievalServiceFutureStub.newStub(factory, channel);
  }

  /**
   * <pre>
   * Local evidence retrieval.
   * </pre>
   */
  public interface AsyncService {

    /**
     * <pre>
     * Runs a retrieval query.
     * </pre>
     */
    default void search(cn.norlator.worker.v1.RetrievalRequest request,
        io.grpc.stub.StreamObserver<cn.norlator.worker.v1.RetrievalResponse> responseObserver) {
      // When an implementation does not override search, the client receives an UNIMPLEMENTED
      // status instead of a response.
      io.grpc.stub.ServerCalls.asyncUnimplementedUnaryCall(getSearchMethod(), responseObserver);
    }
  }

  /**
   * Base class for the server implementation of the service RetrievalService.
   * <pre>
   * Local evidence retrieval.
   * </pre>
   */
  public static abstract class RetrievalServiceImplBase
      implements io.grpc.BindableService, AsyncService {

    /**
     * bindService is final, so subclasses only supply search; registration always goes through the
     * static bindService below.
     */
    @java.lang.Override public final io.grpc.ServerServiceDefinition bindService() {
      return RetrievalServiceGrpc.bindService(this);
    }
  }

  /**
   * A stub to allow clients to do asynchronous rpc calls to service RetrievalService.
   * <pre>
   * Local evidence retrieval.
   * </pre>
   */
  public static final class RetrievalServiceStub
      extends io.grpc.stub.AbstractAsyncStub<RetrievalServiceStub> {
    private RetrievalServiceStub(
        io.grpc.Channel channel, io.grpc.CallOptions callOptions) {
      super(channel, callOptions);
    }

    /**
     * AbstractStub calls build to produce a copy whenever call options change, as with deadlines,
     * so each variant must rebuild itself with the same concrete type.
     */
    @java.lang.Override
    protected RetrievalServiceStub build(
        io.grpc.Channel channel, io.grpc.CallOptions callOptions) {
      return new RetrievalServiceStub(channel, callOptions);
    }

    /**
     * <pre>
     * Runs a retrieval query.
     * </pre>
     */
    public void search(cn.norlator.worker.v1.RetrievalRequest request,
        io.grpc.stub.StreamObserver<cn.norlator.worker.v1.RetrievalResponse> responseObserver) {
      // The result arrives on responseObserver, either as one response followed by completion or
      // as a single error.
      io.grpc.stub.ClientCalls.asyncUnaryCall(
          getChannel().newCall(getSearchMethod(), getCallOptions()), request, responseObserver);
    }
  }

  /**
   * A stub to allow clients to do synchronous rpc calls to service RetrievalService.
   * <pre>
   * Local evidence retrieval.
   * </pre>
   */
  public static final class RetrievalServiceBlockingV2Stub
      extends io.grpc.stub.AbstractBlockingStub<RetrievalServiceBlockingV2Stub> {
    private RetrievalServiceBlockingV2Stub(
        io.grpc.Channel channel, io.grpc.CallOptions callOptions) {
      super(channel, callOptions);
    }

    @java.lang.Override
    protected RetrievalServiceBlockingV2Stub build(
        io.grpc.Channel channel, io.grpc.CallOptions callOptions) {
      return new RetrievalServiceBlockingV2Stub(channel, callOptions);
    }

    /**
     * <pre>
     * Runs a retrieval query.
     * </pre>
     */
    public cn.norlator.worker.v1.RetrievalResponse search(cn.norlator.worker.v1.RetrievalRequest request) throws io.grpc.StatusException {
      // Failures are thrown as a checked StatusException, so callers must handle or declare it.
      return io.grpc.stub.ClientCalls.blockingV2UnaryCall(
          getChannel(), getSearchMethod(), getCallOptions(), request);
    }
  }

  /**
   * A stub to allow clients to do limited synchronous rpc calls to service RetrievalService.
   * <pre>
   * Local evidence retrieval.
   * </pre>
   */
  public static final class RetrievalServiceBlockingStub
      extends io.grpc.stub.AbstractBlockingStub<RetrievalServiceBlockingStub> {
    private RetrievalServiceBlockingStub(
        io.grpc.Channel channel, io.grpc.CallOptions callOptions) {
      super(channel, callOptions);
    }

    @java.lang.Override
    protected RetrievalServiceBlockingStub build(
        io.grpc.Channel channel, io.grpc.CallOptions callOptions) {
      return new RetrievalServiceBlockingStub(channel, callOptions);
    }

    /**
     * <pre>
     * Runs a retrieval query.
     * </pre>
     */
    public cn.norlator.worker.v1.RetrievalResponse search(cn.norlator.worker.v1.RetrievalRequest request) {
      // Here failures are thrown unchecked as StatusRuntimeException, unlike the V2 stub.
      return io.grpc.stub.ClientCalls.blockingUnaryCall(
          getChannel(), getSearchMethod(), getCallOptions(), request);
    }
  }

  /**
   * A stub to allow clients to do ListenableFuture-style rpc calls to service RetrievalService.
   * <pre>
   * Local evidence retrieval.
   * </pre>
   */
  public static final class RetrievalServiceFutureStub
      extends io.grpc.stub.AbstractFutureStub<RetrievalServiceFutureStub> {
    private RetrievalServiceFutureStub(
        io.grpc.Channel channel, io.grpc.CallOptions callOptions) {
      super(channel, callOptions);
    }

    @java.lang.Override
    protected RetrievalServiceFutureStub build(
        io.grpc.Channel channel, io.grpc.CallOptions callOptions) {
      return new RetrievalServiceFutureStub(channel, callOptions);
    }

    /**
     * <pre>
     * Runs a retrieval query.
     * </pre>
     */
    public com.google.common.util.concurrent.ListenableFuture<cn.norlator.worker.v1.RetrievalResponse> search(
        cn.norlator.worker.v1.RetrievalRequest request) {
      // The call starts at once. The future completes with the response or fails with the call's
      // status.
      return io.grpc.stub.ClientCalls.futureUnaryCall(
          getChannel().newCall(getSearchMethod(), getCallOptions()), request);
    }
  }

  /**
   * The service has only one RPC, so Search is id 0; MethodHandlers switches on this id to pick
   * the method to run.
   */
  private static final int METHODID_SEARCH = 0;

  /**
   * One handler class implements all four call shapes so a single type can serve any method kind.
   * Only the unary shape is registered, in bindService.
   */
  private static final class MethodHandlers<Req, Resp> implements
      io.grpc.stub.ServerCalls.UnaryMethod<Req, Resp>,
      io.grpc.stub.ServerCalls.ServerStreamingMethod<Req, Resp>,
      io.grpc.stub.ServerCalls.ClientStreamingMethod<Req, Resp>,
      io.grpc.stub.ServerCalls.BidiStreamingMethod<Req, Resp> {
    private final AsyncService serviceImpl;
    private final int methodId;

    MethodHandlers(AsyncService serviceImpl, int methodId) {
      this.serviceImpl = serviceImpl;
      this.methodId = methodId;
    }

    @java.lang.Override
    @java.lang.SuppressWarnings("unchecked")
    public void invoke(Req request, io.grpc.stub.StreamObserver<Resp> responseObserver) {
      // methodId only comes from bindService, so any id other than METHODID_SEARCH means
      // inconsistent wiring and fails with AssertionError.
      switch (methodId) {
        case METHODID_SEARCH:
          // The casts are safe only because bindService pairs this id with the Search descriptor's
          // request and response types.
          serviceImpl.search((cn.norlator.worker.v1.RetrievalRequest) request,
              (io.grpc.stub.StreamObserver<cn.norlator.worker.v1.RetrievalResponse>) responseObserver);
          break;
        default:
          throw new AssertionError();
      }
    }

    @java.lang.Override
    @java.lang.SuppressWarnings("unchecked")
    public io.grpc.stub.StreamObserver<Req> invoke(
        io.grpc.stub.StreamObserver<Resp> responseObserver) {
      // The service defines no streaming methods, so this overload has no valid case and always
      // throws.
      switch (methodId) {
        default:
          throw new AssertionError();
      }
    }
  }

  /**
   * The Search descriptor is mapped to a unary handler that forwards to service.search. The
   * definition's service descriptor comes from getServiceDescriptor, so the name and method list
   * match what clients use.
   */
  public static final io.grpc.ServerServiceDefinition bindService(AsyncService service) {
    return io.grpc.ServerServiceDefinition.builder(getServiceDescriptor())
        .addMethod(
          getSearchMethod(),
          io.grpc.stub.ServerCalls.asyncUnaryCall(
            new MethodHandlers<
              cn.norlator.worker.v1.RetrievalRequest,
              cn.norlator.worker.v1.RetrievalResponse>(
                service, METHODID_SEARCH)))
        .build();
  }

  /**
   * This base class gives the suppliers their shared lookup of the protobuf file and service
   * descriptors for reflection.
   */
  private static abstract class RetrievalServiceBaseDescriptorSupplier
      implements io.grpc.protobuf.ProtoFileDescriptorSupplier, io.grpc.protobuf.ProtoServiceDescriptorSupplier {
    RetrievalServiceBaseDescriptorSupplier() {}

    @java.lang.Override
    public com.google.protobuf.Descriptors.FileDescriptor getFileDescriptor() {
      // The file descriptor comes from AcademicWorkerProtocol, the generated holder of the proto
      // schema that declares RetrievalService.
      return cn.norlator.worker.v1.AcademicWorkerProtocol.getDescriptor();
    }

    @java.lang.Override
    public com.google.protobuf.Descriptors.ServiceDescriptor getServiceDescriptor() {
      // Protobuf's findServiceByName returns null when no service of that name exists in the file.
      return getFileDescriptor().findServiceByName("RetrievalService");
    }
  }

  /**
   * This supplier is attached at service level, where no method name is needed.
   */
  private static final class RetrievalServiceFileDescriptorSupplier
      extends RetrievalServiceBaseDescriptorSupplier {
    RetrievalServiceFileDescriptorSupplier() {}
  }

  private static final class RetrievalServiceMethodDescriptorSupplier
      extends RetrievalServiceBaseDescriptorSupplier
      implements io.grpc.protobuf.ProtoMethodDescriptorSupplier {
    /**
     * This holds the proto method name, "Search" in getSearchMethod, which is resolved lazily by
     * getMethodDescriptor.
     */
    private final java.lang.String methodName;

    RetrievalServiceMethodDescriptorSupplier(java.lang.String methodName) {
      this.methodName = methodName;
    }

    @java.lang.Override
    public com.google.protobuf.Descriptors.MethodDescriptor getMethodDescriptor() {
      // The lookup goes file, then service, then method by name, and it runs on each call instead
      // of being cached.
      return getServiceDescriptor().findMethodByName(methodName);
    }
  }

  /**
   * Like getSearchMethod's field, this is volatile so the double-checked build in
   * getServiceDescriptor publishes safely.
   */
  private static volatile io.grpc.ServiceDescriptor serviceDescriptor;

  public static io.grpc.ServiceDescriptor getServiceDescriptor() {
    io.grpc.ServiceDescriptor result = serviceDescriptor;
    if (result == null) {
      synchronized (RetrievalServiceGrpc.class) {
        result = serviceDescriptor;
        if (result == null) {
          // getSearchMethod is called while the class monitor is already held, and it locks the
          // same monitor. Java monitors are reentrant, so this nesting cannot deadlock.
          serviceDescriptor = result = io.grpc.ServiceDescriptor.newBuilder(SERVICE_NAME)
              .setSchemaDescriptor(new RetrievalServiceFileDescriptorSupplier())
              .addMethod(getSearchMethod())
              .build();
        }
      }
    }
    return result;
  }
}
