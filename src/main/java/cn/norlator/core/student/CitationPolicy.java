package cn.norlator.core.student;

/** Every tutor sentence shows where it comes from; a claim that names no source is the AI's own inference. */
public final class CitationPolicy {
    public TutorSegment cite(TutorSegment segment) {
        CitedSentence content = segment.content();
        Citation citation = content.citation();
        // Course requirements and external material must point at a real source to keep their label.
        if (citation == null || citation.label() == null
                || citation.label() != CitationLabel.AI_INFERENCE && citation.source() == null) {
            // Sentence and locator are kept and the kind passes through; only label and source are
            // reset. A null label also becomes AI_INFERENCE.
            return new TutorSegment(segment.kind(), new CitedSentence(content.sentence(),
                    new Citation(CitationLabel.AI_INFERENCE, null, citation == null ? "" : citation.locator())));
        }
        return segment;
    }
}
