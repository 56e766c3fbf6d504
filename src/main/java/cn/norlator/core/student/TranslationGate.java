package cn.norlator.core.student;

/** Gate for remote translation, switched by the translation feature setting. */
public final class TranslationGate extends FeatureGate {
    /**
     * The starting state; later changes come through setEnabled.
     */
    public TranslationGate(boolean enabled) {
        super(enabled);
    }
}
