/*
 * Creates a prep task before each future class and a review task after each class, and gives each
 * task one block through AssignmentPlanningService.firstFreeSlot. The shared taken list starts
 * with the caller's busy times plus every class. Each placed block is added to it, so classes that
 * start earlier claim slots first and later blocks avoid them.
 */
package cn.norlator.core.student;

import cn.norlator.core.student.AssignmentPlanningService.Block;
import cn.norlator.core.student.AssignmentPlanningService.Busy;
import cn.norlator.core.student.AssignmentPlanningService.Constraints;
import cn.norlator.core.student.AssignmentPlanningService.Plan;

import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/** Plans a preview before and a review after each fixed class, inside the awake window. */
public final class ClassRoutinePlanningService {
    /**
     * Each block is placed whole and never split, so if no free awake stretch of this length
     * exists before the due time, the task gets no block.
     */
    private static final int PREP_MINUTES = 20;
    private static final int REVIEW_MINUTES = 30;
    // Preview within the day before class; review while the class is fresh, within a day after it.
    private static final Duration REACH = Duration.ofHours(24);

    public record ClassSession(String id, String courseId, String title, Instant start, Instant end) {}

    public Plan plan(List<ClassSession> sessions, Instant now, PlanningPreferences preferences,
                     Constraints constraints) {
        List<Busy> taken = new ArrayList<>(constraints.busy());
        // Classes are busy even when the caller's constraints leave them out.
        sessions.forEach(session -> taken.add(new Busy(session.start(), session.end())));
        List<StudentTask> tasks = new ArrayList<>();
        List<Block> blocks = new ArrayList<>();
        for (ClassSession session : sessions.stream().sorted(Comparator.comparing(ClassSession::start)).toList()) {
            // A class already under way or over gets no prep task, only a possible review.
            if (session.start().isAfter(now)) {
                StudentTask prep = task("prep-" + session.id(), session, "课前预习：", "CLASS_PREP_PLAN",
                        PREP_MINUTES, session.start(), 50);
                tasks.add(prep);
                // The earliest start is the later of now and 24 hours before class; for example,
                // class at 14:00 and now at 09:00 the same day gives 09:00, and the block must end
                // by 14:00.
                place(prep, later(now, session.start().minus(REACH)), preferences, taken, blocks);
            }
            Instant reviewDue = session.end().plus(REACH);
            // A class that ended within the last 24 hours still gets a review task.
            if (reviewDue.isAfter(now)) {
                StudentTask review = task("review-" + session.id(), session, "课后复习：", "CLASS_REVIEW_PLAN",
                        REVIEW_MINUTES, reviewDue, 40);
                tasks.add(review);
                place(review, later(now, session.end()), preferences, taken, blocks);
            }
        }
        // Ties on due time put prep (risk 50) before review (risk 40).
        tasks.sort(AssignmentPlanningService.ORDER);
        blocks.sort(Comparator.comparing(Block::plannedStart));
        return new Plan(List.copyOf(tasks), List.copyOf(blocks));
    }

    private static StudentTask task(String id, ClassSession session, String prefix, String kind,
                                    int minutes, Instant due, int risk) {
        // Routine tasks come from the student's own timetable, so they need no confirmation.
        return new StudentTask(id, session.courseId(), prefix + session.title(), kind, minutes, due,
                risk, false, TaskState.CONFIRMED, false);
    }

    private static void place(StudentTask task, Instant earliest, PlanningPreferences preferences,
                              List<Busy> taken, List<Block> blocks) {
        Instant start = AssignmentPlanningService.firstFreeSlot(earliest, task.dueAt(),
                task.estimatedMinutes(), preferences, taken);
        // A null start means no slot fits; the task stays in the plan but has no block.
        if (start != null) blocks.add(new Block(task.id() + "-block", task.id(), task.title(), start,
                task.estimatedMinutes(), task.sourceKind(), task.courseId()));
    }

    private static Instant later(Instant a, Instant b) {
        return a.isAfter(b) ? a : b;
    }
}
