package cn.norlator.core.student;

/** Names match the classification strings HomeworkTutorService stores with each turn. */
public enum IntegrityClassification { NON_GRADED_LEARNING, GRADED_ASSESSMENT }
