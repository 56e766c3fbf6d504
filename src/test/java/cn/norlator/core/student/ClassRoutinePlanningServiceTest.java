/*
 * Checks ClassRoutinePlanningService.plan with four New York class sessions and "now" set to 08:00
 * on 7 September. Classes get preview tasks before them and review tasks after them. The loop then
 * checks every block against four rules: a preview ends by its class start and a review starts at
 * or after its class end, no block overlaps any class, no two blocks overlap, and each block
 * starts between 07:00 and 22:30 local time.
 */
package cn.norlator.core.student;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.norlator.core.student.ClassRoutinePlanningService.ClassSession;

import java.time.Duration;
import java.time.Instant;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.List;

import org.junit.jupiter.api.Test;

class ClassRoutinePlanningServiceTest {
    private static final ZoneId ZONE = ZoneId.of("America/New_York");

    /**
     * Builds instants from New York wall-clock times in September 2026.
     */
    private static Instant at(int day, int hour, int minute) {
        return ZonedDateTime.of(2026, 9, day, hour, minute, 0, 0, ZONE).toInstant();
    }

    @Test
    void previewsBeforeAndReviewsAfterEachClassWithoutClashes() {
        // The list is deliberately out of order, so the plan's own ordering is what gets checked.
        List<ClassSession> sessions = List.of(
                new ClassSession("tomorrow", "course-2", "Statistics", at(8, 8, 0), at(8, 9, 0)),
                new ClassSession("yesterday", "course-1", "Finance", at(6, 14, 0), at(6, 15, 30)),
                new ClassSession("today", "course-1", "Finance", at(7, 10, 0), at(7, 11, 30)),
                new ClassSession("old", "course-1", "Finance", at(5, 9, 0), at(5, 10, 0)));
        var preferences = new PlanningPreferences(ZONE, LocalTime.of(7, 0), LocalTime.of(23, 0));
        // The busy hour 08:30 to 09:30 splits the morning, so only 30 minutes remain before it.
        var plan = new ClassRoutinePlanningService().plan(sessions, at(7, 8, 0), preferences,
                new AssignmentPlanningService.Constraints(List.of(
                        new AssignmentPlanningService.Busy(at(7, 8, 30), at(7, 9, 30)))));

        // The class that ended over a day ago gets nothing; yesterday's only a review.
        assertEquals(List.of("prep-today", "review-yesterday", "prep-tomorrow", "review-today", "review-tomorrow"),
                plan.tasks().stream().map(StudentTask::id).toList());
        assertEquals("课前预习：Finance", plan.tasks().getFirst().title());
        // The first block starts right at "now" and goes to the review of yesterday's class, which
        // has already ended.
        assertEquals(at(7, 8, 0), plan.blocks().getFirst().plannedStart());
        assertEquals("review-yesterday", plan.blocks().getFirst().taskId());
        // The second block starts when the busy hour ends.
        assertEquals(at(7, 9, 30), plan.blocks().get(1).plannedStart());
        assertEquals(5, plan.blocks().size());
        for (var block : plan.blocks()) {
            Instant start = block.plannedStart();
            Instant end = start.plus(Duration.ofMinutes(block.plannedMinutes()));
            // Matches a block to its session by the "-<session id>" suffix on the task id, for
            // example prep-today to "today".
            ClassSession session = sessions.stream()
                    .filter(item -> block.taskId().endsWith("-" + item.id())).findFirst().orElseThrow();
            if (block.sourceKind().equals("CLASS_PREP_PLAN")) assertFalse(end.isAfter(session.start()));
            else assertFalse(start.isBefore(session.end()));
            // A block [start, end) overlaps a session when the session starts before the block
            // ends and ends after the block starts.
            assertTrue(sessions.stream().noneMatch(item -> item.start().isBefore(end) && item.end().isAfter(start)));
            // Blocks are compared by identity, so a block is never counted as clashing with
            // itself.
            assertTrue(plan.blocks().stream().filter(other -> other != block).noneMatch(other ->
                    other.plannedStart().isBefore(end)
                            && other.plannedStart().plus(Duration.ofMinutes(other.plannedMinutes())).isAfter(start)));
            LocalTime local = start.atZone(ZONE).toLocalTime();
            // Only the start time is bounded, and 22:30 is the latest start accepted inside the
            // 07:00 to 23:00 window.
            assertFalse(local.isBefore(LocalTime.of(7, 0)) || local.isAfter(LocalTime.of(22, 30)));
        }
    }
}
