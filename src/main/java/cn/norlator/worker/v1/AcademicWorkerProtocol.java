/*
 * Builds the protobuf file descriptor for the norlator.worker.v1 schema once, from serialized
 * bytes held in string literals, and then derives a message descriptor and a reflection accessor
 * table for every message type in it. Top-level messages are looked up by their position in the
 * file, and the three key/value entry types by position under their parent message. Message
 * classes in this package read the package-private static fields, while other code reaches the
 * schema through getDescriptor. The order of the static block matters: the file descriptor must
 * exist before any lookup, and each lookup index must follow the declaration order inside the
 * serialized data. The extension registration methods add nothing to a registry.
 */
package cn.norlator.worker.v1;

/**
 * Holder for the file-level descriptor and the per-message descriptors and accessor tables of the
 * norlator.worker.v1 protocol. Everything here is populated once, in the static initializer, so
 * the fields are non-null whenever any message class touches them after class initialization
 * completes.
 */
public final class AcademicWorkerProtocol {
  /**
   * Blocks instantiation; nothing here needs an instance, since every other member is static.
   */
  private AcademicWorkerProtocol() {}
  /**
   * The body is empty, so the given registry is left unchanged. Calling it still triggers
   * initialization of this class, which runs the static block below and builds the descriptor, so
   * a malformed descriptor would surface here as an initialization error.
   */
  public static void registerAllExtensions(
      com.google.protobuf.ExtensionRegistryLite registry) {
  }

