/*
 * Table test for AcademicSourceChangePolicy.decide over five flags. All true gives AUTO_APPLY. A
 * false first flag gives UNCHANGED, a false second or third gives RECORD_ONLY, and a false fourth
 * or fifth gives NEEDS_CONFIRMATION. Each row clears only one flag, so which rule wins when
 * several flags are false is not covered.
 */
package cn.norlator.core.student;

import static cn.norlator.core.student.AcademicSourceChangePolicy.DecisionType.*;
import static cn.norlator.core.student.AcademicSourceChangePolicy.decide;
import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class AcademicSourceChangePolicyTest {
    @Test
    void onlyCompleteTrustedRevisionsOfManagedAssignmentsApplyThemselves() {
        assertEquals(AUTO_APPLY, decide(true, true, true, true, true));
        assertEquals(UNCHANGED, decide(false, true, true, true, true));
        assertEquals(RECORD_ONLY, decide(true, false, true, true, true));
        assertEquals(RECORD_ONLY, decide(true, true, false, true, true));
        assertEquals(NEEDS_CONFIRMATION, decide(true, true, true, false, true));
        assertEquals(NEEDS_CONFIRMATION, decide(true, true, true, true, false));
    }
}
