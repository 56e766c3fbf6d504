/*
 * Holds the reply to a controlled compute request as a protocol buffer message with three fields:
 * repeated warning strings (field 3), a map from string keys to TypedValue results (field 4) and
 * an optional ErrorStatus (field 5). Field values are fixed once a message is built. The nested
 * Builder gathers values, either from setters or by reading wire tags in mergeFrom, and
 * buildPartial copies only the fields its presence bits mark into a new message. PARSER parses by
 * creating a Builder, merging the input into it and building the result, and attaches the partial
 * message when reading fails. Serialized size and hash code are computed once and cached in
 * inherited memo fields.
 */
package cn.norlator.worker.v1;

import com.google.protobuf.AbstractMessageLite;
import com.google.protobuf.AbstractParser;
import com.google.protobuf.ByteString;
import com.google.protobuf.CodedInputStream;
import com.google.protobuf.CodedOutputStream;
import com.google.protobuf.Descriptors;
import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.GeneratedMessageV3;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.LazyStringArrayList;
import com.google.protobuf.MapEntry;
import com.google.protobuf.MapField;
import com.google.protobuf.MapFieldBuilder;
import com.google.protobuf.MapFieldReflectionAccessor;
import com.google.protobuf.Message;
import com.google.protobuf.Parser;
import com.google.protobuf.ProtocolStringList;
import com.google.protobuf.SingleFieldBuilderV3;
import com.google.protobuf.UninitializedMessageException;
import com.google.protobuf.UnknownFieldSet;
import com.google.protobuf.WireFormat;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.Map;

/**
 * Read accessors here match the Builder's through ControlledComputeResponseOrBuilder, so code that
 * only reads can accept either a message or a builder.
 */
public final class ControlledComputeResponse extends GeneratedMessageV3 implements ControlledComputeResponseOrBuilder {
   private static final long serialVersionUID = 0L;
   /**
    * Presence bits for the built message. Only bit 1 is used, and it means error was set. Builder
    * keeps its own layout, and buildPartial0 translates it.
    */
   private int bitField0_;

   /**
    * Used by buildPartial. Field values are copied in afterwards by buildPartial0, so a fresh
    * instance starts with every field at its default.
    */
   private ControlledComputeResponse(GeneratedMessageV3.Builder<?> builder) {
      super(builder);
   }

   /**
    * Builds the empty default instance. typedResults_ stays null, and reads fall back to an empty
    * map through internalGetTypedResults.
    */
   private ControlledComputeResponse() {
      this.warnings_ = LazyStringArrayList.emptyList();
   }

   @Override
   protected Object newInstance(GeneratedMessageV3.UnusedPrivateParameter unused) {
      return new ControlledComputeResponse();
   }

   public static final Descriptors.Descriptor getDescriptor() {
      return AcademicWorkerProtocol.internal_static_norlator_worker_v1_ControlledComputeResponse_descriptor;
   }

   /**
    * Reflection knows only field 4 as a map. Any other number reaches the default branch and
    * throws, since warnings and error are not maps.
    */
   @Override
   protected MapFieldReflectionAccessor internalGetMapFieldReflection(int number) {
      switch (number) {
         case 4:
            return this.internalGetTypedResults();
         default:
            throw new RuntimeException("Invalid map field number: " + number);
      }
   }

   @Override
   protected GeneratedMessageV3.FieldAccessorTable internalGetFieldAccessorTable() {
      return AcademicWorkerProtocol.internal_static_norlator_worker_v1_ControlledComputeResponse_fieldAccessorTable
         .ensureFieldAccessorsInitialized(ControlledComputeResponse.class, Builder.class);
   }

   public static final int TYPED_RESULTS_FIELD_NUMBER = 4;

   /**
    * Holds the template entry used to encode, decode and size map entries: an empty string key
    * with the default TypedValue. The nested holder class means it is created only when the map is
    * first used.
    */
   private static final class TypedResultsDefaultEntryHolder {
      static final MapEntry<String, TypedValue> defaultEntry = MapEntry.newDefaultInstance(
         AcademicWorkerProtocol.internal_static_norlator_worker_v1_ControlledComputeResponse_TypedResultsEntry_descriptor,
         WireFormat.FieldType.STRING,
         "",
         WireFormat.FieldType.MESSAGE,
         TypedValue.getDefaultInstance()
      );
   }

   /**
    * Null until a builder copies a map in, so readers must go through internalGetTypedResults
    * rather than reading this field directly.
    */
   private MapField<String, TypedValue> typedResults_;

   /**
    * Returns a shared empty map field when nothing was set, so callers always get a non-null map
    * field to read from.
    */
   private MapField<String, TypedValue> internalGetTypedResults() {
      return this.typedResults_ == null ? MapField.emptyMapField(TypedResultsDefaultEntryHolder.defaultEntry) : this.typedResults_;
   }

   @Override
   public int getTypedResultsCount() {
      return this.internalGetTypedResults().getMap().size();
   }

