package cn.norlator.core.student;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Starts remote work for one switchable feature only while it is on, and cancels what runs when it goes off. */
abstract class FeatureGate {
    /**
     * Work that has started and has not yet completed or been cancelled, keyed by id. A second
     * work with the same id replaces the first entry.
     */
    private final Map<String, CancellableFeatureWork> running = new LinkedHashMap<>();
    private boolean enabled;

    FeatureGate(boolean enabled) {
        this.enabled = enabled;
    }

    /** Returns false, without starting the work, while the feature is off or the call is not approved. */
    public boolean dispatchNow(CancellableFeatureWork work, RemoteOperationPolicy policy) {
        synchronized (this) {
            if (!enabled || !policy.userApproved()) return false;
            running.put(work.id(), work);
        }
        // Started outside the lock so switching the feature off can still cancel slow work.
        try {
            work.start();
        } catch (RuntimeException failure) {
            // A failed start is taken out of running, so a later switch-off does not cancel it.
            complete(work.id());
            throw failure;
        }
        return true;
    }

    public synchronized void complete(String id) {
        running.remove(id);
    }

    public void setEnabled(boolean value) {
        List<CancellableFeatureWork> cancelled;
        synchronized (this) {
            enabled = value;
            // Switching on cancels nothing.
            if (value) return;
            // The entries are copied and cleared under the lock and cancelled after it, so no
            // cancel runs while the gate is held.
            cancelled = new ArrayList<>(running.values());
            running.clear();
        }
        cancelled.forEach(CancellableFeatureWork::cancel);
    }
}
