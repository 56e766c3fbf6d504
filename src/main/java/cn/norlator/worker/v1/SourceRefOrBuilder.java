package cn.norlator.worker.v1;

/**
 * Read accessors shared by the SourceRef message and its builder; string fields also expose raw
 * UTF-8 bytes.
 */
public interface SourceRefOrBuilder extends
    // @@protoc_insertion_point(interface_extends:norlator.worker.v1.SourceRef)
    com.google.protobuf.MessageOrBuilder {

  /**
   * @return The sourceId.
   */
  java.lang.String getSourceId();
  /**
   * @return The bytes for sourceId.
   */
  com.google.protobuf.ByteString
      getSourceIdBytes();

  /**
   * @return The kind.
   */
  java.lang.String getKind();
  /**
   * @return The bytes for kind.
   */
  com.google.protobuf.ByteString
      getKindBytes();

  /**
   * <pre>
   * URI or local identifier of the source.
   * </pre>
   *
   * @return The uriOrLocalId.
   */
  java.lang.String getUriOrLocalId();
  /**
   * <pre>
   * URI or local identifier of the source.
   * </pre>
   *
   * @return The bytes for uriOrLocalId.
   */
  com.google.protobuf.ByteString
      getUriOrLocalIdBytes();

  /**
   * <pre>
   * Hash of the source content.
   * </pre>
   *
   * @return The contentHash.
   */
  java.lang.String getContentHash();
  /**
   * <pre>
   * Hash of the source content.
   * </pre>
   *
   * @return The bytes for contentHash.
   */
  com.google.protobuf.ByteString
      getContentHashBytes();

  /**
   * @return The locator.
   */
  java.lang.String getLocator();
  /**
   * @return The bytes for locator.
   */
  com.google.protobuf.ByteString
      getLocatorBytes();

  /**
   * @return The observedAtUnixMs.
   */
  long getObservedAtUnixMs();
}
