package cn.norlator.core.student;

/** graded marks work that counts toward a grade, which limits how much the tutor may give away. */
public record TutorRequest(String id, String courseId, String pageContext, String prompt, String userDraft,
                           boolean graded) {}
