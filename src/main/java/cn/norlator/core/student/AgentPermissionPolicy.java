package cn.norlator.core.student;

/** The personal agent's permission boundary: what it may do directly, what needs a yes, and what never. */
public final class AgentPermissionPolicy {
    /** BLOCKED is for what the agent may never do, such as paying or handing in graded work. */
    public enum Decision { ALLOWED, NEEDS_CONFIRMATION, BLOCKED }

    private AgentPermissionPolicy() {
    }

    // No default branch: a new capability does not compile until it is given a decision.
    public static Decision decision(AgentProposalAction.Capability capability) {
        // No capability maps to BLOCKED: blocked acts have no Capability, so no proposal can
        // express them.
        return switch (capability) {
            case DRAFT_ONLY -> Decision.ALLOWED;
            case LOCAL_PLANNING, CALENDAR_WRITE, SEND_EXTERNAL, LOCAL_FILE_CHANGE, FILE_UPLOAD ->
                    Decision.NEEDS_CONFIRMATION;
        };
    }

    public static String userSummary() {
        // Shown to the student; keep it in step with decision() and AgentProposalAction when
        // either changes.
        return """
                可以直接完成：读取已连接的内容、分析和规划、起草邮件或消息。
                需要你逐项确认：创建或调整任务与提醒、修改日程、发送邮件或消息、整理本地文件、上传你选择的文件。
                不会执行：付款购买、更改账号或安全设置、永久删除资料、代交作业或考试。""";
    }
}
