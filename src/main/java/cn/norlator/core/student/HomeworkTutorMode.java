package cn.norlator.core.student;

/** LEARN explains, VERIFY checks a pasted attempt, PROJECT plans open-ended work without writing it. */
public enum HomeworkTutorMode {
    /**
     * Labels are the display text; logic should compare the constants instead.
     */
    LEARN("讲懂题目"),
    VERIFY("检查我的答案"),
    PROJECT("项目规划");

    private final String label;

    HomeworkTutorMode(String label) { this.label = label; }

    public String label() { return label; }
}
