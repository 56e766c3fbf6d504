package cn.norlator.supervisor;

import cn.norlator.worker.v1.AudioChunk;
import cn.norlator.worker.v1.TranscriptEvent;

import java.nio.file.Path;
import java.time.Duration;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

/**
 * Supervises the native speech runtime (local ASR and English→Chinese translation models) that the
 * Windows package ships. Neither that runtime nor its models are in this repository, so it reports
 * MODEL_MISSING and every request fails with a notice: callers then keep the original text or use the
 * cloud route, and no placeholder is passed off as a transcript or a translation.
 */
public final class NativeSpeechRuntimeSupervisor implements AutoCloseable {
    private static final String MISSING = "本地语音模型未安装；课堂转写和本地翻译不可用";

    /**
     * Fixed whether or not start() ran.
     */
    public NativeSpeechRuntimeState state() { return NativeSpeechRuntimeState.MODEL_MISSING; }

    public NativeSpeechDeviceState deviceState() { return NativeSpeechDeviceState.UNAVAILABLE; }

    /**
     * Always false, so callers should check this before translating.
     */
    public boolean translationAvailable() { return false; }

    /** Nothing to start without models; a live class still records, and its transcription reports the gap. */
    public void start() {}

    /**
     * The receiver is never called; the failure comes straight back to the caller.
     */
    public void transcribeAudio(Iterator<AudioChunk> chunks, Duration timeout, Consumer<TranscriptEvent> receiver) {
        throw new IllegalStateException(MISSING);
    }

    public List<NativeTranscriptPart> transcribeFile(Path audio, Duration timeout) {
        throw new IllegalStateException(MISSING);
    }

    public String translateEnglishToChinese(String text, Duration timeout) {
        // An empty term map, so both overloads fail with the same notice.
        return translateEnglishToChinese(text, Map.of(), timeout);
    }

    public String translateEnglishToChinese(String text, Map<String, String> terms, Duration timeout) {
        throw new IllegalStateException(MISSING);
    }

    /**
     * Nothing was started, so stop and close do nothing and may be called any number of times.
     */
    public void stop(Duration grace) {}

    @Override
    public void close() {}
}
