package cn.norlator.worker.v1;

public interface ControlledOperationOrBuilder extends
    // @@protoc_insertion_point(interface_extends:norlator.worker.v1.ControlledOperation)
    com.google.protobuf.MessageOrBuilder {

  /**
   * @return The operation.
   */
  java.lang.String getOperation();
  /**
   * @return The bytes for operation.
   */
  com.google.protobuf.ByteString
      getOperationBytes();

  /**
   * Number of entries in the typed inputs map; keys are unique strings, so a repeated key counts
   * once.
   */
  int getTypedInputsCount();
  boolean containsTypedInputs(
      java.lang.String key);
  /**
   * Use {@link #getTypedInputsMap()} instead.
   */
  @java.lang.Deprecated
  java.util.Map<java.lang.String, cn.norlator.worker.v1.TypedValue>
  getTypedInputs();
  /**
   * Preferred accessor for the typed inputs; the deprecated getTypedInputs returns the same map.
   */
  java.util.Map<java.lang.String, cn.norlator.worker.v1.TypedValue>
      getTypedInputsMap();
  /* nullable */
cn.norlator.worker.v1.TypedValue getTypedInputsOrDefault(
      java.lang.String key,
      /* nullable */
cn.norlator.worker.v1.TypedValue defaultValue);
  /**
   * Throws IllegalArgumentException when the key is absent, where getTypedInputsOrDefault returns
   * the given default instead.
   */
  cn.norlator.worker.v1.TypedValue getTypedInputsOrThrow(
      java.lang.String key);

  /**
   * @return Whether the limits field is set.
   */
  boolean hasLimits();
  /**
   * @return The limits.
   */
  cn.norlator.worker.v1.OperationLimits getLimits();
  /**
   * Gives a read view when only fields are needed; on a builder it can expose the nested builder
   * without building.
   */
  cn.norlator.worker.v1.OperationLimitsOrBuilder getLimitsOrBuilder();

  /**
   * @return A list containing the inputHashes.
   */
  java.util.List<java.lang.String>
      getInputHashesList();
  /**
   * @return The count of inputHashes.
   */
  int getInputHashesCount();
  /**
   * @param index The index of the element to return.
   * @return The inputHashes at the given index.
   */
  java.lang.String getInputHashes(int index);
  /**
   * @param index The index of the value to return.
   * @return The bytes of the inputHashes at the given index.
   */
  com.google.protobuf.ByteString
      getInputHashesBytes(int index);
}
