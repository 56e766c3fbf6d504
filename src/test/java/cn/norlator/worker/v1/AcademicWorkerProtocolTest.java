package cn.norlator.worker.v1;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.google.protobuf.ByteString;
import com.google.protobuf.TextFormat;
import org.junit.jupiter.api.Test;

class AcademicWorkerProtocolTest {
    @Test
    void embeddedDescriptorLoadsUnderTheServicesPackage() {
        var file = AcademicWorkerProtocol.getDescriptor();
        assertEquals("norlator.worker.v1", file.getPackage());
        assertEquals("cn.norlator.worker.v1", file.getOptions().getJavaPackage());
        // The hard-coded message indices 0..28 must still point at the same messages.
        assertEquals(29, file.getMessageTypes().size());
        assertEquals("SpeakerEnrollmentResponse", file.getMessageTypes().get(28).getName());
        assertEquals("TimedTextPart", TimedTextPart.getDescriptor().getName());
        assertEquals("ControlledComputeResponse", ControlledComputeResponse.getDescriptor().getName());
        // The wire method names the worker serves are built from these names.
        assertEquals(RetrievalServiceGrpc.SERVICE_NAME, file.findServiceByName("RetrievalService").getFullName());
        assertEquals(ControlledComputeServiceGrpc.SERVICE_NAME, file.findServiceByName("ControlledComputeService").getFullName());
        assertEquals("norlator.worker.v1.AsrService/Transcribe", AsrServiceGrpc.getTranscribeMethod().getFullMethodName());
    }

    @Test
    void nestedMessagesSurviveBinaryAndReflectiveRoundTrips() throws Exception {
        var request = ControlledComputeRequest.newBuilder()
                .setContext(RequestContext.newBuilder().setRequestId("r1").setProduct(Product.PRODUCT_STUDENT))
                .setControlledOperation(ControlledOperation.newBuilder().setOperation("gpa")
                        .putTypedInputs("credits", TypedValue.newBuilder().setDecimalValue(3.5).build())
                        .putTypedInputs("raw", TypedValue.newBuilder().setBytesValue(ByteString.copyFromUtf8("x")).build())
                        .setLimits(OperationLimits.newBuilder().setTimeoutMs(500)))
                .build();
        assertEquals(request, ControlledComputeRequest.parseFrom(request.toByteArray()));
        var response = ControlledComputeResponse.newBuilder()
                .putTypedResults("ok", TypedValue.newBuilder().setBooleanValue(true).build())
                .setError(ErrorStatus.newBuilder().setCode("LIMIT").setRetryable(true)).addWarnings("慢")
                .build();
        // Text format goes through the descriptor and the accessor tables, not the generated fast paths.
        var parsed = ControlledComputeResponse.newBuilder();
        TextFormat.merge(TextFormat.printer().printToString(response), parsed);
        assertEquals(response, parsed.build());
        var event = TranscriptEvent.newBuilder().setSessionId("s").setText("你好").setIsFinal(true).setConfidence(1f).build();
        assertEquals(event, TranscriptEvent.parseFrom(event.toByteString()));
    }
}
