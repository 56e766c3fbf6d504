package cn.norlator.core.student;

import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZonedDateTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/** Turns real assignments into tasks and study blocks placed in the student's awake hours. */
public final class AssignmentPlanningService {
    /**
     * Block starts fall on quarter hours; ClassRoutinePlanningService uses the same grid through
     * firstFreeSlot.
     */
    static final int SLOT_MINUTES = 15;
    /**
     * Longer estimates are split into hour blocks that are placed separately; the last block takes
     * the remainder.
     */
    private static final int BLOCK_MINUTES = 60;

    /** A time that is already taken, such as a fixed class or another planned block. */
    public record Busy(Instant start, Instant end) {}

    public record Constraints(List<Busy> busy) {}

    public record Block(String id, String taskId, String taskTitle, Instant plannedStart,
                        int plannedMinutes, String sourceKind, String courseId) {}

    public record Plan(List<StudentTask> tasks, List<Block> blocks) {}

    /** Soonest due first; on equal due times the riskier task gets the earlier slots. */
    static final Comparator<StudentTask> ORDER = Comparator.comparing(StudentTask::dueAt)
            .thenComparing(Comparator.comparingInt(StudentTask::riskScore).reversed());

    public Plan plan(List<Assignment> assignments, Instant now, PlanningPreferences preferences,
                     Constraints constraints) {
        // Past deadlines cannot get a block before the due time any more.
        List<StudentTask> tasks = assignments.stream().filter(item -> item.dueAt().isAfter(now))
                .map(item -> task(item, now)).sorted(ORDER).toList();
        // A copy, because placed blocks are added to it and the caller's list must stay untouched.
        List<Busy> taken = new ArrayList<>(constraints.busy());
        List<Block> blocks = new ArrayList<>();
        for (StudentTask task : tasks) {
            // Unconfirmed assignments are shown for review but get no study time yet.
            if (task.requiresConfirmation()) continue;
            int left = task.estimatedMinutes();
            // Stops at the first block that finds no slot, so a task may get only part of its
            // estimated time.
            for (int index = 1; left > 0; index++) {
                int minutes = Math.min(BLOCK_MINUTES, left);
                Instant start = firstFreeSlot(now, task.dueAt(), minutes, preferences, taken);
                if (start == null) break;
                blocks.add(new Block(task.id() + "-block-" + index, task.id(), task.title(), start,
                        minutes, task.sourceKind(), task.courseId()));
                left -= minutes;
            }
        }
        blocks.sort(Comparator.comparing(Block::plannedStart));
        return new Plan(tasks, List.copyOf(blocks));
    }

    private static StudentTask task(Assignment assignment, Instant now) {
        // toHours truncates, so 23h59m counts as 23 hours and still falls in the under-24 band.
        long hours = Duration.between(now, assignment.dueAt()).toHours();
        // Example: due in 30 hours and graded gives 60 + 15 = 75; due a week or more away and
        // ungraded gives 20.
        int risk = (hours < 24 ? 80 : hours < 72 ? 60 : hours < 168 ? 40 : 20)
                + (assignment.graded() ? 15 : 0);
        // Any state other than exactly "CONFIRMED" stays pending, and plan() skips it until it is
        // accepted.
        boolean confirmed = "CONFIRMED".equals(assignment.state());
        // The id is derived from the assignment so a re-plan keeps completions attached.
        return new StudentTask("task-" + assignment.id(), assignment.courseId(), assignment.title(),
                "ASSIGNMENT_PLAN", assignment.graded() ? 120 : 60, assignment.dueAt(), risk,
                !confirmed, confirmed ? TaskState.CONFIRMED : TaskState.PENDING, assignment.graded());
    }

    /**
     * Earliest quarter-hour start at or after {@code earliest} whose block ends by {@code latestEnd},
     * lies inside one awake window and overlaps nothing taken; the found slot is added to taken.
     */
    static Instant firstFreeSlot(Instant earliest, Instant latestEnd, int minutes,
                                 PlanningPreferences preferences, List<Busy> taken) {
        // Steps up from the top of the hour, so the first try is the first quarter hour at or
        // after earliest; 10:07 gives 10:15.
        Instant start = earliest.truncatedTo(ChronoUnit.HOURS);
        while (start.isBefore(earliest)) start = start.plus(Duration.ofMinutes(SLOT_MINUTES));
        // Inclusive: a block may end exactly at latestEnd.
        for (; !start.plus(Duration.ofMinutes(minutes)).isAfter(latestEnd);
             start = start.plus(Duration.ofMinutes(SLOT_MINUTES))) {
            Instant end = start.plus(Duration.ofMinutes(minutes));
            Instant candidate = start;
            // Busy ranges are half-open, so a block may start exactly when another ends.
            if (awake(start, minutes, preferences) && taken.stream().noneMatch(
                    busy -> busy.start().isBefore(end) && busy.end().isAfter(candidate))) {
                // Recording the slot here keeps later blocks, of this task or others, from
                // overlapping it.
                taken.add(new Busy(start, end));
                return start;
            }
        }
        return null;
    }

    private static boolean awake(Instant start, int minutes, PlanningPreferences preferences) {
        ZonedDateTime local = start.atZone(preferences.livingZone());
        ZonedDateTime end = local.plusMinutes(minutes);
        // A window that crosses midnight belongs to the day it opened, so yesterday's is checked too;
        // equal start and end mean the whole day is awake.
        for (int back = 0; back <= 1; back++) {
            // Example: awake from 08:00 to 01:00, a 00:15 start fails today's window but fits
            // yesterday's, which closes at 01:00.
            LocalDate day = local.toLocalDate().minusDays(back);
            ZonedDateTime open = day.atTime(preferences.awakeStart()).atZone(preferences.livingZone());
            LocalDate closeDay = preferences.awakeEnd().isAfter(preferences.awakeStart()) ? day : day.plusDays(1);
            ZonedDateTime close = closeDay.atTime(preferences.awakeEnd()).atZone(preferences.livingZone());
            if (!local.isBefore(open) && !end.isAfter(close)) return true;
        }
        return false;
    }
}
