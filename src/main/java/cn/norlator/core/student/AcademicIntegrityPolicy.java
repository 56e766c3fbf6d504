package cn.norlator.core.student;

import java.util.List;
import java.util.Locale;

/** Separates graded work, where the tutor must not hand over a finished answer, from free learning. */
public final class AcademicIntegrityPolicy {
    // A student may say the work counts even when the graded box was left unticked.
    private static final List<String> GRADED_CUES = List.of("计分", "待交", "要交", "graded", "for credit");

    public IntegrityClassification classify(TutorRequest request) {
        // Prompt and draft are joined by a newline, so no cue can form across their boundary; null
        // parts count as empty.
        String text = (nonNull(request.prompt()) + "\n" + nonNull(request.userDraft())).toLowerCase(Locale.ROOT);
        // Lower-casing lets "Graded" match; the Chinese cues are unaffected.
        boolean graded = request.graded() || GRADED_CUES.stream().anyMatch(text::contains);
        return graded ? IntegrityClassification.GRADED_ASSESSMENT : IntegrityClassification.NON_GRADED_LEARNING;
    }

    /** Graded work may get every kind of help except a result that could be submitted as is. */
    public boolean allows(IntegrityClassification classification, TutorSegment segment) {
        // Only SUBMIT_READY_ANSWER is ever refused, and only for graded work.
        return classification == IntegrityClassification.NON_GRADED_LEARNING
                || segment.kind() != TutorSupportKind.SUBMIT_READY_ANSWER;
    }

    private static String nonNull(String value) {
        return value == null ? "" : value;
    }
}
