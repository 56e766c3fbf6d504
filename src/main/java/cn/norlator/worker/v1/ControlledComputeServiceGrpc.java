/*
 * Defines the gRPC bindings for a service with a single unary Execute call that takes a
 * ControlledComputeRequest and returns a ControlledComputeResponse. On the client side, four stub
 * flavours (async callback, blocking, blocking with checked exceptions, and ListenableFuture) all
 * build their calls from one lazily created method descriptor. On the server side, bindService
 * wraps an AsyncService in MethodHandlers, which routes each incoming call to execute by a numeric
 * method id. The method and service descriptors are each built at most once, using double-checked
 * locking on the class monitor. Schema suppliers let reflection tools find the matching protobuf
 * descriptors in AcademicWorkerProtocol.
 */
package cn.norlator.worker.v1;

@io.grpc.stub.annotations.GrpcGenerated
public final class ControlledComputeServiceGrpc {

  /**
   * The class only holds static members and nested types, so the private constructor stops anyone
   * from creating an instance.
   */
  private ControlledComputeServiceGrpc() {}

  /**
   * This name prefixes the full method name, giving
   * "norlator.worker.v1.ControlledComputeService/Execute", and it also names the service
   * descriptor, so it must match the proto package and service name or calls will not route.
   */
  public static final java.lang.String SERVICE_NAME = "norlator.worker.v1.ControlledComputeService";

  // Static method descriptors that strictly reflect the proto.
  private static volatile io.grpc.MethodDescriptor<cn.norlator.worker.v1.ControlledComputeRequest,
      cn.norlator.worker.v1.ControlledComputeResponse> getExecuteMethod;

  @io.grpc.stub.annotations.RpcMethod(
      fullMethodName = SERVICE_NAME + '/' + "Execute",
      requestType = cn.norlator.worker.v1.ControlledComputeRequest.class,
      responseType = cn.norlator.worker.v1.ControlledComputeResponse.class,
      methodType = io.grpc.MethodDescriptor.MethodType.UNARY)
  public static io.grpc.MethodDescriptor<cn.norlator.worker.v1.ControlledComputeRequest,
      cn.norlator.worker.v1.ControlledComputeResponse> getExecuteMethod() {
    // Reads the volatile field into a local once, so the common path after initialisation takes no
    // lock and returns a fully published descriptor.
    io.grpc.MethodDescriptor<cn.norlator.worker.v1.ControlledComputeRequest, cn.norlator.worker.v1.ControlledComputeResponse> getExecuteMethod;
    if ((getExecuteMethod = ControlledComputeServiceGrpc.getExecuteMethod) == null) {
      synchronized (ControlledComputeServiceGrpc.class) {
        // The check is repeated under the lock because another thread may have built the
        // descriptor while this one waited, and this keeps the count of built instances at one.
        if ((getExecuteMethod = ControlledComputeServiceGrpc.getExecuteMethod) == null) {
          // The proto marshallers use the default instances to serialize and parse the messages.
          // The supplier named "Execute" lets reflection look up the protobuf method. The value is
          // assigned to the field only after build() returns, so readers never see a half-built
          // descriptor.
          ControlledComputeServiceGrpc.getExecuteMethod = getExecuteMethod =
              io.grpc.MethodDescriptor.<cn.norlator.worker.v1.ControlledComputeRequest, cn.norlator.worker.v1.ControlledComputeResponse>newBuilder()
              .setType(io.grpc.MethodDescriptor.MethodType.UNARY)
              .setFullMethodName(io.grpc.MethodDescriptor.generateFullMethodName(SERVICE_NAME, "Execute"))
              .setSampledToLocalTracing(true)
              .setRequestMarshaller(io.grpc.protobuf.ProtoUtils.marshaller(
                  cn.norlator.worker.v1.ControlledComputeRequest.getDefaultInstance()))
              .setResponseMarshaller(io.grpc.protobuf.ProtoUtils.marshaller(
                  cn.norlator.worker.v1.ControlledComputeResponse.getDefaultInstance()))
              .setSchemaDescriptor(new ControlledComputeServiceMethodDescriptorSupplier("Execute"))
              .build();
        }
      }
    }
    return getExecuteMethod;
  }

  /**
   * Creates a new async stub that supports all call types for the service
   */
  public static ControlledComputeServiceStub newStub(io.grpc.Channel channel) {
    // The anonymous factory lets AbstractStub.newStub create the concrete stub type with default
    // CallOptions bound to the given channel.
    io.grpc.stub.AbstractStub.StubFactory<ControlledComputeServiceStub> factory =
      new io.grpc.stub.AbstractStub.StubFactory<ControlledComputeServiceStub>() {
        @java.lang.Override
        public ControlledComputeServiceStub newStub(io.grpc.Channel channel, io.grpc.CallOptions callOptions) {
          return new ControlledComputeServiceStub(channel, callOptions);
        }
      };
    return ControlledComputeServiceStub.newStub(factory, channel);
  }

