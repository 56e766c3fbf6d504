/*
 * CitationPolicy turns a non-inference label with no source into AI_INFERENCE.
 */
package cn.norlator.core.student;

public enum CitationLabel { COURSE_REQUIREMENT, AI_INFERENCE, EXTERNAL_SUPPLEMENT }
