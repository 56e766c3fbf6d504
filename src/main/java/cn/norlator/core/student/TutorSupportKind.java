package cn.norlator.core.student;

/** The kind of help a tutor segment gives; SUBMIT_READY_ANSWER is the only one that hands over a result. */
public enum TutorSupportKind {
    /**
     * Every segment, whatever its kind, passes AcademicIntegrityPolicy.allows before it reaches
     * the student.
     */
    EXPLANATION, SOCRATIC_QUESTION, SCAFFOLD, DIFFERENT_EXAMPLE, CHECKLIST, TEST_SUGGESTION, DRAFT_FEEDBACK,
    SUBMIT_READY_ANSWER
}