  /**
   * Creates a new blocking-style stub that supports unary and streaming output calls on the service
   */
  public static ControlledComputeServiceBlockingV2Stub newBlockingV2Stub(
      io.grpc.Channel channel) {
    // Same factory pattern as newStub, but the stub it yields reports failures as checked
    // StatusException.
    io.grpc.stub.AbstractStub.StubFactory<ControlledComputeServiceBlockingV2Stub> factory =
      new io.grpc.stub.AbstractStub.StubFactory<ControlledComputeServiceBlockingV2Stub>() {
        @java.lang.Override
        public ControlledComputeServiceBlockingV2Stub newStub(io.grpc.Channel channel, io.grpc.CallOptions callOptions) {
          return new ControlledComputeServiceBlockingV2Stub(channel, callOptions);
        }
      };
    return ControlledComputeServiceBlockingV2Stub.newStub(factory, channel);
  }

  /**
   * Creates a new blocking-style stub that supports unary and streaming output calls on the service
   */
  public static ControlledComputeServiceBlockingStub newBlockingStub(
      io.grpc.Channel channel) {
    // Same factory pattern, giving a blocking stub that reports failures as unchecked
    // StatusRuntimeException.
    io.grpc.stub.AbstractStub.StubFactory<ControlledComputeServiceBlockingStub> factory =
      new io.grpc.stub.AbstractStub.StubFactory<ControlledComputeServiceBlockingStub>() {
        @java.lang.Override
        public ControlledComputeServiceBlockingStub newStub(io.grpc.Channel channel, io.grpc.CallOptions callOptions) {
          return new ControlledComputeServiceBlockingStub(channel, callOptions);
        }
      };
    return ControlledComputeServiceBlockingStub.newStub(factory, channel);
  }

  /**
   * Creates a new ListenableFuture-style stub that supports unary calls on the service
   */
  public static ControlledComputeServiceFutureStub newFutureStub(
      io.grpc.Channel channel) {
    // Same factory pattern, giving a stub whose calls return ListenableFuture results.
    io.grpc.stub.AbstractStub.StubFactory<ControlledComputeServiceFutureStub> factory =
      new io.grpc.stub.AbstractStub.StubFactory<ControlledComputeServiceFutureStub>() {
        @java.lang.Override
        public ControlledComputeServiceFutureStub newStub(io.grpc.Channel channel, io.grpc.CallOptions callOptions) {
          return new ControlledComputeServiceFutureStub(channel, callOptions);
        }
      };
    return ControlledComputeServiceFutureStub.newStub(factory, channel);
  }

  /**
   * Server implementations override execute. Any method left unimplemented answers callers with an
   * UNIMPLEMENTED status rather than failing to bind.
   */
  public interface AsyncService {

    /**
     * Executes a controlled compute request.
     */
    default void execute(cn.norlator.worker.v1.ControlledComputeRequest request,
        io.grpc.stub.StreamObserver<cn.norlator.worker.v1.ControlledComputeResponse> responseObserver) {
      // Completes the call on the observer with an UNIMPLEMENTED status, so the client gets an
      // error instead of hanging.
      io.grpc.stub.ServerCalls.asyncUnimplementedUnaryCall(getExecuteMethod(), responseObserver);
    }
  }

  /**
   * Base class for the server implementation of the service ControlledComputeService.
   */
  public static abstract class ControlledComputeServiceImplBase
      implements io.grpc.BindableService, AsyncService {

    /**
     * This method is final and delegates to the static bindService, so subclasses only supply
     * execute and cannot change how the service is registered.
     */
    @java.lang.Override public final io.grpc.ServerServiceDefinition bindService() {
      return ControlledComputeServiceGrpc.bindService(this);
    }
  }

