package cn.norlator.worker.v1;

/**
 * Read accessors shared by SpeakerEnrollmentRequest and its builder; the audio field holds raw
 * bytes with no declared sample rate of its own.
 */
public interface SpeakerEnrollmentRequestOrBuilder extends
    // @@protoc_insertion_point(interface_extends:norlator.worker.v1.SpeakerEnrollmentRequest)
    com.google.protobuf.MessageOrBuilder {

  /**
   * @return Whether the context field is set.
   */
  boolean hasContext();
  /**
   * @return The context.
   */
  cn.norlator.worker.v1.RequestContext getContext();
  /**
   * Gives read access to the context without building it, whether the holder is a built message or
   * a live builder.
   */
  cn.norlator.worker.v1.RequestContextOrBuilder getContextOrBuilder();

  /**
   * @return The consentReceiptId.
   */
  java.lang.String getConsentReceiptId();
  /**
   * @return The bytes for consentReceiptId.
   */
  com.google.protobuf.ByteString
      getConsentReceiptIdBytes();

  /**
   * @return The displayName.
   */
  java.lang.String getDisplayName();
  /**
   * @return The bytes for displayName.
   */
  com.google.protobuf.ByteString
      getDisplayNameBytes();

  /**
   * <pre>
   * Enrollment audio as 16-bit little-endian PCM.
   * </pre>
   *
   * @return The pcmS16Le.
   */
  com.google.protobuf.ByteString getPcmS16Le();

  /**
   * @return The sampleRateHz.
   */
  int getSampleRateHz();
}