  /**
   * Overload for the full registry. It has the same no-op effect as the Lite version and lets
   * callers holding an ExtensionRegistry pass it directly.
   */
  public static void registerAllExtensions(
      com.google.protobuf.ExtensionRegistry registry) {
    // The upcast is what selects the Lite overload. ExtensionRegistry extends
    // ExtensionRegistryLite, so without the cast the most specific match would be this very
    // method, and the call would recurse until the stack overflows.
    registerAllExtensions(
        (com.google.protobuf.ExtensionRegistryLite) registry);
  }
  /**
   * Descriptor of the message at index 0 of the file. These fields are package-private static
   * finals, so the language requires each one to be assigned exactly once in the static block.
   * Adding a message type therefore means adding a descriptor field, an accessor table field and
   * both assignments, or compilation fails.
   */
  static final com.google.protobuf.Descriptors.Descriptor
    internal_static_norlator_worker_v1_RequestContext_descriptor;
  /**
   * Accessor table for the same message. It maps each field descriptor to the typed getters and
   * setters of the message class and its builder, which is how the library's reflective calls such
   * as getField and setField reach them.
   */
  static final 
    com.google.protobuf.GeneratedMessageV3.FieldAccessorTable
      internal_static_norlator_worker_v1_RequestContext_fieldAccessorTable;
  static final com.google.protobuf.Descriptors.Descriptor
    internal_static_norlator_worker_v1_SourceRef_descriptor;
  static final 
    com.google.protobuf.GeneratedMessageV3.FieldAccessorTable
      internal_static_norlator_worker_v1_SourceRef_fieldAccessorTable;
  static final com.google.protobuf.Descriptors.Descriptor
    internal_static_norlator_worker_v1_Citation_descriptor;
  static final 
    com.google.protobuf.GeneratedMessageV3.FieldAccessorTable
      internal_static_norlator_worker_v1_Citation_fieldAccessorTable;
  static final com.google.protobuf.Descriptors.Descriptor
    internal_static_norlator_worker_v1_ModelRoute_descriptor;
  static final 
    com.google.protobuf.GeneratedMessageV3.FieldAccessorTable
      internal_static_norlator_worker_v1_ModelRoute_fieldAccessorTable;
  static final com.google.protobuf.Descriptors.Descriptor
    internal_static_norlator_worker_v1_UsageRecord_descriptor;
  static final 
    com.google.protobuf.GeneratedMessageV3.FieldAccessorTable
      internal_static_norlator_worker_v1_UsageRecord_fieldAccessorTable;
  static final com.google.protobuf.Descriptors.Descriptor
    internal_static_norlator_worker_v1_ErrorStatus_descriptor;
  static final 
    com.google.protobuf.GeneratedMessageV3.FieldAccessorTable
      internal_static_norlator_worker_v1_ErrorStatus_fieldAccessorTable;
  static final com.google.protobuf.Descriptors.Descriptor
    internal_static_norlator_worker_v1_HealthRequest_descriptor;
  static final 
    com.google.protobuf.GeneratedMessageV3.FieldAccessorTable
      internal_static_norlator_worker_v1_HealthRequest_fieldAccessorTable;
  static final com.google.protobuf.Descriptors.Descriptor
    internal_static_norlator_worker_v1_HealthResponse_descriptor;
  static final 
    com.google.protobuf.GeneratedMessageV3.FieldAccessorTable
      internal_static_norlator_worker_v1_HealthResponse_fieldAccessorTable;
  /**
   * Descriptor of a nested key/value entry type, found under HealthResponse rather than in the
   * file's top-level list. The parent's descriptor must already be assigned when this one is
   * looked up.
   */
  static final com.google.protobuf.Descriptors.Descriptor
    internal_static_norlator_worker_v1_HealthResponse_AdapterVersionsEntry_descriptor;
  static final 
    com.google.protobuf.GeneratedMessageV3.FieldAccessorTable
      internal_static_norlator_worker_v1_HealthResponse_AdapterVersionsEntry_fieldAccessorTable;
  static final com.google.protobuf.Descriptors.Descriptor
    internal_static_norlator_worker_v1_CancelJobRequest_descriptor;
  static final 
    com.google.protobuf.GeneratedMessageV3.FieldAccessorTable
      internal_static_norlator_worker_v1_CancelJobRequest_fieldAccessorTable;
  static final com.google.protobuf.Descriptors.Descriptor
    internal_static_norlator_worker_v1_CancelJobResponse_descriptor;
  static final 
    com.google.protobuf.GeneratedMessageV3.FieldAccessorTable
      internal_static_norlator_worker_v1_CancelJobResponse_fieldAccessorTable;
  static final com.google.protobuf.Descriptors.Descriptor
    internal_static_norlator_worker_v1_AudioChunk_descriptor;
  static final 
    com.google.protobuf.GeneratedMessageV3.FieldAccessorTable
      internal_static_norlator_worker_v1_AudioChunk_fieldAccessorTable;
  static final com.google.protobuf.Descriptors.Descriptor
    internal_static_norlator_worker_v1_TranscriptEvent_descriptor;
  static final 
    com.google.protobuf.GeneratedMessageV3.FieldAccessorTable
      internal_static_norlator_worker_v1_TranscriptEvent_fieldAccessorTable;
  static final com.google.protobuf.Descriptors.Descriptor
    internal_static_norlator_worker_v1_RetrievalRequest_descriptor;
  static final 
    com.google.protobuf.GeneratedMessageV3.FieldAccessorTable
      internal_static_norlator_worker_v1_RetrievalRequest_fieldAccessorTable;
  static final com.google.protobuf.Descriptors.Descriptor
    internal_static_norlator_worker_v1_RetrievalHit_descriptor;
  static final 
    com.google.protobuf.GeneratedMessageV3.FieldAccessorTable
      internal_static_norlator_worker_v1_RetrievalHit_fieldAccessorTable;
  static final com.google.protobuf.Descriptors.Descriptor
    internal_static_norlator_worker_v1_RetrievalResponse_descriptor;
  static final 
    com.google.protobuf.GeneratedMessageV3.FieldAccessorTable
      internal_static_norlator_worker_v1_RetrievalResponse_fieldAccessorTable;
  static final com.google.protobuf.Descriptors.Descriptor
    internal_static_norlator_worker_v1_TutorRequest_descriptor;
  static final 
    com.google.protobuf.GeneratedMessageV3.FieldAccessorTable
      internal_static_norlator_worker_v1_TutorRequest_fieldAccessorTable;
  static final com.google.protobuf.Descriptors.Descriptor
    internal_static_norlator_worker_v1_TutorDelta_descriptor;
  static final 
    com.google.protobuf.GeneratedMessageV3.FieldAccessorTable
      internal_static_norlator_worker_v1_TutorDelta_fieldAccessorTable;
  static final com.google.protobuf.Descriptors.Descriptor
    internal_static_norlator_worker_v1_OcrRequest_descriptor;
  static final 
    com.google.protobuf.GeneratedMessageV3.FieldAccessorTable
      internal_static_norlator_worker_v1_OcrRequest_fieldAccessorTable;
  static final com.google.protobuf.Descriptors.Descriptor
    internal_static_norlator_worker_v1_OcrResponse_descriptor;
  static final 
    com.google.protobuf.GeneratedMessageV3.FieldAccessorTable
      internal_static_norlator_worker_v1_OcrResponse_fieldAccessorTable;
  static final com.google.protobuf.Descriptors.Descriptor
    internal_static_norlator_worker_v1_StagedAssetRequest_descriptor;
  static final 
    com.google.protobuf.GeneratedMessageV3.FieldAccessorTable
      internal_static_norlator_worker_v1_StagedAssetRequest_fieldAccessorTable;
  static final com.google.protobuf.Descriptors.Descriptor
    internal_static_norlator_worker_v1_TimedTextPart_descriptor;
  static final 
    com.google.protobuf.GeneratedMessageV3.FieldAccessorTable
      internal_static_norlator_worker_v1_TimedTextPart_fieldAccessorTable;
  static final com.google.protobuf.Descriptors.Descriptor
    internal_static_norlator_worker_v1_StagedAssetResponse_descriptor;
  static final 
    com.google.protobuf.GeneratedMessageV3.FieldAccessorTable
      internal_static_norlator_worker_v1_StagedAssetResponse_fieldAccessorTable;
  static final com.google.protobuf.Descriptors.Descriptor
    internal_static_norlator_worker_v1_TypedValue_descriptor;
  static final 
    com.google.protobuf.GeneratedMessageV3.FieldAccessorTable
      internal_static_norlator_worker_v1_TypedValue_fieldAccessorTable;
  static final com.google.protobuf.Descriptors.Descriptor
    internal_static_norlator_worker_v1_OperationLimits_descriptor;
  static final 
    com.google.protobuf.GeneratedMessageV3.FieldAccessorTable
      internal_static_norlator_worker_v1_OperationLimits_fieldAccessorTable;
  static final com.google.protobuf.Descriptors.Descriptor
    internal_static_norlator_worker_v1_ControlledOperation_descriptor;
  static final 
    com.google.protobuf.GeneratedMessageV3.FieldAccessorTable
      internal_static_norlator_worker_v1_ControlledOperation_fieldAccessorTable;
  /**
   * Another nested entry type, taken from ControlledOperation's nested list, so its assignment has
   * to follow the assignment of ControlledOperation's descriptor.
   */
  static final com.google.protobuf.Descriptors.Descriptor
    internal_static_norlator_worker_v1_ControlledOperation_TypedInputsEntry_descriptor;
  static final 
    com.google.protobuf.GeneratedMessageV3.FieldAccessorTable
      internal_static_norlator_worker_v1_ControlledOperation_TypedInputsEntry_fieldAccessorTable;
  static final com.google.protobuf.Descriptors.Descriptor
    internal_static_norlator_worker_v1_ControlledComputeRequest_descriptor;
  static final 
    com.google.protobuf.GeneratedMessageV3.FieldAccessorTable
      internal_static_norlator_worker_v1_ControlledComputeRequest_fieldAccessorTable;
  static final com.google.protobuf.Descriptors.Descriptor
    internal_static_norlator_worker_v1_ControlledComputeResponse_descriptor;
  static final 
    com.google.protobuf.GeneratedMessageV3.FieldAccessorTable
      internal_static_norlator_worker_v1_ControlledComputeResponse_fieldAccessorTable;
  static final com.google.protobuf.Descriptors.Descriptor
    internal_static_norlator_worker_v1_ControlledComputeResponse_TypedResultsEntry_descriptor;
  static final 
    com.google.protobuf.GeneratedMessageV3.FieldAccessorTable
      internal_static_norlator_worker_v1_ControlledComputeResponse_TypedResultsEntry_fieldAccessorTable;
  static final com.google.protobuf.Descriptors.Descriptor
    internal_static_norlator_worker_v1_SpeakerEnrollmentRequest_descriptor;
  static final 
    com.google.protobuf.GeneratedMessageV3.FieldAccessorTable
      internal_static_norlator_worker_v1_SpeakerEnrollmentRequest_fieldAccessorTable;
  static final com.google.protobuf.Descriptors.Descriptor
    internal_static_norlator_worker_v1_SpeakerEnrollmentResponse_descriptor;
  static final 
    com.google.protobuf.GeneratedMessageV3.FieldAccessorTable
      internal_static_norlator_worker_v1_SpeakerEnrollmentResponse_fieldAccessorTable;