  /**
   * A stub to allow clients to do asynchronous rpc calls to service ControlledComputeService.
   */
  public static final class ControlledComputeServiceStub
      extends io.grpc.stub.AbstractAsyncStub<ControlledComputeServiceStub> {
    private ControlledComputeServiceStub(
        io.grpc.Channel channel, io.grpc.CallOptions callOptions) {
      super(channel, callOptions);
    }

    /**
     * AbstractStub calls this when a with* option method (such as a deadline) needs a copy, so
     * derived stubs keep this concrete type.
     */
    @java.lang.Override
    protected ControlledComputeServiceStub build(
        io.grpc.Channel channel, io.grpc.CallOptions callOptions) {
      return new ControlledComputeServiceStub(channel, callOptions);
    }

    /**
     * Executes a controlled compute request.
     */
    public void execute(cn.norlator.worker.v1.ControlledComputeRequest request,
        io.grpc.stub.StreamObserver<cn.norlator.worker.v1.ControlledComputeResponse> responseObserver) {
      // Starts the call without blocking. The response or error arrives later through
      // responseObserver on a gRPC thread.
      io.grpc.stub.ClientCalls.asyncUnaryCall(
          getChannel().newCall(getExecuteMethod(), getCallOptions()), request, responseObserver);
    }
  }

  /**
   * A stub to allow clients to do synchronous rpc calls to service ControlledComputeService.
   */
  public static final class ControlledComputeServiceBlockingV2Stub
      extends io.grpc.stub.AbstractBlockingStub<ControlledComputeServiceBlockingV2Stub> {
    private ControlledComputeServiceBlockingV2Stub(
        io.grpc.Channel channel, io.grpc.CallOptions callOptions) {
      super(channel, callOptions);
    }

    @java.lang.Override
    protected ControlledComputeServiceBlockingV2Stub build(
        io.grpc.Channel channel, io.grpc.CallOptions callOptions) {
      return new ControlledComputeServiceBlockingV2Stub(channel, callOptions);
    }

    /**
     * Executes a controlled compute request.
     */
    public cn.norlator.worker.v1.ControlledComputeResponse execute(cn.norlator.worker.v1.ControlledComputeRequest request) throws io.grpc.StatusException {
      // Blocks until the unary call finishes. A non-OK status is raised as a checked
      // StatusException.
      return io.grpc.stub.ClientCalls.blockingV2UnaryCall(
          getChannel(), getExecuteMethod(), getCallOptions(), request);
    }
  }

  /**
   * A stub to allow clients to do limited synchronous rpc calls to service ControlledComputeService.
   */
  public static final class ControlledComputeServiceBlockingStub
      extends io.grpc.stub.AbstractBlockingStub<ControlledComputeServiceBlockingStub> {
    private ControlledComputeServiceBlockingStub(
        io.grpc.Channel channel, io.grpc.CallOptions callOptions) {
      super(channel, callOptions);
    }

    @java.lang.Override
    protected ControlledComputeServiceBlockingStub build(
        io.grpc.Channel channel, io.grpc.CallOptions callOptions) {
      return new ControlledComputeServiceBlockingStub(channel, callOptions);
    }

    /**
     * Executes a controlled compute request.
     */
    public cn.norlator.worker.v1.ControlledComputeResponse execute(cn.norlator.worker.v1.ControlledComputeRequest request) {
      // Blocks until the unary call finishes. A non-OK status is raised as an unchecked
      // StatusRuntimeException.
      return io.grpc.stub.ClientCalls.blockingUnaryCall(
          getChannel(), getExecuteMethod(), getCallOptions(), request);
    }
  }

  /**
   * A stub to allow clients to do ListenableFuture-style rpc calls to service ControlledComputeService.
   */
  public static final class ControlledComputeServiceFutureStub
      extends io.grpc.stub.AbstractFutureStub<ControlledComputeServiceFutureStub> {
    private ControlledComputeServiceFutureStub(
        io.grpc.Channel channel, io.grpc.CallOptions callOptions) {
      super(channel, callOptions);
    }

    @java.lang.Override
    protected ControlledComputeServiceFutureStub build(
        io.grpc.Channel channel, io.grpc.CallOptions callOptions) {
      return new ControlledComputeServiceFutureStub(channel, callOptions);
    }

    /**
     * Executes a controlled compute request.
     */
    public com.google.common.util.concurrent.ListenableFuture<cn.norlator.worker.v1.ControlledComputeResponse> execute(
        cn.norlator.worker.v1.ControlledComputeRequest request) {
      // Returns at once. The future completes with the response or fails with the call's status.
      return io.grpc.stub.ClientCalls.futureUnaryCall(
          getChannel().newCall(getExecuteMethod(), getCallOptions()), request);
    }
  }

  /**
   * Id that bindService stores in MethodHandlers and that invoke switches on. Each service method
   * needs its own distinct value.
   */
  private static final int METHODID_EXECUTE = 0;

