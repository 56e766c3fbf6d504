/*
 * select takes three engine settings and a cloud processing timing. It returns them unchanged as a
 * Route when the combination is accepted and throws IllegalArgumentException when it is not.
 * Accepted combinations: LOCAL, OFF, CLOUD with REALTIME_ASSIST; all OFF with POST_CLASS_BATCH.
 * Rejected combinations: OFF, CLOUD, OFF; OFF, OFF, LOCAL; and a null timing.
 */
package cn.norlator.core.student;

import static cn.norlator.core.student.ClassroomExecutionPolicy.Engine.*;
import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class ClassroomExecutionPolicyTest {
    private final ClassroomExecutionPolicy policy = new ClassroomExecutionPolicy();

    @Test
    void acceptsRunnableRoutesAndRejectsTheRest() {
        assertEquals(new ClassroomExecutionPolicy.Route(LOCAL, OFF, CLOUD),
                policy.select(LOCAL, OFF, CLOUD, CloudProcessingTiming.REALTIME_ASSIST));
        // Recording only, with nothing processed.
        assertEquals(new ClassroomExecutionPolicy.Route(OFF, OFF, OFF),
                policy.select(OFF, OFF, OFF, CloudProcessingTiming.POST_CLASS_BATCH));

        assertThrows(IllegalArgumentException.class,
                () -> policy.select(OFF, CLOUD, OFF, CloudProcessingTiming.REALTIME_ASSIST));
        assertThrows(IllegalArgumentException.class,
                () -> policy.select(OFF, OFF, LOCAL, CloudProcessingTiming.POST_CLASS_BATCH));
        // A null timing is rejected even with every engine set to CLOUD.
        assertThrows(IllegalArgumentException.class, () -> policy.select(CLOUD, CLOUD, CLOUD, null));
    }
}