   /**
    * A null key is rejected with NullPointerException rather than answered with false, the same as
    * in the other keyed accessors.
    */
   @Override
   public boolean containsTypedResults(String key) {
      if (key == null) {
         throw new NullPointerException("map key");
      } else {
         return this.internalGetTypedResults().getMap().containsKey(key);
      }
   }

   @Deprecated
   @Override
   public Map<String, TypedValue> getTypedResults() {
      return this.getTypedResultsMap();
   }

   @Override
   public Map<String, TypedValue> getTypedResultsMap() {
      return this.internalGetTypedResults().getMap();
   }

   /**
    * Returns defaultValue only when the key is absent. An entry stored with the default TypedValue
    * still counts as present and is returned.
    */
   @Override
   public TypedValue getTypedResultsOrDefault(String key, TypedValue defaultValue) {
      if (key == null) {
         throw new NullPointerException("map key");
      } else {
         Map<String, TypedValue> map = this.internalGetTypedResults().getMap();
         return map.containsKey(key) ? (TypedValue)map.get(key) : defaultValue;
      }
   }

   /**
    * An absent key throws IllegalArgumentException with no message. When absence is expected,
    * check containsTypedResults first.
    */
   @Override
   public TypedValue getTypedResultsOrThrow(String key) {
      if (key == null) {
         throw new NullPointerException("map key");
      } else {
         Map<String, TypedValue> map = this.internalGetTypedResults().getMap();
         if (!map.containsKey(key)) {
            throw new IllegalArgumentException();
         } else {
            return (TypedValue)map.get(key);
         }
      }
   }

   public static final int WARNINGS_FIELD_NUMBER = 3;

   /**
    * Empty immutable list by default. Builders hand over a list they have already made immutable,
    * so this list is not modified after build.
    */
   private LazyStringArrayList warnings_ = LazyStringArrayList.emptyList();

   @Override
   public ProtocolStringList getWarningsList() {
      return this.warnings_;
   }

   @Override
   public int getWarningsCount() {
      return this.warnings_.size();
   }

   @Override
   public String getWarnings(int index) {
      return this.warnings_.get(index);
   }

   @Override
   public ByteString getWarningsBytes(int index) {
      return this.warnings_.getByteString(index);
   }

   public static final int ERROR_FIELD_NUMBER = 5;

   /**
    * Null when unset. getError substitutes the default instance, so hasError, not a null check,
    * tells whether the field was present.
    */
   private ErrorStatus error_;

   @Override
   public boolean hasError() {
      return (this.bitField0_ & 1) != 0;
   }

   @Override
   public ErrorStatus getError() {
      return this.error_ == null ? ErrorStatus.getDefaultInstance() : this.error_;
   }

   @Override
   public ErrorStatusOrBuilder getErrorOrBuilder() {
      return this.error_ == null ? ErrorStatus.getDefaultInstance() : this.error_;
   }

   /**
    * Memo for isInitialized: -1 means unknown, 0 means false and 1 means true.
    */
   private byte memoizedIsInitialized = -1;

   /**
    * There are no required fields to check, so the unknown state resolves straight to true and is
    * cached.
    */
   @Override
   public final boolean isInitialized() {
      byte isInitialized = this.memoizedIsInitialized;
      if (isInitialized == 1) {
         return true;
      } else if (isInitialized == 0) {
         return false;
      } else {
         this.memoizedIsInitialized = 1;
         return true;
      }
   }

   /**
    * Writes fields in the order 3, 4, 5, then any unknown fields kept from parsing. Each warning
    * goes out under tag 26, which is (3 << 3) | 2, with its stored raw bytes or string.
    */
   @Override
   public void writeTo(CodedOutputStream output) throws IOException {
      for (int i = 0; i < this.warnings_.size(); i++) {
         GeneratedMessageV3.writeString(output, 3, this.warnings_.getRaw(i));
      }

      // Each map entry is encoded as its own length-delimited key/value message under field 4.
      GeneratedMessageV3.serializeStringMapTo(output, this.internalGetTypedResults(), TypedResultsDefaultEntryHolder.defaultEntry, 4);
      // The error is written only when its presence bit is set. A message without an error omits
      // field 5 entirely instead of writing an empty ErrorStatus.
      if ((this.bitField0_ & 1) != 0) {
         output.writeMessage(5, this.getError());
      }

      this.getUnknownFields().writeTo(output);
   }

