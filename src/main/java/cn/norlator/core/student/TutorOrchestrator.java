/*
 * Classifies the request, hands the classification to the model function, then keeps each segment
 * the integrity policy allows, after running it through the citation policy. Disallowed segments
 * are dropped, and one fixed guidance segment takes their place. The answer carries the
 * classification, whether a replacement happened, and a notice chosen from those two facts.
 */
package cn.norlator.core.student;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiFunction;

/** Runs a tutor request through the integrity policy, the model and the citation policy. */
public final class TutorOrchestrator {
    /**
     * The fixed scaffold that stands in for withheld parts. It is labelled as AI inference with no
     * source, and it is added without passing through the citation policy.
     */
    private static final TutorSegment GUIDANCE = new TutorSegment(TutorSupportKind.SCAFFOLD, new CitedSentence(
            "这是计分任务，不能提供可直接提交的答案。请先写下你的思路或草稿，我可以帮你检查并指出下一步。",
            new Citation(CitationLabel.AI_INFERENCE, null, "")));

    private final AcademicIntegrityPolicy integrity;
    private final CitationPolicy citations;
    private final BiFunction<TutorRequest, IntegrityClassification, TutorModelOutput> model;

    public TutorOrchestrator(AcademicIntegrityPolicy integrity, CitationPolicy citations,
                             BiFunction<TutorRequest, IntegrityClassification, TutorModelOutput> model) {
        this.integrity = integrity;
        this.citations = citations;
        this.model = model;
    }

    public TutorAnswer answer(TutorRequest request) {
        IntegrityClassification classification = integrity.classify(request);
        List<TutorSegment> segments = new ArrayList<>();
        boolean replaced = false;
        // The model's segment order is kept, and the guidance sits where the first withheld
        // segment was. For example, allowed, withheld, allowed, withheld becomes cited, GUIDANCE,
        // cited.
        for (TutorSegment segment : model.apply(request, classification).segments()) {
            if (integrity.allows(classification, segment)) {
                segments.add(citations.cite(segment));
            } else if (!replaced) {
                // One guidance segment stands in for all withheld parts, so it is not repeated.
                replaced = true;
                segments.add(GUIDANCE);
            }
        }
        return new TutorAnswer(segments, classification, replaced, notice(classification, replaced));
    }

    /**
     * A replacement outranks the classification. Otherwise NON_GRADED_LEARNING gets the learning
     * notice, and every other classification gets the graded-task notice.
     */
    private static String notice(IntegrityClassification classification, boolean replaced) {
        if (replaced) return "计分任务：可直接提交的答案已隐藏，改为解题引导。请先完成自己的尝试。";
        return classification == IntegrityClassification.NON_GRADED_LEARNING
                ? "学习参考：AI 解释请结合课程原件核对。"
                : "计分任务：只提供讲解和下一步提示，提交前请自己完成并核对。";
    }
}
