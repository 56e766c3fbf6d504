package cn.norlator.supervisor;

/** Which local speech models the native runtime has ready. */
public enum NativeSpeechRuntimeState { MODEL_MISSING, FAILED, READY_ASR_ONLY, READY_TRANSLATION_ONLY }
