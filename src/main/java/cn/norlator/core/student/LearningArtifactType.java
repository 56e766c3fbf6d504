/*
 * The kinds of study material a learning artifact can be.
 */
package cn.norlator.core.student;

public enum LearningArtifactType { STUDY_GUIDE, CHAPTER_SUMMARY, FLASHCARD, QUIZ, PAPER_REVIEW, CONCEPT_MAP, REVIEW_NOTE }
