package cn.norlator.core.student;

/** Actions the personal agent may propose; each needs the student's confirmation one by one. */
public enum AgentProposalAction {
    /**
     * Actions share capabilities: both LOCAL_PLANNING actions, for example, always get the same
     * decision.
     */
    CREATE_TASK("创建任务", Capability.LOCAL_PLANNING),
    CREATE_REMINDER("创建提醒", Capability.LOCAL_PLANNING),
    CREATE_CALENDAR_EVENT("创建日程", Capability.CALENDAR_WRITE),
    /**
     * Drafting is DRAFT_ONLY, the one capability allowed without asking; sending is a separate
     * action that needs a yes.
     */
    DRAFT_EMAIL("起草邮件", Capability.DRAFT_ONLY),
    SEND_EMAIL("发送邮件", Capability.SEND_EXTERNAL),
    DRAFT_MESSAGE("起草消息", Capability.DRAFT_ONLY),
    SEND_MESSAGE("发送消息", Capability.SEND_EXTERNAL),
    ORGANIZE_LOCAL_FILE("整理本地文件", Capability.LOCAL_FILE_CHANGE),
    UPLOAD_SELECTED_FILE("上传所选文件", Capability.FILE_UPLOAD);

    /** What an action touches; AgentPermissionPolicy decides per capability, not per action. */
    public enum Capability { LOCAL_PLANNING, CALENDAR_WRITE, DRAFT_ONLY, SEND_EXTERNAL, LOCAL_FILE_CHANGE, FILE_UPLOAD }

    private final String label;
    private final Capability capability;

    AgentProposalAction(String label, Capability capability) {
        this.label = label;
        this.capability = capability;
    }

    public String label() { return label; }

    public Capability capability() { return capability; }
}
