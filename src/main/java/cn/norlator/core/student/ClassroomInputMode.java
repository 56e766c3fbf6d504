package cn.norlator.core.student;

/** sourceKind is the asset source kind a session of this mode is stored under. */
public enum ClassroomInputMode {
    /**
     * Each mode has its own source kind, so a stored asset shows which mode produced it.
     */
    LIVE_CLASS(true, "CLASSROOM_LIVE"),
    AUDIO_FILE(false, "RECORDING_IMPORT"),
    VIDEO_FILE(false, "COURSE_VIDEO");

    private final boolean realtime;
    private final String sourceKind;

    ClassroomInputMode(boolean realtime, String sourceKind) {
        this.realtime = realtime;
        this.sourceKind = sourceKind;
    }

    /** Only a live class captures audio as it happens; files are processed in the background. */
    public boolean realtime() { return realtime; }

    public String sourceKind() { return sourceKind; }
}
