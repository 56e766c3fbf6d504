/*
 * Drives StudentDataRepository over a real LocalDatabase to pin down its record-keeping rules.
 * These cover task completion with undo, grade records with and without a source, one daily
 * commitment guarded by compare-and-replace, and reconciling calendar entries and assignment plans
 * without discarding finished work. Each test gets a newly initialized database in its own
 * temporary directory, opened before it and closed after it, and the repository also receives that
 * directory as its root. The fixed instant carries nanosecond digits, so the equality on undoneAt
 * also checks that stored instants keep full precision.
 */
package cn.norlator.store;

import static org.junit.jupiter.api.Assertions.*;

import cn.norlator.core.ProductDefinitions;
import cn.norlator.core.student.Assessment;
import cn.norlator.core.student.AssignmentPlanningService.Block;
import cn.norlator.core.student.CourseRuleVersion;
import cn.norlator.core.student.GradeObservation;
import cn.norlator.core.student.SourceRef;
import cn.norlator.core.student.SourceTier;
import cn.norlator.core.student.StudentTask;
import cn.norlator.core.student.TaskState;
import java.math.BigDecimal;
import java.nio.file.Path;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.util.List;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class StudentDataRepositoryTest {
    private static final Instant NOW = Instant.parse("2026-09-01T12:00:00.123456789Z");
    @TempDir Path root;
    private LocalDatabase database;
    private StudentDataRepository data;

    @BeforeEach
    void open() {
        database = new LocalDatabase(root, ProductDefinitions.STUDENT);
        database.initialize().join();
        // Built only after initialize() has completed, so every repository call sees the migrated
        // schema.
        data = new StudentDataRepository(database, root);
    }

    @AfterEach
    void close() { database.close(); }

    /**
     * Every task shares course-1, a 30 minute estimate and CONFIRMED state, and only id, kind and
     * due time vary. Two calls with the same arguments therefore give equal records, which the
     * activeTasks comparison relies on.
     */
    static StudentTask task(String id, String kind, Instant due) {
        return new StudentTask(id, "course-1", "任务 " + id, kind, 30, due, 50, false, TaskState.CONFIRMED, false);
    }

    @Test
    void completedTaskLeavesActiveTasksAndUndoBringsItBack() {
        data.save(task("t1", "MANUAL", NOW.plusSeconds(3600)));
        // The long form stores a proof kind and a receipt note, and recentCompletions reports the
        // note back.
        data.completeTask("t1", NOW, "RECEIPT", null, "已提交");
        data.completeTask("t1", NOW.plusSeconds(5));  // already done: no second completion
        assertTrue(data.activeTasks().isEmpty());
        var recent = data.recentCompletions(NOW.minusSeconds(60));
        assertEquals(1, recent.size());
        assertEquals("已提交", recent.getFirst().receiptNote());

        // Undo is keyed by the completion event, not the task. A second undo of the same event
        // returns false, and the task comes back into activeTasks equal to its original record.
        assertTrue(data.undoCompletion(recent.getFirst().eventId(), NOW.plusSeconds(10)));
        assertFalse(data.undoCompletion(recent.getFirst().eventId(), NOW.plusSeconds(20)));
        assertEquals(List.of(task("t1", "MANUAL", NOW.plusSeconds(3600))), data.activeTasks());
        assertTrue(data.recentCompletions(NOW.minusSeconds(60)).isEmpty());
        // The event stays in history with its undo time, though it no longer counts as a recent
        // completion.
        assertEquals(NOW.plusSeconds(10), data.completionHistory("t1").getFirst().undoneAt());
    }

    @Test
    void gradeRecordKeepsItsSource() {
        // The hash argument is a 64-character string, the length of a hex SHA-256 digest.
        SourceRef source = new SourceRef("asset-syllabus", SourceTier.COURSE_MATERIAL, "a".repeat(64), "v1",
                "page:2", NOW, true);
        CourseRuleVersion rule = new CourseRuleVersion("rule-1", "course-1", "inst", "CS-101", "2026-Fall",
                LocalDate.of(2026, 8, 1), LocalDate.of(2027, 7, 31), "v1", new BigDecimal("3.0"), "Quiz 100%", source);
        data.saveGradingRule(rule, List.of(new Assessment("quiz", "rule-1", "Quiz", new BigDecimal("1.00"), true)));
        assertEquals(List.of(rule), data.history("course-1"));

        // Saved without any source details, so its record reports sourced() as false.
        data.save(new GradeObservation("g-old", "quiz", new BigDecimal("50"), new BigDecimal("100"), NOW));
        data.saveGradeObservation(new GradeObservation("g-new", "quiz", new BigDecimal("42.5"), new BigDecimal("50"),
                NOW.plusSeconds(60)), "asset-grades", "b".repeat(64), "row:Quiz");
        var records = data.gradeRecords("rule-1");
        // The observation saved first, which also has the earlier timestamp, comes back first.
        assertEquals(List.of("g-old", "g-new"), records.stream().map(r -> r.observation().id()).toList());
        assertFalse(records.getFirst().sourced());
        var sourced = records.getLast();
        assertTrue(sourced.sourced());
        // The sourced record returns the asset id, hash and locator given to saveGradeObservation,
        // and the score keeps its exact decimal value.
        assertEquals(List.of("asset-grades", "b".repeat(64), "row:Quiz", new BigDecimal("42.5")),
                List.of(sourced.sourceAssetId(), sourced.sourceSha256(), sourced.sourceLocator(),
                        sourced.observation().score()));
    }

    @Test
    void dailyCommitmentIsReplacedOnlyWhileTheExpectedTaskHoldsIt() {
        LocalDate day = LocalDate.of(2026, 9, 1);
        data.saveDailyCommitment(day, task("a", "MANUAL", NOW), NOW);
        data.saveDailyCommitment(day, task("b", "MANUAL", NOW), NOW);  // the first commitment of the day stays
        // Replacement only happens when the expected task id matches the current one. b never
        // became the commitment, so this returns false and a stays.
        assertFalse(data.replaceDailyCommitment(day, "b", task("c", "MANUAL", NOW), NOW));
        assertEquals("a", data.dailyCommitmentTaskId(day).orElseThrow());
        assertTrue(data.replaceDailyCommitment(day, "a", task("c", "MANUAL", NOW), NOW));
        assertEquals("c", data.dailyCommitmentTaskId(day).orElseThrow());
        // Commitments are kept per date, so the next day has none.
        assertTrue(data.dailyCommitmentTaskId(day.plusDays(1)).isEmpty());
    }

    @Test
    void calendarAndPlansReconcileWithoutLosingFinishedWork() {
        Instant start = NOW.plus(Duration.ofDays(1));
        // The lecture ended an hour before NOW. The seminar starts a day later and lasts 5400
        // seconds, which shows up below as 90 planned minutes.
        var lecture = new StudentDataRepository.FixedScheduleEntry("ev-1", "course-1", "CS-101 Lecture",
                NOW.minusSeconds(7200), NOW.minusSeconds(3600));
        var seminar = new StudentDataRepository.FixedScheduleEntry("ev-2", "course-1", "CS-101 Seminar",
                start, start.plusSeconds(5400));
        // The return value counts the entries reconciled, two here.
        assertEquals(2, data.reconcileFixedSchedule("cal", List.of(lecture, seminar)));
        data.completeElapsedFixedEvents(NOW);  // the lecture is over, the seminar is not
        // Only the elapsed lecture was completed, so the seminar is left as the one active task.
        assertEquals(List.of("CS-101 Seminar"), data.activeTasks().stream().map(StudentTask::title).toList());
        assertTrue(data.recentCompletions(NOW.minusSeconds(60)).isEmpty());  // not a manual completion
        // The window reaches 60 seconds past the seminar start, and the seminar appears as a
        // planned block that the student cannot mark complete.
        var block = data.plannedStudyBlocks(NOW, start.plusSeconds(60)).getFirst();
        assertEquals(List.of(90, false), List.of(block.plannedMinutes(), block.completable()));

        // A feed without both events drops the future seminar but keeps the finished lecture.
        data.reconcileFixedSchedule("cal", List.of());
        // The window spans both events, so only the lecture remaining proves the seminar was
        // removed.
        assertEquals(List.of("CS-101 Lecture"), data.fixedScheduleBetween(NOW.minusSeconds(9000), start.plusSeconds(9000))
                .stream().map(StudentDataRepository.FixedScheduleEntry::title).toList());
        assertTrue(data.activeTasks().isEmpty());

        // A re-plan replaces blocks and drops untouched tasks, but a completed task stays completed.
        data.reconcileAssignmentPlan(List.of(task("p1", "ASSIGNMENT_PLAN", start), task("p2", "ASSIGNMENT_PLAN", start)),
                List.of(new Block("p1-block-1", "p1", "任务 p1", NOW.plusSeconds(600), 60, "ASSIGNMENT_PLAN", "course-1")));
        // Completing p1 before the re-plan sets up the state that must survive it.
        data.completeTask("p1", NOW);
        // p2 is left out of the new plan and was never touched, so it is dropped. p1 keeps its
        // single completion entry but loses its planned block.
        data.reconcileAssignmentPlan(List.of(task("p1", "ASSIGNMENT_PLAN", start)), List.of());
        assertTrue(data.activeTasks().isEmpty());
        assertEquals(1, data.completionHistory("p1").size());
        assertTrue(data.plannedStudyBlockForTask("p1").isEmpty());
    }
}