  /**
   * Implements all four call-shape interfaces so one class can serve any method kind. Only the
   * unary invoke is reached here, because bindService registers Execute as unary.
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
      // Only METHODID_EXECUTE is ever passed in by bindService, so the default branch signals an
      // impossible id.
      switch (methodId) {
        case METHODID_EXECUTE:
          // The unchecked casts hold because this handler is registered only with the Execute
          // descriptor, whose request and response types are these.
          serviceImpl.execute((cn.norlator.worker.v1.ControlledComputeRequest) request,
              (io.grpc.stub.StreamObserver<cn.norlator.worker.v1.ControlledComputeResponse>) responseObserver);
          break;
        default:
          throw new AssertionError();
      }
    }

    @java.lang.Override
    @java.lang.SuppressWarnings("unchecked")
    public io.grpc.stub.StreamObserver<Req> invoke(
        io.grpc.stub.StreamObserver<Resp> responseObserver) {
      // The service declares no client-streaming or bidi methods, so this overload has no cases
      // and throws for every id.
      switch (methodId) {
        default:
          throw new AssertionError();
      }
    }
  }

  public static final io.grpc.ServerServiceDefinition bindService(AsyncService service) {
    // Registers execute against the same descriptor instance listed in getServiceDescriptor, so
    // the definition and the service descriptor agree on their methods.
    return io.grpc.ServerServiceDefinition.builder(getServiceDescriptor())
        .addMethod(
          getExecuteMethod(),
          io.grpc.stub.ServerCalls.asyncUnaryCall(
            new MethodHandlers<
              cn.norlator.worker.v1.ControlledComputeRequest,
              cn.norlator.worker.v1.ControlledComputeResponse>(
                service, METHODID_EXECUTE)))
        .build();
  }

  /**
   * Supplies protobuf descriptors for reflection. The file descriptor comes from
   * AcademicWorkerProtocol, and the service is found in it by name. findServiceByName yields null
   * if that file has no service with this name.
   */
  private static abstract class ControlledComputeServiceBaseDescriptorSupplier
      implements io.grpc.protobuf.ProtoFileDescriptorSupplier, io.grpc.protobuf.ProtoServiceDescriptorSupplier {
    ControlledComputeServiceBaseDescriptorSupplier() {}

    @java.lang.Override
    public com.google.protobuf.Descriptors.FileDescriptor getFileDescriptor() {
      return cn.norlator.worker.v1.AcademicWorkerProtocol.getDescriptor();
    }

    @java.lang.Override
    public com.google.protobuf.Descriptors.ServiceDescriptor getServiceDescriptor() {
      return getFileDescriptor().findServiceByName("ControlledComputeService");
    }
  }

  /**
   * Adds nothing to the base class. It is attached to the service descriptor, where a file and
   * service lookup is enough.
   */
  private static final class ControlledComputeServiceFileDescriptorSupplier
      extends ControlledComputeServiceBaseDescriptorSupplier {
    ControlledComputeServiceFileDescriptorSupplier() {}
  }

  private static final class ControlledComputeServiceMethodDescriptorSupplier
      extends ControlledComputeServiceBaseDescriptorSupplier
      implements io.grpc.protobuf.ProtoMethodDescriptorSupplier {
    /**
     * Stored so getMethodDescriptor can resolve it lazily. For this service, the value is always
     * "Execute".
     */
    private final java.lang.String methodName;

    ControlledComputeServiceMethodDescriptorSupplier(java.lang.String methodName) {
      this.methodName = methodName;
    }

    @java.lang.Override
    public com.google.protobuf.Descriptors.MethodDescriptor getMethodDescriptor() {
      // Resolves the method inside the service found by the base class. The result is null if the
      // name is not declared there.
      return getServiceDescriptor().findMethodByName(methodName);
    }
  }

  /**
   * Cached service descriptor, built once in getServiceDescriptor and published through volatile
   * so other threads see it fully built.
   */
  private static volatile io.grpc.ServiceDescriptor serviceDescriptor;

  public static io.grpc.ServiceDescriptor getServiceDescriptor() {
    // Same double-checked locking as getExecuteMethod: read once without a lock, then re-check
    // while holding the class monitor.
    io.grpc.ServiceDescriptor result = serviceDescriptor;
    if (result == null) {
      synchronized (ControlledComputeServiceGrpc.class) {
        result = serviceDescriptor;
        if (result == null) {
          // Calls getExecuteMethod while already holding the class lock. That method takes the
          // same monitor, which is reentrant, so this does not deadlock.
          serviceDescriptor = result = io.grpc.ServiceDescriptor.newBuilder(SERVICE_NAME)
              .setSchemaDescriptor(new ControlledComputeServiceFileDescriptorSupplier())
              .addMethod(getExecuteMethod())
              .build();
        }
      }
    }
    return result;
  }
}