   /**
    * Computes the encoded length once and caches it in memoizedSize, where -1 means not yet
    * computed. Caching works because field values do not change after build.
    */
   @Override
   public int getSerializedSize() {
      int size = this.memoizedSize;
      if (size != -1) {
         return size;
      } else {
         size = 0;
         int dataSize = 0;

         for (int i = 0; i < this.warnings_.size(); i++) {
            dataSize += computeStringSizeNoTag(this.warnings_.getRaw(i));
         }

         size += dataSize;
         // Adds one tag byte per warning, since tag 26 fits in a single varint byte. For warnings
         // "ab" and "c", dataSize is (1+2)+(1+1)=5, so field 3 adds 5+2=7 bytes.
         size += 1 * this.getWarningsList().size();

         // Builds a temporary MapEntry per entry only to measure it. The result has to agree with
         // what serializeStringMapTo emits in writeTo.
         for (Map.Entry<String, TypedValue> entry : this.internalGetTypedResults().getMap().entrySet()) {
            MapEntry<String, TypedValue> typedResults__ = TypedResultsDefaultEntryHolder.defaultEntry
               .newBuilderForType()
               .setKey(entry.getKey())
               .setValue(entry.getValue())
               .build();
            size += CodedOutputStream.computeMessageSize(4, typedResults__);
         }

         if ((this.bitField0_ & 1) != 0) {
            size += CodedOutputStream.computeMessageSize(5, this.getError());
         }

         size += this.getUnknownFields().getSerializedSize();
         this.memoizedSize = size;
         return size;
      }
   }

   /**
    * Two responses are equal when their maps, warning lists, error presence and error value, and
    * unknown fields all match. Error presence is compared before the value, so a set-but-default
    * error is not equal to an absent one. Objects of any other type fall back to the superclass
    * comparison.
    */
   @Override
   public boolean equals(Object obj) {
      if (obj == this) {
         return true;
      } else if (!(obj instanceof ControlledComputeResponse)) {
         return super.equals(obj);
      } else {
         ControlledComputeResponse other = (ControlledComputeResponse)obj;
         if (!this.internalGetTypedResults().equals(other.internalGetTypedResults())) {
            return false;
         } else if (!this.getWarningsList().equals(other.getWarningsList())) {
            return false;
         } else if (this.hasError() != other.hasError()) {
            return false;
         } else if (this.hasError() && !this.getError().equals(other.getError())) {
            return false;
         } else {
            return !this.getUnknownFields().equals(other.getUnknownFields()) ? false : true;
         }
      }
   }

   /**
    * Caches the hash in memoizedHashCode, with 0 as the not-yet-computed marker, so a hash that
    * happens to be 0 is recomputed on every call. Each non-empty field mixes in its field number
    * before its value, so the same contents in different fields hash differently.
    */
   @Override
   public int hashCode() {
      if (this.memoizedHashCode != 0) {
         return this.memoizedHashCode;
      } else {
         int hash = 41;
         hash = 19 * hash + getDescriptor().hashCode();
         if (!this.internalGetTypedResults().getMap().isEmpty()) {
            hash = 37 * hash + 4;
            hash = 53 * hash + this.internalGetTypedResults().hashCode();
         }

         if (this.getWarningsCount() > 0) {
            hash = 37 * hash + 3;
            hash = 53 * hash + this.getWarningsList().hashCode();
         }

         if (this.hasError()) {
            hash = 37 * hash + 5;
            hash = 53 * hash + this.getError().hashCode();
         }

         hash = 29 * hash + this.getUnknownFields().hashCode();
         this.memoizedHashCode = hash;
         return hash;
      }
   }

   /**
    * Each parseFrom overload delegates to PARSER. Byte-based inputs report malformed data as
    * InvalidProtocolBufferException, and the stream versions also surface read errors as
    * IOException.
    */
   public static ControlledComputeResponse parseFrom(ByteBuffer data) throws InvalidProtocolBufferException {
      return PARSER.parseFrom(data);
   }

   public static ControlledComputeResponse parseFrom(ByteBuffer data, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
      return PARSER.parseFrom(data, extensionRegistry);
   }

   public static ControlledComputeResponse parseFrom(ByteString data) throws InvalidProtocolBufferException {
      return PARSER.parseFrom(data);
   }

   public static ControlledComputeResponse parseFrom(ByteString data, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
      return PARSER.parseFrom(data, extensionRegistry);
   }

   public static ControlledComputeResponse parseFrom(byte[] data) throws InvalidProtocolBufferException {
      return PARSER.parseFrom(data);
   }

   public static ControlledComputeResponse parseFrom(byte[] data, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
      return PARSER.parseFrom(data, extensionRegistry);
   }

   public static ControlledComputeResponse parseFrom(InputStream input) throws IOException {
      return GeneratedMessageV3.parseWithIOException(PARSER, input);
   }

   public static ControlledComputeResponse parseFrom(InputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
      return GeneratedMessageV3.parseWithIOException(PARSER, input, extensionRegistry);
   }

   /**
    * Reads a varint length prefix and then exactly that many bytes, so several messages can be
    * read one after another from a single stream.
    */
   public static ControlledComputeResponse parseDelimitedFrom(InputStream input) throws IOException {
      return GeneratedMessageV3.parseDelimitedWithIOException(PARSER, input);
   }

   public static ControlledComputeResponse parseDelimitedFrom(InputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
      return GeneratedMessageV3.parseDelimitedWithIOException(PARSER, input, extensionRegistry);
   }

   public static ControlledComputeResponse parseFrom(CodedInputStream input) throws IOException {
      return GeneratedMessageV3.parseWithIOException(PARSER, input);
   }

