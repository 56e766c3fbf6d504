/*
 * Checks dispatch on MailGate and TranslationGate with a Work double that counts start and cancel
 * calls. dispatchNow starts the work and returns true only when the gate is enabled and the policy
 * is approved. Disabling the gate cancels dispatched work that has not been marked complete by id,
 * and refuses any later dispatch.
 */
package cn.norlator.core.student;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class FeatureGateTest {
    private static final class Work implements CancellableFeatureWork {
        private final String id;
        int started;
        int cancelled;

        Work(String id) { this.id = id; }

        public String id() { return id; }

        public void start() { started++; }

        public void cancel() { cancelled++; }
    }

    @Test
    void disabledGateStartsNothing() {
        MailGate gate = new MailGate(false);
        Work work = new Work("mail-1");
        // A disabled gate refuses even approved work and does not start it.
        assertFalse(gate.dispatchNow(work, RemoteOperationPolicy.approved()));
        assertEquals(0, work.started);

        gate.setEnabled(true);
        // An enabled gate still refuses when the policy is not approved.
        assertFalse(gate.dispatchNow(work, new RemoteOperationPolicy(false)));
        assertEquals(0, work.started);
        assertTrue(gate.dispatchNow(work, RemoteOperationPolicy.approved()));
        assertEquals(1, work.started);
    }

    @Test
    void disablingCancelsRunningWorkButNotCompletedWork() {
        TranslationGate gate = new TranslationGate(true);
        Work running = new Work("t-1");
        Work done = new Work("t-2");
        assertTrue(gate.dispatchNow(running, RemoteOperationPolicy.approved()));
        assertTrue(gate.dispatchNow(done, RemoteOperationPolicy.approved()));
        // Completion is reported by the work's id string, which spares t-2 from the cancel below.
        gate.complete("t-2");

        gate.setEnabled(false);
        assertEquals(1, running.cancelled);
        assertEquals(0, done.cancelled);
        Work later = new Work("t-3");
        assertFalse(gate.dispatchNow(later, RemoteOperationPolicy.approved()));
        assertEquals(0, later.started);
    }
}
