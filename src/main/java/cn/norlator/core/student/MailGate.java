package cn.norlator.core.student;

/** Gate for mail collection, switched by the mail feature setting. */
public final class MailGate extends FeatureGate {
    /**
     * Sets the starting state. setEnabled(false) later cancels running mail work.
     */
    public MailGate(boolean enabled) {
        super(enabled);
    }
}
