package cn.norlator.core.student;

/** Checks the engines chosen for a classroom session before anything is captured or uploaded. */
public final class ClassroomExecutionPolicy {
    public enum Engine { OFF, LOCAL, CLOUD }

    public record Route(Engine transcription, Engine translation, Engine summary) {}

    /** Throws IllegalArgumentException when the combination cannot run. */
    public Route select(Engine transcription, Engine translation, Engine summary, CloudProcessingTiming timing) {
        // timing must be given even though the route does not keep it.
        if (transcription == null || translation == null || summary == null || timing == null) {
            throw new IllegalArgumentException("课堂模型路线不完整");
        }
        // Translation and summary work on the transcript, so without transcription there is only a recording.
        if (transcription == Engine.OFF && (translation != Engine.OFF || summary != Engine.OFF)) {
            throw new IllegalArgumentException("翻译和概括需要先开启转写");
        }
        // Any mix of LOCAL and CLOUD passes; only a missing engine, or work without transcription,
        // is refused.
        return new Route(transcription, translation, summary);
    }
}
