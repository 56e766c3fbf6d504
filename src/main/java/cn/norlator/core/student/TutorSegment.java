/*
 * One piece of a tutor reply: its kind of help and a cited sentence.
 */
package cn.norlator.core.student;

public record TutorSegment(TutorSupportKind kind, CitedSentence content) {}