   public static ControlledComputeResponse parseFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
      return GeneratedMessageV3.parseWithIOException(PARSER, input, extensionRegistry);
   }

   @Override
   public Builder newBuilderForType() {
      return newBuilder();
   }

   /**
    * Starts from the default instance, so the new builder has every field empty.
    */
   public static Builder newBuilder() {
      return DEFAULT_INSTANCE.toBuilder();
   }

   /**
    * Copies every field of prototype into a fresh builder. Later edits to the builder do not touch
    * prototype, which stays fixed.
    */
   public static Builder newBuilder(ControlledComputeResponse prototype) {
      return DEFAULT_INSTANCE.toBuilder().mergeFrom(prototype);
   }

   /**
    * The default instance skips mergeFrom because it has nothing to copy.
    */
   @Override
   public Builder toBuilder() {
      return this == DEFAULT_INSTANCE ? new Builder() : new Builder().mergeFrom(this);
   }

   @Override
   protected Builder newBuilderForType(GeneratedMessageV3.BuilderParent parent) {
      Builder builder = new Builder(parent);
      return builder;
   }

   /**
    * Collects field values and tracks which fields were touched with its own presence bits. build
    * and buildPartial copy the touched fields into a new message.
    */
   public static final class Builder extends GeneratedMessageV3.Builder<ControlledComputeResponse.Builder> implements ControlledComputeResponseOrBuilder {
      /**
       * Builder presence bits: 1 means typedResults was touched, 2 means warnings was touched and
       * 4 means error was set. buildPartial0 reads them to decide which fields to copy.
       */
      private int bitField0_;

      public static final Descriptors.Descriptor getDescriptor() {
         return AcademicWorkerProtocol.internal_static_norlator_worker_v1_ControlledComputeResponse_descriptor;
      }

      @Override
      protected MapFieldReflectionAccessor internalGetMapFieldReflection(int number) {
         switch (number) {
            case 4:
               return this.internalGetTypedResults();
            default:
               throw new RuntimeException("Invalid map field number: " + number);
         }
      }

      /**
       * Same dispatch as the read-only version, but it returns a writable map field, and getting
       * it marks field 4 as touched.
       */
      @Override
      protected MapFieldReflectionAccessor internalGetMutableMapFieldReflection(int number) {
         switch (number) {
            case 4:
               return this.internalGetMutableTypedResults();
            default:
               throw new RuntimeException("Invalid map field number: " + number);
         }
      }

      @Override
      protected GeneratedMessageV3.FieldAccessorTable internalGetFieldAccessorTable() {
         return AcademicWorkerProtocol.internal_static_norlator_worker_v1_ControlledComputeResponse_fieldAccessorTable
            .ensureFieldAccessorsInitialized(ControlledComputeResponse.class, ControlledComputeResponse.Builder.class);
      }

      private Builder() {
         this.maybeForceBuilderInitialization();
      }

      private Builder(GeneratedMessageV3.BuilderParent parent) {
         super(parent);
         this.maybeForceBuilderInitialization();
      }

      /**
       * When field builders are forced up front, the error sub-builder is created now instead of
       * on first nested access.
       */
      private void maybeForceBuilderInitialization() {
         if (ControlledComputeResponse.alwaysUseFieldBuilders) {
            this.getErrorFieldBuilder();
         }
      }

      /**
       * Resets every field and presence bit, and disposes the error sub-builder so it no longer
       * reports changes here. internalGetMutableTypedResults sets bit 1 again after the reset, so
       * the next build copies an empty map.
       */
      @Override
      public Builder clear() {
         super.clear();
         this.bitField0_ = 0;
         this.internalGetMutableTypedResults().clear();
         this.warnings_ = LazyStringArrayList.emptyList();
         this.error_ = null;
         if (this.errorBuilder_ != null) {
            this.errorBuilder_.dispose();
            this.errorBuilder_ = null;
         }

         return this;
      }

      @Override
      public Descriptors.Descriptor getDescriptorForType() {
         return AcademicWorkerProtocol.internal_static_norlator_worker_v1_ControlledComputeResponse_descriptor;
      }

      @Override
      public ControlledComputeResponse getDefaultInstanceForType() {
         return ControlledComputeResponse.getDefaultInstance();
      }

      /**
       * isInitialized has no required fields that can fail, so the exception branch is not reached
       * and the result equals buildPartial.
       */
      @Override
      public ControlledComputeResponse build() {
         ControlledComputeResponse result = this.buildPartial();
         if (!result.isInitialized()) {
            throw newUninitializedMessageException(result);
         } else {
            return result;
         }
      }

      /**
       * Creates the message with the builder's unknown fields, then copies declared fields only
       * when at least one presence bit is set. onBuilt tells the builder it has produced a
       * message.
       */
      @Override
      public ControlledComputeResponse buildPartial() {
         ControlledComputeResponse result = new ControlledComputeResponse(this);
         if (this.bitField0_ != 0) {
            this.buildPartial0(result);
         }

         this.onBuilt();
         return result;
      }

      /**
       * Translates builder bits into message bits. The map and warnings are copied whenever
       * touched, and builder bit 4 becomes message bit 1 for error. The warnings list is frozen
       * and shared with the message instead of copied, so a later add on this builder must first
       * copy it through ensureWarningsIsMutable.
       */
      private void buildPartial0(ControlledComputeResponse result) {
         int from_bitField0_ = this.bitField0_;
         if ((from_bitField0_ & 1) != 0) {
            result.typedResults_ = this.internalGetTypedResults().build(TypedResultsDefaultEntryHolder.defaultEntry);
         }

         if ((from_bitField0_ & 2) != 0) {
            this.warnings_.makeImmutable();
            result.warnings_ = this.warnings_;
         }

         int to_bitField0_ = 0;
         if ((from_bitField0_ & 4) != 0) {
            // Takes the sub-builder's message when one exists, because getErrorFieldBuilder sets
            // error_ to null when it moves the value into the sub-builder.
            result.error_ = this.errorBuilder_ == null ? this.error_ : this.errorBuilder_.build();
            to_bitField0_ |= 1;
         }

         result.bitField0_ |= to_bitField0_;
      }

      @Override
      public Builder clone() {
         return super.clone();
      }

      @Override
      public Builder setField(Descriptors.FieldDescriptor field, Object value) {
         return super.setField(field, value);
      }

      @Override
      public Builder clearField(Descriptors.FieldDescriptor field) {
         return super.clearField(field);
      }

      @Override
      public Builder clearOneof(Descriptors.OneofDescriptor oneof) {
         return super.clearOneof(oneof);
      }

      @Override
      public Builder setRepeatedField(Descriptors.FieldDescriptor field, int index, Object value) {
         return super.setRepeatedField(field, index, value);
      }

      @Override
      public Builder addRepeatedField(Descriptors.FieldDescriptor field, Object value) {
         return super.addRepeatedField(field, value);
      }

      /**
       * Uses the typed merge when possible. Other message types go through the superclass's
       * descriptor-based merge.
       */
      @Override
      public Builder mergeFrom(Message other) {
         if (other instanceof ControlledComputeResponse) {
            return this.mergeFrom((ControlledComputeResponse)other);
         } else {
            super.mergeFrom(other);
            return this;
         }
      }

      /**
       * Merging the default instance does nothing. Otherwise, map entries from other overwrite
       * entries with the same key, warnings are appended after existing ones, and error is merged
       * field by field through mergeError.
       */
      public Builder mergeFrom(ControlledComputeResponse other) {
         if (other == ControlledComputeResponse.getDefaultInstance()) {
            return this;
         } else {
            this.internalGetMutableTypedResults().mergeFrom(other.internalGetTypedResults());
            this.bitField0_ |= 1;
            // When this builder has no warnings yet, other's list is adopted by reference instead
            // of copied. ensureWarningsIsMutable copies it before any later write if it cannot be
            // modified.
            if (!other.warnings_.isEmpty()) {
               if (this.warnings_.isEmpty()) {
                  this.warnings_ = other.warnings_;
                  this.bitField0_ |= 2;
               } else {
                  this.ensureWarningsIsMutable();
                  this.warnings_.addAll(other.warnings_);
               }

               this.onChanged();
            }

            if (other.hasError()) {
               this.mergeError(other.getError());
            }

            this.mergeUnknownFields(other.getUnknownFields());
            this.onChanged();
            return this;
         }
      }

      @Override
      public final boolean isInitialized() {
         return true;
      }

      /**
       * Reads tags until the end of input or an end-group tag. Each tag is (field << 3) | 2 for a
       * length-delimited value, so 26, 34 and 42 are fields 3, 4 and 5. Repeated occurrences
       * accumulate: warnings append, map keys overwrite and error messages merge into the same
       * sub-builder.
       */
      @Override
      public Builder mergeFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
         if (extensionRegistry == null) {
            throw new NullPointerException();
         } else {
            try {
               boolean done = false;

               while (!done) {
                  int tag = input.readTag();
                  switch (tag) {
                     // Tag 0 marks the end of the input.
                     case 0:
                        done = true;
                        break;
                     case 26:
                        // Warnings must be valid UTF-8, and readStringRequireUtf8 throws on
                        // invalid bytes.
                        String s = input.readStringRequireUtf8();
                        this.ensureWarningsIsMutable();
                        this.warnings_.add(s);
                        break;
                     case 34:
                        // Each map entry arrives as a nested key/value message. A missing key or
                        // value decodes to the template's empty string or default TypedValue.
                        MapEntry<String, TypedValue> typedResults__ = input.readMessage(
                           TypedResultsDefaultEntryHolder.defaultEntry.getParserForType(), extensionRegistry
                        );
                        this.internalGetMutableTypedResults()
                           .ensureBuilderMap()
                           .put(typedResults__.getKey(), (TypedValueOrBuilder)typedResults__.getValue());
                        this.bitField0_ |= 1;
                        break;
                     case 42:
                        // Reads straight into the error sub-builder, so a second field 5 in the
                        // same input merges into the first.
                        input.readMessage(this.getErrorFieldBuilder().getBuilder(), extensionRegistry);
                        this.bitField0_ |= 4;
                        break;
                     default:
                        // Unrecognized fields are kept as unknown fields and written back out by
                        // writeTo. A false return means an end-group tag has ended this message.
                        if (!super.parseUnknownField(input, extensionRegistry, tag)) {
                           done = true;
                        }
                  }
               }
            } catch (InvalidProtocolBufferException e) {
               // Rethrows a wrapped IOException as itself, so callers see the underlying read
               // error.
               throw e.unwrapIOException();
            } finally {
               // onChanged runs even when parsing fails, because fields may already be partly
               // filled.
               this.onChanged();
            }

            return this;
         }
      }

      /**
       * Turns map values, which may be a built TypedValue or a still-open TypedValue.Builder, into
       * TypedValue for reads and for build.
       */
      private static final class TypedResultsConverter implements MapFieldBuilder.Converter<String, TypedValueOrBuilder, TypedValue> {
         public TypedValue build(TypedValueOrBuilder val) {
            return val instanceof TypedValue ? (TypedValue)val : ((TypedValue.Builder)val).build();
         }

         public MapEntry<String, TypedValue> defaultEntry() {
            return ControlledComputeResponse.TypedResultsDefaultEntryHolder.defaultEntry;
         }
      }

      private static final ControlledComputeResponse.Builder.TypedResultsConverter typedResultsConverter = new ControlledComputeResponse.Builder.TypedResultsConverter();
      /**
       * Null until first written. internalGetTypedResults hands out a fresh empty map builder for
       * reads without storing it.
       */
      private MapFieldBuilder<String, TypedValueOrBuilder, TypedValue, TypedValue.Builder> typedResults_;

      private MapFieldBuilder<String, TypedValueOrBuilder, TypedValue, TypedValue.Builder> internalGetTypedResults() {
         return this.typedResults_ == null ? new MapFieldBuilder<>(typedResultsConverter) : this.typedResults_;
      }

      /**
       * Creates the map builder on demand and marks field 4 as touched, so any call to this method
       * makes the next build copy the map.
       */
      private MapFieldBuilder<String, TypedValueOrBuilder, TypedValue, TypedValue.Builder> internalGetMutableTypedResults() {
         if (this.typedResults_ == null) {
            this.typedResults_ = new MapFieldBuilder<>(typedResultsConverter);
         }

         this.bitField0_ |= 1;
         this.onChanged();
         return this.typedResults_;
      }

      @Override
      public int getTypedResultsCount() {
         return this.internalGetTypedResults().ensureBuilderMap().size();
      }

      @Override
      public boolean containsTypedResults(String key) {
         if (key == null) {
            throw new NullPointerException("map key");
         } else {
            return this.internalGetTypedResults().ensureBuilderMap().containsKey(key);
         }
      }

      @Deprecated
      @Override
      public Map<String, TypedValue> getTypedResults() {
         return this.getTypedResultsMap();
      }

      /**
       * Returns an immutable map whose values are built TypedValue messages.
       */
      @Override
      public Map<String, TypedValue> getTypedResultsMap() {
         return this.internalGetTypedResults().getImmutableMap();
      }

      /**
       * Goes through the mutable accessor, so even this read marks field 4 as touched and calls
       * onChanged. An open builder value is built by the converter before it is returned.
       */
      @Override
      public TypedValue getTypedResultsOrDefault(String key, TypedValue defaultValue) {
         if (key == null) {
            throw new NullPointerException("map key");
         } else {
            Map<String, TypedValueOrBuilder> map = this.internalGetMutableTypedResults().ensureBuilderMap();
            return map.containsKey(key) ? typedResultsConverter.build(map.get(key)) : defaultValue;
         }
      }

      @Override
      public TypedValue getTypedResultsOrThrow(String key) {
         if (key == null) {
            throw new NullPointerException("map key");
         } else {
            Map<String, TypedValueOrBuilder> map = this.internalGetMutableTypedResults().ensureBuilderMap();
            if (!map.containsKey(key)) {
               throw new IllegalArgumentException();
            } else {
               return typedResultsConverter.build(map.get(key));
            }
         }
      }

      /**
       * -2 clears bit 1, but internalGetMutableTypedResults on the next line sets it again, so the
       * next build copies an empty map.
       */
      public Builder clearTypedResults() {
         this.bitField0_ &= -2;
         this.internalGetMutableTypedResults().clear();
         return this;
      }

      /**
       * Removing an absent key leaves the map unchanged.
       */
      public Builder removeTypedResults(String key) {
         if (key == null) {
            throw new NullPointerException("map key");
         } else {
            this.internalGetMutableTypedResults().ensureBuilderMap().remove(key);
            return this;
         }
      }

      /**
       * Hands out the map in its message form for direct edits. Bit 1 is set up front because the
       * caller may change entries.
       */
      @Deprecated
      public Map<String, TypedValue> getMutableTypedResults() {
         this.bitField0_ |= 1;
         return this.internalGetMutableTypedResults().ensureMessageMap();
      }

      public Builder putTypedResults(String key, TypedValue value) {
         if (key == null) {
            throw new NullPointerException("map key");
         } else if (value == null) {
            throw new NullPointerException("map value");
         } else {
            this.internalGetMutableTypedResults().ensureBuilderMap().put(key, value);
            this.bitField0_ |= 1;
            return this;
         }
      }

      /**
       * Checks every entry for null before inserting any, so a map with a null key or value leaves
       * the builder unchanged.
       */
      public Builder putAllTypedResults(Map<String, TypedValue> values) {
         for (Map.Entry<String, TypedValue> e : values.entrySet()) {
            if (e.getKey() == null || e.getValue() == null) {
               throw new NullPointerException();
            }
         }

         this.internalGetMutableTypedResults().ensureBuilderMap().putAll(values);
         this.bitField0_ |= 1;
         return this;
      }

      /**
       * Returns a builder for the value under key, creating an empty TypedValue.Builder when the
       * key is absent. A stored TypedValue is swapped for its builder so that edits made through
       * the returned object show up in the map.
       */
      public TypedValue.Builder putTypedResultsBuilderIfAbsent(String key) {
         Map<String, TypedValueOrBuilder> builderMap = this.internalGetMutableTypedResults().ensureBuilderMap();
         TypedValueOrBuilder entry = builderMap.get(key);
         if (entry == null) {
            entry = TypedValue.newBuilder();
            builderMap.put(key, entry);
         }

         if (entry instanceof TypedValue) {
            entry = ((TypedValue)entry).toBuilder();
            builderMap.put(key, entry);
         }

         return (TypedValue.Builder)entry;
      }

      /**
       * Starts as the shared immutable empty list. ensureWarningsIsMutable swaps in a private copy
       * before the first write.
       */
      private LazyStringArrayList warnings_ = LazyStringArrayList.emptyList();

      /**
       * Copies only when the current list cannot be modified, so repeated adds reuse one list. It
       * also marks warnings as touched.
       */
      private void ensureWarningsIsMutable() {
         if (!this.warnings_.isModifiable()) {
            this.warnings_ = new LazyStringArrayList(this.warnings_);
         }

         this.bitField0_ |= 2;
      }

      /**
       * Freezes the list before returning it so callers cannot change builder state through it.
       * The next add or set then copies the list.
       */
      @Override
      public ProtocolStringList getWarningsList() {
         this.warnings_.makeImmutable();
         return this.warnings_;
      }

      @Override
      public int getWarningsCount() {
         return this.warnings_.size();
      }

      @Override
      public String getWarnings(int index) {
         return this.warnings_.get(index);
      }

      @Override
      public ByteString getWarningsBytes(int index) {
         return this.warnings_.getByteString(index);
      }

      /**
       * index must lie within 0 to count-1, or set throws IndexOutOfBoundsException.
       */
      public Builder setWarnings(int index, String value) {
         if (value == null) {
            throw new NullPointerException();
         } else {
            this.ensureWarningsIsMutable();
            this.warnings_.set(index, value);
            this.bitField0_ |= 2;
            this.onChanged();
            return this;
         }
      }

      public Builder addWarnings(String value) {
         if (value == null) {
            throw new NullPointerException();
         } else {
            this.ensureWarningsIsMutable();
            this.warnings_.add(value);
            this.bitField0_ |= 2;
            this.onChanged();
            return this;
         }
      }

      /**
       * Appends the values in iteration order after any existing warnings.
       */
      public Builder addAllWarnings(Iterable<String> values) {
         this.ensureWarningsIsMutable();
         AbstractMessageLite.Builder.addAll(values, this.warnings_);
         this.bitField0_ |= 2;
         this.onChanged();
         return this;
      }

      /**
       * Replaces the list instead of clearing it, since the current list may be shared with a
       * built message. -3 clears bit 2.
       */
      public Builder clearWarnings() {
         this.warnings_ = LazyStringArrayList.emptyList();
         this.bitField0_ &= -3;
         this.onChanged();
         return this;
      }

      /**
       * Rejects byte strings that are not valid UTF-8 before storing them, the same rule the
       * parser applies to field 3.
       */
      public Builder addWarningsBytes(ByteString value) {
         if (value == null) {
            throw new NullPointerException();
         } else {
            ControlledComputeResponse.checkByteStringIsUtf8(value);
            this.ensureWarningsIsMutable();
            this.warnings_.add(value);
            this.bitField0_ |= 2;
            this.onChanged();
            return this;
         }
      }

      /**
       * The error value lives in one place at a time: in error_ until a sub-builder is requested,
       * then only in errorBuilder_, with error_ set to null.
       */
      private ErrorStatus error_;
      private SingleFieldBuilderV3<ErrorStatus, ErrorStatus.Builder, ErrorStatusOrBuilder> errorBuilder_;

      @Override
      public boolean hasError() {
         return (this.bitField0_ & 4) != 0;
      }

      @Override
      public ErrorStatus getError() {
         if (this.errorBuilder_ == null) {
            return this.error_ == null ? ErrorStatus.getDefaultInstance() : this.error_;
         } else {
            return this.errorBuilder_.getMessage();
         }
      }

      /**
       * Replaces any existing error instead of merging. Bit 4 is set even when value is the
       * default instance, so hasError becomes true.
       */
      public Builder setError(ErrorStatus value) {
         if (this.errorBuilder_ == null) {
            if (value == null) {
               throw new NullPointerException();
            }

            this.error_ = value;
         } else {
            this.errorBuilder_.setMessage(value);
         }

         this.bitField0_ |= 4;
         this.onChanged();
         return this;
      }

      public Builder setError(ErrorStatus.Builder builderForValue) {
         if (this.errorBuilder_ == null) {
            this.error_ = builderForValue.build();
         } else {
            this.errorBuilder_.setMessage(builderForValue.build());
         }

         this.bitField0_ |= 4;
         this.onChanged();
         return this;
      }

      /**
       * Merges field by field only when a non-default error is already set; otherwise value simply
       * replaces it. When a sub-builder exists, the merge goes into that sub-builder.
       */
      public Builder mergeError(ErrorStatus value) {
         if (this.errorBuilder_ == null) {
            if ((this.bitField0_ & 4) != 0 && this.error_ != null && this.error_ != ErrorStatus.getDefaultInstance()) {
               this.getErrorBuilder().mergeFrom(value);
            } else {
               this.error_ = value;
            }
         } else {
            this.errorBuilder_.mergeFrom(value);
         }

         if (this.error_ != null) {
            this.bitField0_ |= 4;
            this.onChanged();
         }

         return this;
      }

      /**
       * -5 clears bit 4. Disposing the sub-builder detaches it, so edits through a builder
       * obtained earlier from getErrorBuilder no longer reach this one.
       */
      public Builder clearError() {
         this.bitField0_ &= -5;
         this.error_ = null;
         if (this.errorBuilder_ != null) {
            this.errorBuilder_.dispose();
            this.errorBuilder_ = null;
         }

         this.onChanged();
         return this;
      }

      /**
       * Marks error present before returning the sub-builder, so even an unmodified returned
       * builder makes hasError true and causes field 5 to be written.
       */
      public ErrorStatus.Builder getErrorBuilder() {
         this.bitField0_ |= 4;
         this.onChanged();
         return this.getErrorFieldBuilder().getBuilder();
      }

      @Override
      public ErrorStatusOrBuilder getErrorOrBuilder() {
         if (this.errorBuilder_ != null) {
            return this.errorBuilder_.getMessageOrBuilder();
         } else {
            return this.error_ == null ? ErrorStatus.getDefaultInstance() : this.error_;
         }
      }

      /**
       * Created lazily from the current value. After this call error_ is null, and every read of
       * error goes through errorBuilder_.
       */
      private SingleFieldBuilderV3<ErrorStatus, ErrorStatus.Builder, ErrorStatusOrBuilder> getErrorFieldBuilder() {
         if (this.errorBuilder_ == null) {
            this.errorBuilder_ = new SingleFieldBuilderV3<>(this.getError(), this.getParentForChildren(), this.isClean());
            this.error_ = null;
         }

         return this.errorBuilder_;
      }

      @Override
      public final Builder setUnknownFields(UnknownFieldSet unknownFields) {
         return super.setUnknownFields(unknownFields);
      }

      @Override
      public final Builder mergeUnknownFields(UnknownFieldSet unknownFields) {
         return super.mergeUnknownFields(unknownFields);
      }
   }

   /**
    * Shared empty message returned by getDefaultInstance and used as the starting point for
    * newBuilder.
    */
   private static final ControlledComputeResponse DEFAULT_INSTANCE = new ControlledComputeResponse();

   public static ControlledComputeResponse getDefaultInstance() {
      return DEFAULT_INSTANCE;
   }

   /**
    * Parses into a fresh builder and returns buildPartial. On any read failure, the exception
    * carries the partial message built from what was read so far, and a plain IOException is
    * wrapped as InvalidProtocolBufferException.
    */
   private static final Parser<ControlledComputeResponse> PARSER = new AbstractParser<ControlledComputeResponse>() {
      public ControlledComputeResponse parsePartialFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
         Builder builder = ControlledComputeResponse.newBuilder();

         try {
            builder.mergeFrom(input, extensionRegistry);
         } catch (InvalidProtocolBufferException e) {
            throw e.setUnfinishedMessage(builder.buildPartial());
         } catch (UninitializedMessageException e) {
            throw e.asInvalidProtocolBufferException().setUnfinishedMessage(builder.buildPartial());
         } catch (IOException e) {
            throw new InvalidProtocolBufferException(e).setUnfinishedMessage(builder.buildPartial());
         }

         return builder.buildPartial();
      }
   };

   public static Parser<ControlledComputeResponse> parser() {
      return PARSER;
   }

   @Override
   public Parser<ControlledComputeResponse> getParserForType() {
      return PARSER;
   }

   @Override
   public ControlledComputeResponse getDefaultInstanceForType() {
      return DEFAULT_INSTANCE;
   }
}
