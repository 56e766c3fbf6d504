package cn.norlator.core.student;

import java.util.List;

/** modelOutputReplaced is true when the policy discarded the model's reply for a safe one. */
public record TutorAnswer(List<TutorSegment> segments, IntegrityClassification classification,
                          boolean modelOutputReplaced, String safeNotice) {
    /**
     * Copied so later changes to the caller's list never reach the answer; a null list or element
     * throws.
     */
    public TutorAnswer { segments = List.copyOf(segments); }
}
