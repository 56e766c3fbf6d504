package cn.norlator.core.student;

/** source is null for AI inferences, which have nothing to point at. */
public record Citation(CitationLabel label, SourceRef source, String locator) {}
