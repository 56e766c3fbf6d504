/*
 * One tutor sentence; CitationPolicy may replace its citation with AI_INFERENCE.
 */
package cn.norlator.core.student;

public record CitedSentence(String sentence, Citation citation) {}
