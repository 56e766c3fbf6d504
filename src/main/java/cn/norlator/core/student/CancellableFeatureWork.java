package cn.norlator.core.student;

/** Remote work a feature gate can start, and cancel when the feature is switched off. */
public interface CancellableFeatureWork {
    /**
     * Identifies this piece of work to the gate that starts and cancels it.
     */
    String id();

    void start();

    void cancel();
}
