package cn.norlator.supervisor;

/** One final transcript segment of a file, with times relative to the start of the audio. */
public record NativeTranscriptPart(String text, long startMillis, long endMillis, double confidence,
                                   String languageCode) {}
