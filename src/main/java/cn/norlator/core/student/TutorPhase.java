package cn.norlator.core.student;

/** The tutor moves from understanding to the student's attempt; SOLUTION follows an attempt or an explicit request. */
public enum TutorPhase {
    /**
     * Each phase carries its displayed label.
     */
    UNDERSTAND("理解题目"),
    ATTEMPT("尝试作答"),
    FEEDBACK("批改反馈"),
    SOLUTION("参考答案");

    private final String label;

    TutorPhase(String label) { this.label = label; }

    public String label() { return label; }
}