  /**
   * Returns the file-level descriptor, from which the file's message, enum and service descriptors
   * are reached by reflection. The static block calls this method too, which is why the file
   * descriptor is assigned first: before that assignment it would return null.
   */
  public static com.google.protobuf.Descriptors.FileDescriptor
      getDescriptor() {
    return descriptor;
  }
  /**
   * Set once in the static block and not reassigned afterwards. Other classes only read it after
   * class initialization has finished, so they see the built descriptor.
   */
  private static  com.google.protobuf.Descriptors.FileDescriptor
      descriptor;
  static {
    // Serialized form of the schema's descriptor, written as string literals in which each char
    // stands for one byte, with octal escapes carrying the non-printable bytes. Nested parts of a
    // serialized protobuf message carry length prefixes, so hand-editing a name here would leave
    // the surrounding lengths wrong and the parse below would fail. The pieces are joined with +
    // into a single array element.
    java.lang.String[] descriptorData = {
      "\n\025academic_worker.proto\022\022norlator.wor" +
      "ker.v1\"\276\001\n\016RequestContext\022\022\n\nrequest_id\030" +
      "\001 \001(\t\022,\n\007product\030\002 \001(\0162\033.norlator.wor" +
      "ker.v1.Product\022\016\n\006locale\030\004 \001(\t\022\023\n\013deadli" +
      "ne_ms\030\006 \001(\003\022\030\n\020protocol_version\030\007 \001(\tJ\004\b" +
      "\003\020\004J\004\b\005\020\006R\rsession_tokenR\020deadline_unix_m" +
      "s\"\211\001\n\tSourceRef\022\021\n\tsource_id\030\001 \001(\t\022\014\n\004ki" +
      "nd\030\002 \001(\t\022\027\n\017uri_or_local_id\030\003 \001(\t\022\024\n\014con" +
      "tent_hash\030\004 \001(\t\022\017\n\007locator\030\005 \001(\t\022\033\n\023obse" +
      "rved_at_unix_ms\030\006 \001(\003\"\337\001\n\010Citation\0221\n\nso" +
      "urce_ref\030\006 \001(\0132\035.norlator.worker.v1.S" +
      "ourceRef\022\022\n\nquote_span\030\007 \001(\t\0229\n\016citation" +
      "_label\030\010 \001(\0162!.norlator.worker.v1.Cit" +
      "ationLabelJ\004\b\001\020\002J\004\b\002\020\003J\004\b\003\020\004J\004\b\004\020\005J\004\b\005\020" +
      "\006R\013source_kindR\tsource_idR\013fragment_idR\005l" +
      "abelR\007locator\"\235\001\n\nModelRoute\022\020\n\010provide" +
      "r\030\001 \001(\t\022\r\n\005model\030\002 \001(\t\022\016\n\006region\030\003 \001(\t\022\024" +
      "\n\014quality_tier\030\004 \001(\t\022\034\n\024estimated_cost_m" +
      "inor\030\005 \001(\003\022\020\n\010currency\030\006 \001(\t\022\030\n\020manifest" +
      "_version\030\007 \001(\003\"\206\002\n\013UsageRecord\022\024\n\foperat" +
      "ion_id\030\001 \001(\t\022\020\n\010provider\030\002 \001(\t\022\r\n\005model\030" +
      "\003 \001(\t\022\023\n\013input_units\030\004 \001(\001\022\024\n\foutput_units" +
      "\030\005 \001(\001\022\025\n\raudio_seconds\030\006 \001(\001\022\034\n\024estimat" +
      "ed_cost_minor\030\007 \001(\003\022\036\n\021actual_cost_minor" +
      "\030\010 \001(\003H\000\210\001\001\022\020\n\010currency\030\t \001(\t\022\030\n\020manifes" +
      "t_version\030\n \001(\003B\024\n\022_actual_cost_minor\"a\n" +
      "\013ErrorStatus\022\014\n\004code\030\001 \001(\t\022\021\n\tretryable\030" +
      "\002 \001(\010\022\024\n\014safe_message\030\003 \001(\t\022\033\n\023provider" +
      "_request_id\030\004 \001(\t\"a\n\rHealthRequest\0223\n\007co" +
      "ntext\030\001 \001(\0132\".norlator.worker.v1.Requ" +
      "estContext\022\033\n\023diagnostic_delay_ms\030\002 \001(\005\"" +
      "\320\002\n\016HealthResponse\022\026\n\016worker_version\030\001 \001" +
      "(\t\022\030\n\020protocol_version\030\002 \001(\t\022\r\n\005ready\030\003 " +
      "\001(\010\022\024\n\014capabilities\030\004 \003(\t\022\026\n\016protocol_ma" +
      "jor\030\005 \001(\005\022\026\n\016protocol_minor\030\006 \001(\005\022,\n\007pro" +
      "duct\030\007 \001(\0162\033.norlator.worker.v1.Produc" +
      "t\022Q\n\020adapter_versions\030\010 \003(\01327.norlator" +
      ".worker.v1.HealthResponse.AdapterVersio" +
      "nsEntry\0326\n\024AdapterVersionsEntry\022\013\n\003key\030\001 " +
      "\001(\t\022\r\n\005value\030\002 \001(\t:\0028\001\"W\n\020CancelJobReque" +
      "st\0223\n\007context\030\001 \001(\0132\".norlator.worker" +
      ".v1.RequestContext\022\016\n\006job_id\030\002 \001(\t\"U\n\021Ca" +
      "ncelJobResponse\022\020\n\010accepted\030\001 \001(\010\022.\n\005erro" +
      "r\030\002 \001(\0132\037.norlator.worker.v1.ErrorSta" +
      "tus\"\327\001\n\nAudioChunk\0223\n\007context\030\001 \001(\0132\".nor" +
      "lator.worker.v1.RequestContext\022\022\n\nses" +
      "sion_id\030\002 \001(\t\022\022\n\nchannel_id\030\003 \001(\t\022\020\n\010seq" +
      "uence\030\004 \001(\003\022\030\n\020captured_unix_ms\030\005 \001(\003\022\021\n" +
      "\tpcm_s16le\030\006 \001(\014\022\026\n\016sample_rate_hz\030\007 \001(\005\022" +
      "\025\n\rend_of_stream\030\010 \001(\010\"\373\001\n\017TranscriptEve" +
      "nt\022\022\n\nsession_id\030\001 \001(\t\022\022\n\nchannel_id\030\002 \001" +
      "(\t\022\020\n\010sequence\030\003 \001(\003\022\014\n\004text\030\004 \001(\t\022\020\n\010is" +
      "_final\030\005 \001(\010\022\027\n\017started_unix_ms\030\006 \001(\003\022\025\n" +
      "\rended_unix_ms\030\007 \001(\003\022\022\n\nconfidence\030\010 \001(\002" +
      "\022\025\n\rspeaker_label\030\t \001(\t\022\034\n\024speaker_is_ten" +
      "tative\030\n \001(\010\022\025\n\rlanguage_code\030\013 \001(\t\"\201\001\n\020" +
      "RetrievalRequest\0223\n\007context\030\001 \001(\0132\".norl" +
      "ator.worker.v1.RequestContext\022\r\n\005quer" +
      "y\030\002 \001(\t\022\032\n\022allowed_source_ids\030\003 \003(\t\022\r\n\005li" +
      "mit\030\004 \001(\005\"p\n\014RetrievalHit\022\023\n\013fragment_id" +
      "\030\001 \001(\t\022\014\n\004text\030\002 \001(\t\022\r\n\005score\030\003 \001(\002\022.\n\010c" +
      "itation\030\004 \001(\0132\034.norlator.worker.v1.Ci" +
      "tation\"C\n\021RetrievalResponse\022.\n\004hits\030\001 \003(" +
      "\0132 .norlator.worker.v1.RetrievalHit\"\260" +
      "\001\n\014TutorRequest\0223\n\007context\030\001 \001(\0132\".norlat" +
      "or.worker.v1.RequestContext\022\017\n\007page_i" +
      "d\030\002 \001(\t\022\016\n\006prompt\030\003 \001(\t\022\026\n\016is_graded_wor" +
      "k\030\004 \001(\010\0222\n\010evidence\030\005 \003(\0132 .norlator." +
      "worker.v1.RetrievalHit\"\272\001\n\nTutorDelta\022\022\n" +
      "\nrequest_id\030\001 \001(\t\022\022\n\ntext_delta\030\002 \001(\t\022/\n" +
      "\tcitations\030\003 \003(\0132\034.norlator.worker.v1" +
      ".Citation\022\021\n\tcompleted\030\004 \001(\010\022\020\n\010degraded" +
      "\030\005 \001(\010\022.\n\005error\030\006 \001(\0132\037.norlator.work" +
      "er.v1.ErrorStatus\"c\n\nOcrRequest\0223\n\007conte" +
      "xt\030\001 \001(\0132\".norlator.worker.v1.Request" +
      "Context\022\r\n\005image\030\002 \001(\014\022\021\n\tmime_type\030\003 \001(" +
      "\t\"]\n\013OcrResponse\022\014\n\004text\030\001 \001(\t\022\020\n\010warnin" +
      "gs\030\002 \003(\t\022.\n\005error\030\003 \001(\0132\037.norlator.wo" +
      "rker.v1.ErrorStatus\"\261\001\n\022StagedAssetReque" +
      "st\0223\n\007context\030\001 \001(\0132\".norlator.worker" +
      ".v1.RequestContext\022\027\n\017staged_input_id\030\002 " +
      "\001(\t\022\025\n\roriginal_name\030\003 \001(\t\0226\n\noperations" +
      "\030\004 \003(\0162\".norlator.worker.v1.AssetOpera" +
      "tion\"h\n\rTimedTextPart\022\020\n\010start_ms\030\001 \001(\003\022" +
      "\016\n\006end_ms\030\002 \001(\003\022\014\n\004text\030\003 \001(\t\022\022\n\nconfide" +
      "nce\030\004 \001(\002\022\023\n\013keyframe_ms\030\005 \001(\003\"\247\001\n\023Stage" +
      "dAssetResponse\022\026\n\016extracted_text\030\001 \001(\t\0226\n" +
      "\013timed_parts\030\002 \003(\0132!.norlator.worker.v" +
      "1.TimedTextPart\022\020\n\010warnings\030\003 \003(\t\022.\n\005erro" +
      "r\030\004 \001(\0132\037.norlator.worker.v1.ErrorStat" +
      "us\"\217\001\n\nTypedValue\022\026\n\014string_value\030\001 \001(\tH" +
      "\000\022\027\n\rinteger_value\030\002 \001(\003H\000\022\027\n\rdecimal_val" +
      "ue\030\003 \001(\001H\000\022\027\n\rboolean_value\030\004 \001(\010H\000\022\025\n\013by" +
      "tes_value\030\005 \001(\014H\000B\007\n\005value\"f\n\017OperationL" +
      "imits\022\022\n\ntimeout_ms\030\001 \001(\003\022\024\n\014memory_bytes" +
      "\030\002 \001(\003\022\023\n\013input_bytes\030\003 \001(\003\022\024\n\foutput_byt" +
      "es\030\004 \001(\003\"\227\002\n\023ControlledOperation\022\021\n\toper" +
      "ation\030\001 \001(\t\022N\n\014typed_inputs\030\002 \003(\01328.norl" +
      "ator.worker.v1.ControlledOperation.Ty" +
      "pedInputsEntry\0223\n\006limits\030\003 \001(\0132#.norlato" +
      "r.worker.v1.OperationLimits\022\024\n\finput_" +
      "hashes\030\004 \003(\t\032R\n\020TypedInputsEntry\022\013\n\003key\030" +
      "\001 \001(\t\022-\n\005value\030\002 \001(\0132\036.norlator.worke" +
      "r.v1.TypedValue:\0028\001\"\320\001\n\030ControlledComput" +
      "eRequest\0223\n\007context\030\001 \001(\0132\".norlator." +
      "worker.v1.RequestContext\022E\n\024controlled_o" +
      "peration\030\005 \001(\0132\'.norlator.worker.v1.C" +
      "ontrolledOperationJ\004\b\002\020\003J\004\b\003\020\004J\004\b\004\020\005R\to" +
      "perationR\017parameters_jsonR\ninput_copy\"\260\002\n" +
      "\031ControlledComputeResponse\022V\n\rtyped_resu" +
      "lts\030\004 \003(\0132?.norlator.worker.v1.Control" +
      "ledComputeResponse.TypedResultsEntry\022\020\n\b" +
      "warnings\030\003 \003(\t\022.\n\005error\030\005 \001(\0132\037.norlator" +
      ".worker.v1.ErrorStatus\032S\n\021TypedResult" +
      "sEntry\022\013\n\003key\030\001 \001(\t\022-\n\005value\030\002 \001(\0132\036.nor" +
      "lator.worker.v1.TypedValue:\0028\001J\004\b\001\020\002J" +
      "\004\b\002\020\003R\013result_jsonR\013output_copy\"\254\001\n\030Spea" +
      "kerEnrollmentRequest\0223\n\007context\030\001 \001(\0132\"." +
      "norlator.worker.v1.RequestContext\022\032\n\022" +
      "consent_receipt_id\030\002 \001(\t\022\024\n\014display_name" +
      "\030\003 \001(\t\022\021\n\tpcm_s16le\030\004 \001(\014\022\026\n\016sample_rate_" +
      "hz\030\005 \001(\005\"b\n\031SpeakerEnrollmentResponse\022\025\n" +
      "\rvoiceprint_id\030\001 \001(\t\022.\n\005error\030\002 \001(\0132\037.nor" +
      "lator.worker.v1.ErrorStatus*L\n\007Produc" +
      "t\022\027\n\023PRODUCT_UNSPECIFIED\020\000\022\023\n\017PRODUCT_ST" +
      "UDENT\020\001\022\023\n\017PRODUCT_CAPTION\020\002*\220\001\n\nSourceK" +
      "ind\022\033\n\027SOURCE_KIND_UNSPECIFIED\020\000\022\"\n\036SOUR" +
      "CE_KIND_COURSE_REQUIREMENT\020\001\022#\n\037SOURCE_K" +
      "IND_EXTERNAL_SUPPLEMENT\020\002\022\034\n\030SOURCE_KIND" +
      "_AI_INFERENCE\020\003*\237\001\n\rCitationLabel\022\036\n\032CIT" +
      "ATION_LABEL_UNSPECIFIED\020\000\022%\n!CITATION_LA" +
      "BEL_COURSE_REQUIREMENT\020\001\022&\n\"CITATION_LAB" +
      "EL_EXTERNAL_SUPPLEMENT\020\002\022\037\n\033CITATION_LAB" +
      "EL_AI_INFERENCE\020\003*\264\001\n\010JobState\022\031\n\025JOB_ST" +
      "ATE_UNSPECIFIED\020\000\022\026\n\022JOB_STATE_ACCEPTED\020" +
      "\001\022\025\n\021JOB_STATE_RUNNING\020\002\022\027\n\023JOB_STATE_CO" +
      "MPLETED\020\003\022\024\n\020JOB_STATE_FAILED\020\004\022\027\n\023JOB_S" +
      "TATE_CANCELLED\020\005\022\026\n\022JOB_STATE_DEGRADED\020\006" +
      "*\215\001\n\016AssetOperation\022\037\n\033ASSET_OPERATION_U" +
      "NSPECIFIED\020\000\022\033\n\027ASSET_OPERATION_OCR_CPU\020" +
      "\001\022\036\n\032ASSET_OPERATION_TRANSCRIBE\020\002\022\035\n\031ASS" +
      "ET_OPERATION_KEYFRAMES\020\0032_\n\rHealthServic" +
      "e\022N\n\005Check\022!.norlator.worker.v1.Healt" +
      "hRequest\032\".norlator.worker.v1.HealthRe" +
      "sponse2i\n\rWorkerControl\022X\n\tCancelJob\022$.n" +
      "orlator.worker.v1.CancelJobRequest\032%." +
      "norlator.worker.v1.CancelJobResponse2" +
      "c\n\nAsrService\022U\n\nTranscribe\022\036.norlator" +
      ".worker.v1.AudioChunk\032#.norlator.wor" +
      "ker.v1.TranscriptEvent(\0010\0012i\n\020RetrievalSe" +
      "rvice\022U\n\006Search\022$.norlator.worker.v1." +
      "RetrievalRequest\032%.norlator.worker.v1." +
      "RetrievalResponse2Y\n\014TutorService\022I\n\003Ask\022" +
      " .norlator.worker.v1.TutorRequest\032\036.n" +
      "orlator.worker.v1.TutorDelta0\0012X\n\nOcr" +
      "Service\022J\n\007Extract\022\036.norlator.worker." +
      "v1.OcrRequest\032\037.norlator.worker.v1.Ocr" +
      "Response2t\n\026AssetProcessingService\022Z\n\007Pro" +
      "cess\022&.norlator.worker.v1.StagedAssetR" +
      "equest\032\'.norlator.worker.v1.StagedAsse" +
      "tResponse2\202\001\n\030ControlledComputeService\022f" +
      "\n\007Execute\022,.norlator.worker.v1.Control" +
      "ledComputeRequest\032-.norlator.worker.v1" +
      ".ControlledComputeResponse2w\n\016SpeakerSer" +
      "vice\022e\n\006Enroll\022,.norlator.worker.v1.Sp" +
      "eakerEnrollmentRequest\032-.norlator.work" +
      "er.v1.SpeakerEnrollmentResponseB1\n\025cn.nor" +
      "lator.worker.v1B\026AcademicWorkerProtoc" +
      "olP\001b\006proto3"
    };
    // Parses the data into a FileDescriptor and validates it, resolving type references between
    // the messages in the file. The empty array passes no dependency files, so any type this
    // schema names must be defined within it. A parse or validation failure aborts class
    // initialization, and every later use of this class then fails as well.
    descriptor = com.google.protobuf.Descriptors.FileDescriptor
      .internalBuildGeneratedFileFrom(descriptorData,
        new com.google.protobuf.Descriptors.FileDescriptor[] {
        });
    // Index 0 of getMessageTypes is the first top-level message in declaration order. Every later
    // get(n) follows that same order, so inserting a message into the schema shifts all indices
    // after it. Each lookup below has to move with it, or a descriptor would be paired with
    // another message's field names.
    internal_static_norlator_worker_v1_RequestContext_descriptor =
      getDescriptor().getMessageTypes().get(0);
    // Names are matched by position to the descriptor's fields in declaration order, then to its
    // oneofs. Each name is the camel-case form used in accessor names, so "DeadlineMs" means
    // getDeadlineMs and setDeadlineMs must exist. The reflective lookup of those methods is
    // deferred until the table is bound to the message and builder classes, so a misspelt name
    // does not fail here.
    internal_static_norlator_worker_v1_RequestContext_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessageV3.FieldAccessorTable(
        internal_static_norlator_worker_v1_RequestContext_descriptor,
        new java.lang.String[] { "RequestId", "Product", "Locale", "DeadlineMs", "ProtocolVersion", });
    // Each top-level step repeats the same pattern: take the message's descriptor by index, then
    // build its table from that descriptor. Within one message the table assignment must therefore
    // follow the descriptor assignment, because it reads that field.
    internal_static_norlator_worker_v1_SourceRef_descriptor =
      getDescriptor().getMessageTypes().get(1);
    // UriOrLocalId shows the camel-casing rule: each underscore is dropped and the letter after it
    // is upper-cased, so the accessors are getUriOrLocalId and setUriOrLocalId.
    internal_static_norlator_worker_v1_SourceRef_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessageV3.FieldAccessorTable(
        internal_static_norlator_worker_v1_SourceRef_descriptor,
        new java.lang.String[] { "SourceId", "Kind", "UriOrLocalId", "ContentHash", "Locator", "ObservedAtUnixMs", });
    internal_static_norlator_worker_v1_Citation_descriptor =
      getDescriptor().getMessageTypes().get(2);
    // SourceRef here names a field of Citation, not the SourceRef message assigned just above. The
    // table refers to fields only by name, and links between messages were resolved when the file
    // descriptor was built, so the order of these assignments across messages does not affect
    // them.
    internal_static_norlator_worker_v1_Citation_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessageV3.FieldAccessorTable(
        internal_static_norlator_worker_v1_Citation_descriptor,
        new java.lang.String[] { "SourceRef", "QuoteSpan", "CitationLabel", });
    internal_static_norlator_worker_v1_ModelRoute_descriptor =
      getDescriptor().getMessageTypes().get(3);
    // Seven names. A name that is missing or out of place would shift every later name onto the
    // wrong field descriptor, since matching is by position rather than by spelling.
    internal_static_norlator_worker_v1_ModelRoute_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessageV3.FieldAccessorTable(
        internal_static_norlator_worker_v1_ModelRoute_descriptor,
        new java.lang.String[] { "Provider", "Model", "Region", "QualityTier", "EstimatedCostMinor", "Currency", "ManifestVersion", });
    // ActualCostMinor is declared as an optional scalar with explicit presence, so this message
    // can tell an unset value apart from a value of 0. The accessor table lists it under its plain
    // field name and again, at the end, under the synthetic oneof that carries its presence.
    internal_static_norlator_worker_v1_UsageRecord_descriptor =
      getDescriptor().getMessageTypes().get(4);
    // The array has eleven entries: the first ten follow the fields and the last occupies the
    // oneof slot. Both spellings are the same string, but position decides which accessor each one
    // resolves, so the trailing duplicate must not be dropped as redundant.
    internal_static_norlator_worker_v1_UsageRecord_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessageV3.FieldAccessorTable(
        internal_static_norlator_worker_v1_UsageRecord_descriptor,
        new java.lang.String[] { "OperationId", "Provider", "Model", "InputUnits", "OutputUnits", "AudioSeconds", "EstimatedCostMinor", "ActualCostMinor", "Currency", "ManifestVersion", "ActualCostMinor", });
    internal_static_norlator_worker_v1_ErrorStatus_descriptor =
      getDescriptor().getMessageTypes().get(5);
    internal_static_norlator_worker_v1_ErrorStatus_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessageV3.FieldAccessorTable(
        internal_static_norlator_worker_v1_ErrorStatus_descriptor,
        new java.lang.String[] { "Code", "Retryable", "SafeMessage", "ProviderRequestId", });
    internal_static_norlator_worker_v1_HealthRequest_descriptor =
      getDescriptor().getMessageTypes().get(6);
    // Context is also the first name in AudioChunk's table and in the table of every message here
    // whose name ends in Request. Each of those tables describes its own message's field, even
    // though the name is shared.
    internal_static_norlator_worker_v1_HealthRequest_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessageV3.FieldAccessorTable(
        internal_static_norlator_worker_v1_HealthRequest_descriptor,
        new java.lang.String[] { "Context", "DiagnosticDelayMs", });
    internal_static_norlator_worker_v1_HealthResponse_descriptor =
      getDescriptor().getMessageTypes().get(7);
    // AdapterVersions is the map field backed by the nested entry type assigned next. Reflection
    // on it works through entry messages that each hold a Key and a Value.
    internal_static_norlator_worker_v1_HealthResponse_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessageV3.FieldAccessorTable(
        internal_static_norlator_worker_v1_HealthResponse_descriptor,
        new java.lang.String[] { "WorkerVersion", "ProtocolVersion", "Ready", "Capabilities", "ProtocolMajor", "ProtocolMinor", "Product", "AdapterVersions", });
    // Nested index 0 counts within HealthResponse only, so the top-level numbering resumes at 8
    // for the next message rather than skipping a slot for this entry type.
    internal_static_norlator_worker_v1_HealthResponse_AdapterVersionsEntry_descriptor =
      internal_static_norlator_worker_v1_HealthResponse_descriptor.getNestedTypes().get(0);
    // Key and Value are the two fields every map entry type has; the typed map accessors on the
    // parent are built on top of them.
    internal_static_norlator_worker_v1_HealthResponse_AdapterVersionsEntry_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessageV3.FieldAccessorTable(
        internal_static_norlator_worker_v1_HealthResponse_AdapterVersionsEntry_descriptor,
        new java.lang.String[] { "Key", "Value", });
    internal_static_norlator_worker_v1_CancelJobRequest_descriptor =
      getDescriptor().getMessageTypes().get(8);
    internal_static_norlator_worker_v1_CancelJobRequest_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessageV3.FieldAccessorTable(
        internal_static_norlator_worker_v1_CancelJobRequest_descriptor,
        new java.lang.String[] { "Context", "JobId", });
    internal_static_norlator_worker_v1_CancelJobResponse_descriptor =
      getDescriptor().getMessageTypes().get(9);
    internal_static_norlator_worker_v1_CancelJobResponse_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessageV3.FieldAccessorTable(
        internal_static_norlator_worker_v1_CancelJobResponse_descriptor,
        new java.lang.String[] { "Accepted", "Error", });
    internal_static_norlator_worker_v1_AudioChunk_descriptor =
      getDescriptor().getMessageTypes().get(10);
    // PcmS16Le shows how camel-casing treats digits: a letter following a digit is upper-cased, so
    // the accessor is getPcmS16Le with a capital L, and a getter spelled getPcmS16le would not be
    // found when the table binds.
    internal_static_norlator_worker_v1_AudioChunk_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessageV3.FieldAccessorTable(
        internal_static_norlator_worker_v1_AudioChunk_descriptor,
        new java.lang.String[] { "Context", "SessionId", "ChannelId", "Sequence", "CapturedUnixMs", "PcmS16Le", "SampleRateHz", "EndOfStream", });
    internal_static_norlator_worker_v1_TranscriptEvent_descriptor =
      getDescriptor().getMessageTypes().get(11);
    // Eleven names, the longest list here, and unlike the request tables there is no Context
    // entry. A field added to this message must be inserted at its declaration position in this
    // list, not appended, unless it is declared last.
    internal_static_norlator_worker_v1_TranscriptEvent_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessageV3.FieldAccessorTable(
        internal_static_norlator_worker_v1_TranscriptEvent_descriptor,
        new java.lang.String[] { "SessionId", "ChannelId", "Sequence", "Text", "IsFinal", "StartedUnixMs", "EndedUnixMs", "Confidence", "SpeakerLabel", "SpeakerIsTentative", "LanguageCode", });
    internal_static_norlator_worker_v1_RetrievalRequest_descriptor =
      getDescriptor().getMessageTypes().get(12);
    // The table records names only. Whatever filtering or limiting AllowedSourceIds and Limit
    // stand for is done by code that handles the message, not by this class.
    internal_static_norlator_worker_v1_RetrievalRequest_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessageV3.FieldAccessorTable(
        internal_static_norlator_worker_v1_RetrievalRequest_descriptor,
        new java.lang.String[] { "Context", "Query", "AllowedSourceIds", "Limit", });
    internal_static_norlator_worker_v1_RetrievalHit_descriptor =
      getDescriptor().getMessageTypes().get(13);
    internal_static_norlator_worker_v1_RetrievalHit_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessageV3.FieldAccessorTable(
        internal_static_norlator_worker_v1_RetrievalHit_descriptor,
        new java.lang.String[] { "FragmentId", "Text", "Score", "Citation", });
    internal_static_norlator_worker_v1_RetrievalResponse_descriptor =
      getDescriptor().getMessageTypes().get(14);
    // A single-entry array: a message with one field still needs its own table, since reflective
    // access is set up per message type.
    internal_static_norlator_worker_v1_RetrievalResponse_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessageV3.FieldAccessorTable(
        internal_static_norlator_worker_v1_RetrievalResponse_descriptor,
        new java.lang.String[] { "Hits", });
    internal_static_norlator_worker_v1_TutorRequest_descriptor =
      getDescriptor().getMessageTypes().get(15);
    // IsGradedWork becomes getIsGradedWork: the Is prefix is part of the field name, so the getter
    // keeps it after get.
    internal_static_norlator_worker_v1_TutorRequest_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessageV3.FieldAccessorTable(
        internal_static_norlator_worker_v1_TutorRequest_descriptor,
        new java.lang.String[] { "Context", "PageId", "Prompt", "IsGradedWork", "Evidence", });
    internal_static_norlator_worker_v1_TutorDelta_descriptor =
      getDescriptor().getMessageTypes().get(16);
    internal_static_norlator_worker_v1_TutorDelta_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessageV3.FieldAccessorTable(
        internal_static_norlator_worker_v1_TutorDelta_descriptor,
        new java.lang.String[] { "RequestId", "TextDelta", "Citations", "Completed", "Degraded", "Error", });
    internal_static_norlator_worker_v1_OcrRequest_descriptor =
      getDescriptor().getMessageTypes().get(17);
    internal_static_norlator_worker_v1_OcrRequest_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessageV3.FieldAccessorTable(
        internal_static_norlator_worker_v1_OcrRequest_descriptor,
        new java.lang.String[] { "Context", "Image", "MimeType", });
    internal_static_norlator_worker_v1_OcrResponse_descriptor =
      getDescriptor().getMessageTypes().get(18);
    internal_static_norlator_worker_v1_OcrResponse_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessageV3.FieldAccessorTable(
        internal_static_norlator_worker_v1_OcrResponse_descriptor,
        new java.lang.String[] { "Text", "Warnings", "Error", });
    internal_static_norlator_worker_v1_StagedAssetRequest_descriptor =
      getDescriptor().getMessageTypes().get(19);
    internal_static_norlator_worker_v1_StagedAssetRequest_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessageV3.FieldAccessorTable(
        internal_static_norlator_worker_v1_StagedAssetRequest_descriptor,
        new java.lang.String[] { "Context", "StagedInputId", "OriginalName", "Operations", });
    // Index 20 comes before StagedAssetResponse at 21 because the order follows declaration in the
    // schema, not which message uses which. A type can therefore be looked up before or after the
    // messages whose fields refer to it.
    internal_static_norlator_worker_v1_TimedTextPart_descriptor =
      getDescriptor().getMessageTypes().get(20);
    internal_static_norlator_worker_v1_TimedTextPart_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessageV3.FieldAccessorTable(
        internal_static_norlator_worker_v1_TimedTextPart_descriptor,
        new java.lang.String[] { "StartMs", "EndMs", "Text", "Confidence", "KeyframeMs", });
    internal_static_norlator_worker_v1_StagedAssetResponse_descriptor =
      getDescriptor().getMessageTypes().get(21);
    internal_static_norlator_worker_v1_StagedAssetResponse_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessageV3.FieldAccessorTable(
        internal_static_norlator_worker_v1_StagedAssetResponse_descriptor,
        new java.lang.String[] { "ExtractedText", "TimedParts", "Warnings", "Error", });
    internal_static_norlator_worker_v1_TypedValue_descriptor =
      getDescriptor().getMessageTypes().get(22);
    // The sixth name, Value, comes after the five field names in the slot the table keeps for
    // oneof names, as with UsageRecord's trailing entry. It gives the message its getValueCase
    // accessor, which reports which member of the oneof is set.
    internal_static_norlator_worker_v1_TypedValue_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessageV3.FieldAccessorTable(
        internal_static_norlator_worker_v1_TypedValue_descriptor,
        new java.lang.String[] { "StringValue", "IntegerValue", "DecimalValue", "BooleanValue", "BytesValue", "Value", });
    internal_static_norlator_worker_v1_OperationLimits_descriptor =
      getDescriptor().getMessageTypes().get(23);
    internal_static_norlator_worker_v1_OperationLimits_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessageV3.FieldAccessorTable(
        internal_static_norlator_worker_v1_OperationLimits_descriptor,
        new java.lang.String[] { "TimeoutMs", "MemoryBytes", "InputBytes", "OutputBytes", });
    internal_static_norlator_worker_v1_ControlledOperation_descriptor =
      getDescriptor().getMessageTypes().get(24);
    // TypedInputs is the map backed by the entry type assigned next, and the nested lookup that
    // follows reads this descriptor, so this assignment has to come first.
    internal_static_norlator_worker_v1_ControlledOperation_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessageV3.FieldAccessorTable(
        internal_static_norlator_worker_v1_ControlledOperation_descriptor,
        new java.lang.String[] { "Operation", "TypedInputs", "Limits", "InputHashes", });
    // Index 0 of ControlledOperation's nested types. Like the other entry lookups it counts within
    // its parent, so the top-level numbering continues at 25.
    internal_static_norlator_worker_v1_ControlledOperation_TypedInputsEntry_descriptor =
      internal_static_norlator_worker_v1_ControlledOperation_descriptor.getNestedTypes().get(0);
    internal_static_norlator_worker_v1_ControlledOperation_TypedInputsEntry_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessageV3.FieldAccessorTable(
        internal_static_norlator_worker_v1_ControlledOperation_TypedInputsEntry_descriptor,
        new java.lang.String[] { "Key", "Value", });
    internal_static_norlator_worker_v1_ControlledComputeRequest_descriptor =
      getDescriptor().getMessageTypes().get(25);
    // Two names for this message. Removing a field from the schema means removing its name here
    // too, because the table pairs names with fields by position.
    internal_static_norlator_worker_v1_ControlledComputeRequest_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessageV3.FieldAccessorTable(
        internal_static_norlator_worker_v1_ControlledComputeRequest_descriptor,
        new java.lang.String[] { "Context", "ControlledOperation", });
    internal_static_norlator_worker_v1_ControlledComputeResponse_descriptor =
      getDescriptor().getMessageTypes().get(26);
    // TypedResults comes first because names follow field declaration order, which is the order of
    // the descriptor's field list and need not match field numbers.
    internal_static_norlator_worker_v1_ControlledComputeResponse_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessageV3.FieldAccessorTable(
        internal_static_norlator_worker_v1_ControlledComputeResponse_descriptor,
        new java.lang.String[] { "TypedResults", "Warnings", "Error", });
    // Nested lookup under ControlledComputeResponse, assigned after its parent for the same reason
    // as the other entry types. Its Key and Value names match those of the other two entry tables.
    internal_static_norlator_worker_v1_ControlledComputeResponse_TypedResultsEntry_descriptor =
      internal_static_norlator_worker_v1_ControlledComputeResponse_descriptor.getNestedTypes().get(0);
    internal_static_norlator_worker_v1_ControlledComputeResponse_TypedResultsEntry_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessageV3.FieldAccessorTable(
        internal_static_norlator_worker_v1_ControlledComputeResponse_TypedResultsEntry_descriptor,
        new java.lang.String[] { "Key", "Value", });
    internal_static_norlator_worker_v1_SpeakerEnrollmentRequest_descriptor =
      getDescriptor().getMessageTypes().get(27);
    // PcmS16Le and SampleRateHz also appear in AudioChunk's table, but each table resolves names
    // against its own message class, so this message needs its own getPcmS16Le.
    internal_static_norlator_worker_v1_SpeakerEnrollmentRequest_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessageV3.FieldAccessorTable(
        internal_static_norlator_worker_v1_SpeakerEnrollmentRequest_descriptor,
        new java.lang.String[] { "Context", "ConsentReceiptId", "DisplayName", "PcmS16Le", "SampleRateHz", });
    // Last top-level lookup, at index 28. A message appended to the end of the schema would take
    // index 29 and need its pair of fields and assignments added after this one.
    internal_static_norlator_worker_v1_SpeakerEnrollmentResponse_descriptor =
      getDescriptor().getMessageTypes().get(28);
    internal_static_norlator_worker_v1_SpeakerEnrollmentResponse_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessageV3.FieldAccessorTable(
        internal_static_norlator_worker_v1_SpeakerEnrollmentResponse_descriptor,
        new java.lang.String[] { "VoiceprintId", "Error", });
  }

}
