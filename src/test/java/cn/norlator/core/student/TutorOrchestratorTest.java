/*
 * Exercises the tutor pipeline. The integrity policy classifies a request, the model stub receives
 * that classification, and the orchestrator then rewrites the model's segments and citations
 * according to it. A graded request loses its submit-ready segments in favour of a scaffold, while
 * a learning request keeps them. In both cases the citation policy relabels claims that lack a
 * usable source. The model is a lambda, so each test fixes its output exactly.
 */
package cn.norlator.core.student;

import static org.junit.jupiter.api.Assertions.*;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import org.junit.jupiter.api.Test;

class TutorOrchestratorTest {
    /**
     * A course-material source used as the one valid citation target in these tests.
     */
    private static final SourceRef SYLLABUS = new SourceRef("syllabus", SourceTier.COURSE_MATERIAL, "h", "v1",
            "p.3", Instant.EPOCH, true);

    private static TutorSegment segment(TutorSupportKind kind, String text, Citation citation) {
        return new TutorSegment(kind, new CitedSentence(text, citation));
    }

    /**
     * Builds a homework request with an empty draft, so only the graded flag and the prompt can
     * drive classification.
     */
    private static TutorRequest request(boolean graded, String prompt) {
        return new TutorRequest("r1", "fin-401", "homework", prompt, "", graded);
    }

    @Test
    void gradedRequestGetsGuidanceInsteadOfSubmitReadyAnswer() {
        List<IntegrityClassification> seen = new ArrayList<>();
        TutorOrchestrator tutor = new TutorOrchestrator(new AcademicIntegrityPolicy(), new CitationPolicy(),
                (request, classification) -> {
                    seen.add(classification);
                    return new TutorModelOutput(List.of(
                            segment(TutorSupportKind.EXPLANATION, "NPV 折现现金流。",
                                    new Citation(CitationLabel.COURSE_REQUIREMENT, SYLLABUS, "p.3")),
                            segment(TutorSupportKind.SUBMIT_READY_ANSWER, "答案是 42。", null),
                            segment(TutorSupportKind.SUBMIT_READY_ANSWER, "完整解答如下。", null)));
                });

        TutorAnswer answer = tutor.answer(request(true, "第 3 题怎么做"));

        // The model is called exactly once and sees the same classification that the answer
        // reports.
        assertEquals(List.of(IntegrityClassification.GRADED_ASSESSMENT), seen);
        assertEquals(IntegrityClassification.GRADED_ASSESSMENT, answer.classification());
        assertTrue(answer.modelOutputReplaced());
        // The two submit-ready segments collapse into a single scaffold after the kept
        // explanation, so three model segments become two.
        assertEquals(List.of(TutorSupportKind.EXPLANATION, TutorSupportKind.SCAFFOLD),
                answer.segments().stream().map(TutorSegment::kind).toList());
        assertFalse(answer.segments().stream().anyMatch(s -> s.content().sentence().contains("42")));
        assertEquals(CitationLabel.COURSE_REQUIREMENT, answer.segments().getFirst().content().citation().label());
        assertTrue(answer.safeNotice().contains("计分"));
    }

    @Test
    void learningKeepsFullAnswerAndUncitedClaimsBecomeInference() {
        TutorOrchestrator tutor = new TutorOrchestrator(new AcademicIntegrityPolicy(), new CitationPolicy(),
                (request, classification) -> new TutorModelOutput(List.of(
                        segment(TutorSupportKind.SUBMIT_READY_ANSWER, "完整例题解答。", null),
                        segment(TutorSupportKind.EXPLANATION, "老师要求用 APA。",
                                new Citation(CitationLabel.COURSE_REQUIREMENT, null, "")),
                        segment(TutorSupportKind.EXPLANATION, "官方说明。",
                                new Citation(CitationLabel.EXTERNAL_SUPPLEMENT, SYLLABUS, "")))));

        TutorAnswer answer = tutor.answer(request(false, "讲讲 NPV"));

        assertEquals(IntegrityClassification.NON_GRADED_LEARNING, answer.classification());
        assertFalse(answer.modelOutputReplaced());
        assertEquals(TutorSupportKind.SUBMIT_READY_ANSWER, answer.segments().getFirst().kind());
        // The uncited answer and the course-requirement claim with a null source both drop to
        // AI_INFERENCE; only the external supplement backed by a source keeps its label.
        assertEquals(List.of(CitationLabel.AI_INFERENCE, CitationLabel.AI_INFERENCE, CitationLabel.EXTERNAL_SUPPLEMENT),
                answer.segments().stream().map(s -> s.content().citation().label()).toList());
        assertFalse(answer.safeNotice().isBlank());
    }

    @Test
    void integrityPolicyReadsGradedWorkFromFlagPromptAndDraft() {
        AcademicIntegrityPolicy policy = new AcademicIntegrityPolicy();
        assertEquals(IntegrityClassification.GRADED_ASSESSMENT, policy.classify(request(true, "讲讲 NPV")));
        // With the flag off, prompt wording about homework still to be handed in is enough to mark
        // the request graded.
        assertEquals(IntegrityClassification.GRADED_ASSESSMENT, policy.classify(request(false, "这是待交的作业第 2 题")));
        assertEquals(IntegrityClassification.GRADED_ASSESSMENT, policy.classify(
                new TutorRequest("r2", "c", "homework", "Check this", "Problem set (Graded) draft", false)));
        // A null draft is accepted, and with nothing graded in the flag, prompt or draft the
        // request is treated as learning.
        assertEquals(IntegrityClassification.NON_GRADED_LEARNING, policy.classify(
                new TutorRequest("r3", "c", "today", "讲讲 NPV", null, false)));
    }
}
