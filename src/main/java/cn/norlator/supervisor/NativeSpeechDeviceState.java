package cn.norlator.supervisor;

/** The device the native speech runtime runs on, as the classroom page shows it. */
public enum NativeSpeechDeviceState {
    /**
     * The only state, since this build has no native runtime to report on.
     */
    UNAVAILABLE("本地语音运行时不可用");

    private final String label;

    NativeSpeechDeviceState(String label) { this.label = label; }

    public String label() { return label; }
}
