package cn.norlator.core.student;

import cn.norlator.store.StudentDataRepository;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

/** Picks one must-do for the student's day and a short list of what comes later. */
public final class DailyPlanService {
    /**
     * Caps the extras even when more tasks have blocks today.
     */
    private static final int OPTIONAL_LIMIT = 2;

    private final StudentDataRepository data;

    public record ScheduledTask(String taskId, Instant plannedStart) {}

    public DailyPlanService(StudentDataRepository data) {
        this.data = data;
    }

    /** Plans from the stored tasks and blocks; a commitment already made for the day stays the must-do. */
    public DailyPlan create(LocalDate date, ZoneId zone) {
        // The day runs from midnight to the next midnight in the zone, so a 23- or 25-hour DST day
        // is covered whole.
        Instant dayStart = date.atStartOfDay(zone).toInstant();
        List<ScheduledTask> scheduled = data.plannedStudyBlocks(dayStart, date.plusDays(1).atStartOfDay(zone).toInstant())
                .stream().map(block -> new ScheduledTask(block.taskId(), block.plannedStart())).toList();
        List<StudentTask> ranked = rank(data.activeTasks(), zone);
        Optional<String> committed = data.dailyCommitmentTaskId(date);
        // A commitment counts only while its task is still active. It then becomes the must-do
        // even if it is not CONFIRMED.
        Optional<StudentTask> must = ranked.stream().filter(task -> committed.filter(task.id()::equals).isPresent())
                .findFirst();
        // dayStart stands in for now, so every block of the day counts as ahead, even one already
        // past.
        return plan(date, ranked, must.orElse(null), scheduled, dayStart);
    }

    /**
     * The must-do is the most urgent confirmed task: earliest due day in the student's zone, then
     * highest risk. Optional tasks are those with a block still ahead today, in block order, then
     * the most urgent of the rest.
     */
    public DailyPlan create(LocalDate date, ZoneId zone, List<StudentTask> tasks, List<ScheduledTask> scheduled,
                            Instant now) {
        return plan(date, rank(tasks, zone), null, scheduled, now);
    }

    private static List<StudentTask> rank(List<StudentTask> tasks, ZoneId zone) {
        // Due day comes before risk, so a low-risk task due this morning outranks a high-risk one
        // due tomorrow. On the same day, higher risk wins and the due instant breaks ties.
        return tasks.stream().sorted(Comparator.comparing((StudentTask task) -> task.dueAt().atZone(zone).toLocalDate())
                .thenComparing(Comparator.comparingInt(StudentTask::riskScore).reversed())
                .thenComparing(StudentTask::dueAt)).toList();
    }

    private static DailyPlan plan(LocalDate date, List<StudentTask> ranked, StudentTask committed,
                                  List<ScheduledTask> scheduled, Instant now) {
        // Without a commitment, the must-do is the top-ranked CONFIRMED task; if none is confirmed
        // there is none.
        StudentTask must = committed != null ? committed : ranked.stream()
                .filter(task -> task.state() == TaskState.CONFIRMED).findFirst().orElse(null);
        // Each task keeps its earliest block at or after now. Tasks without one get Instant.MAX
        // below and so sort after all scheduled tasks.
        Map<String, Instant> nextStart = scheduled.stream().filter(item -> !item.plannedStart().isBefore(now))
                .collect(Collectors.toMap(ScheduledTask::taskId, ScheduledTask::plannedStart,
                        (first, second) -> first.isBefore(second) ? first : second));
        // A stable sort keeps the urgency order among the unscheduled tasks.
        List<StudentTask> optional = ranked.stream().filter(task -> must == null || !task.id().equals(must.id()))
                .sorted(Comparator.comparing((StudentTask task) -> nextStart.getOrDefault(task.id(), Instant.MAX)))
                .limit(OPTIONAL_LIMIT).toList();
        return new DailyPlan(date, must, optional);
    }
}
