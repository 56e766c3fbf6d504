/*
 * Checks AssignmentPlanningService.plan with fixed Shanghai times in September 2026. The first
 * test checks task order (due time first, then risk), that a task already overdue is dropped, and
 * that hour blocks are placed in free awake time before the due time. The second test uses an
 * awake window that crosses midnight, with only part of it left free.
 */
package cn.norlator.core.student;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.Instant;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.List;

import org.junit.jupiter.api.Test;

class AssignmentPlanningServiceTest {
    private static final ZoneId SHANGHAI = ZoneId.of("Asia/Shanghai");

    /**
     * Builds an instant from Shanghai wall-clock time, so at(1, 10, 0) is 2026-09-01T02:00Z.
     */
    private static Instant at(int day, int hour, int minute) {
        return ZonedDateTime.of(2026, 9, day, hour, minute, 0, 0, SHANGHAI).toInstant();
    }

    private static Assignment assignment(String id, Instant due, String state, boolean graded) {
        // Each assignment gets the id prefixed "manual:", a due instant, a state string and a
        // graded flag; the other fields stay empty.
        return new Assignment(id, "course-1", "manual:" + id, "作业 " + id, "", "", due, "", state, graded);
    }

    @Test
    void ordersByDueThenRiskAndPlacesBlocksInFreeAwakeTimeBeforeDue() {
        var plan = new AssignmentPlanningService().plan(List.of(
                        assignment("a", at(4, 12, 0), "CONFIRMED", true),
                        assignment("b", at(2, 18, 0), "CONFIRMED", false),
                        assignment("c", at(2, 18, 0), "CONFIRMED", true),
                        assignment("late", at(1, 9, 0), "CONFIRMED", true),
                        assignment("e", at(3, 12, 0), "PENDING", false)),
                at(1, 10, 0), new PlanningPreferences(SHANGHAI, LocalTime.of(9, 0), LocalTime.of(22, 0)),
                new AssignmentPlanningService.Constraints(List.of(
                        new AssignmentPlanningService.Busy(at(1, 10, 0), at(1, 11, 0)))));

        // Task ids are "task-" plus the assignment id; "late" was due at 09:00, before the 10:00
        // start, so it gets no task. c and b share a due time, and c comes first because it is
        // graded.
        assertEquals(List.of("task-c", "task-b", "task-e", "task-a"),
                plan.tasks().stream().map(StudentTask::id).toList());
        // The PENDING assignment keeps its place in the due order but is kept as a task that needs
        // confirmation.
        StudentTask pending = plan.tasks().get(2);
        assertTrue(pending.requiresConfirmation() && pending.state() == TaskState.PENDING);
        assertTrue(plan.tasks().get(0).riskScore() > plan.tasks().get(1).riskScore());
        // The graded task gets two hour blocks first, after the busy hour; the pending one gets none.
        assertEquals(List.of("task-c@" + at(1, 11, 0), "task-c@" + at(1, 12, 0), "task-b@" + at(1, 13, 0),
                        "task-a@" + at(1, 14, 0), "task-a@" + at(1, 15, 0)),
                plan.blocks().stream().map(block -> block.taskId() + "@" + block.plannedStart()).toList());
    }

    @Test
    void awakeWindowAcrossMidnightAndNoRoomLeftBeforeDue() {
        // Awake 20:00–02:00; busy until 00:30 leaves one hour before the window closes.
        var plan = new AssignmentPlanningService().plan(
                List.of(assignment("night", at(2, 3, 0), "CONFIRMED", true)), at(1, 21, 30),
                new PlanningPreferences(SHANGHAI, LocalTime.of(20, 0), LocalTime.of(2, 0)),
                new AssignmentPlanningService.Constraints(List.of(
                        new AssignmentPlanningService.Busy(at(1, 21, 0), at(2, 0, 30)))));
        // Free time runs from 00:30 to the 02:00 window close, and a second block from 01:30 would
        // cross the close, so only one 60-minute block fits even though the graded task got two
        // blocks in the first test.
        assertEquals(1, plan.blocks().size());
        assertEquals(at(2, 0, 30), plan.blocks().getFirst().plannedStart());
        assertEquals(60, plan.blocks().getFirst().plannedMinutes());
    }
}
