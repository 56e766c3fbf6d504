/*
 * Keeps the student's study data in the local database and turns it into the domain records the
 * rest of the program reads. Each public method runs as a single read or a single write through
 * the shared LocalDatabase. Writes block until they finish, so the caller never runs ahead of its
 * own data. The StoreSql helpers bind the parameters, storing instants as epoch nanoseconds,
 * decimals as plain text, dates as ISO text and enums by name; the private mappers at the end
 * convert rows back. Tasks tie the pieces together: completions, planned blocks, daily commitments
 * and imported calendar entries all refer to a task id.
 */
package cn.norlator.store;

import cn.norlator.core.student.Assessment;
import cn.norlator.core.student.AssignmentPlanningService;
import cn.norlator.core.student.Course;
import cn.norlator.core.student.CourseRuleVersion;
import cn.norlator.core.student.GradeObservation;
import cn.norlator.core.student.HomeworkTutorMode;
import cn.norlator.core.student.Material;
import cn.norlator.core.student.MaterialSearchHit;
import cn.norlator.core.student.Misconception;
import cn.norlator.core.student.RiskScenario;
import cn.norlator.core.student.SourceRef;
import cn.norlator.core.student.SourceTier;
import cn.norlator.core.student.StudentTask;
import cn.norlator.core.student.TaskState;
import cn.norlator.core.student.TutorPhase;
import cn.norlator.core.student.TutorSessionView;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import static cn.norlator.store.StoreSql.instant;
import static cn.norlator.store.StoreSql.nanos;
import static cn.norlator.store.StoreSql.query;
import static cn.norlator.store.StoreSql.update;

/**
 * The student's own study data: courses, tasks and their completions, study plans, grading rules
 * and grades, course material text and tutor history. Instants are stored as epoch nanoseconds so
 * they sort and compare exactly; decimals as plain text so no precision is lost.
 */
public final class StudentDataRepository {
    /** A class or event from an imported calendar; it is busy time and becomes a CALENDAR_FIXED task. */
    public record FixedScheduleEntry(String id, String courseId, String title, Instant start, Instant end) {}

    /** A grade counts for risk only with its source: the original asset, its hash and where in it. */
    public record GradeRecord(GradeObservation observation, String sourceAssetId, String sourceTitle,
                              String sourceSha256, String sourceLocator) {
        /**
         * A source counts only when the asset id, hash and locator are all present and not blank;
         * the title is not required, so a record whose asset was deleted can still be sourced.
         */
        public boolean sourced() {
            return filled(sourceAssetId) && filled(sourceSha256) && filled(sourceLocator);
        }
    }

    /** Fixed calendar events are not completable by hand: they complete themselves once over. */
    public record PlannedStudyBlock(String id, String taskId, String taskTitle, Instant plannedStart,
                                    int plannedMinutes, boolean completable, String sourceKind, String courseId) {}

    /** evidenceKind is NONE, FILE or RECEIPT. */
    public record RecentCompletion(String eventId, String taskTitle, Instant completedAt, String evidenceKind,
                                   String evidenceAssetId, String receiptNote) {}

    /**
     * purpose is a fixed kind string; taskAttachments sets it to COMPLETION_EVIDENCE for every
     * row.
     */
    public record TaskAttachment(String title, String purpose, Instant attachedAt) {}

    /** undoneAt is null while the completion stands. */
    public record CompletionHistory(Instant completedAt, Instant undoneAt) {}

    public record TutorTurnView(String role, String content) {}

    /**
     * The source kind that marks tasks made from imported calendar entries; block() uses it to
     * make those blocks non-completable, and completeElapsedFixedEvents selects by it.
     */
    private static final String FIXED = "CALENDAR_FIXED";
    // A task is active until a completion of it stands (is not undone).
    private static final String ACTIVE = " NOT EXISTS (SELECT 1 FROM task_completions c"
            + " WHERE c.task_id=t.id AND c.undone_at IS NULL) ";
    /**
     * The column order here is the order task() reads by index, so adding or moving a column means
     * changing both together.
     */
    private static final String TASK_COLUMNS = "t.id,t.course_id,t.title,t.source_kind,t.estimated_minutes,"
            + "t.due_at,t.risk_score,t.requires_confirmation,t.state,t.graded";
    /**
     * Aliases the tasks table as t, so the ACTIVE clause can be appended after a WHERE; column 6
     * is the source kind, which block() reads twice.
     */
    private static final String BLOCK_QUERY = "SELECT b.id,b.task_id,t.title,b.planned_start,b.planned_minutes,"
            + "t.source_kind,t.course_id FROM planned_blocks b JOIN student_tasks t ON t.id=b.task_id ";

    /**
     * Every read and write goes through this database, which hands each one its own connection.
     */
    private final LocalDatabase database;

    /** Everything lives in the database; productRoot is part of the callers' signature only. */
    public StudentDataRepository(LocalDatabase database, Path productRoot) {
        this.database = database;
    }

    // ---- Courses, tasks and plain records ----

    public void save(Course course) {
        // ON CONFLICT DO UPDATE changes the existing row in place, unlike INSERT OR REPLACE, which
        // SQLite runs as a delete followed by a fresh insert.
        write(c -> update(c, "INSERT INTO courses(id,institution_id,course_code,title) VALUES (?,?,?,?)"
                        + " ON CONFLICT(id) DO UPDATE SET institution_id=excluded.institution_id,"
                        + " course_code=excluded.course_code, title=excluded.title",
                course.id(), course.institutionId(), course.courseCode(), course.title()));
    }

    /**
     * Saves the task outside any plan.
     */
    public void save(StudentTask task) {
        // A null plan makes the upsert keep whatever plan column the row already has.
        write(c -> upsertTask(c, task, null));
    }

    /**
     * Updates the assessment in place when its id exists, so its rowid and therefore its position
     * in assessments() stay the same.
     */
    public void save(Assessment assessment) {
        write(c -> upsertAssessment(c, assessment));
    }

    /** An observation saved this way has no source, so it never feeds a risk scenario. */
    public void save(GradeObservation observation) {
        // All three source columns are stored as null, so GradeRecord.sourced() is false for the
        // result.
        saveGradeObservation(observation, null, null, null);
    }

    public void save(Misconception misconception) {
        // INSERT OR REPLACE means a second save with the same id overwrites every column.
        write(c -> update(c, "INSERT OR REPLACE INTO misconceptions(id,course_id,origin,summary,recorded_at)"
                        + " VALUES (?,?,?,?,?)", misconception.id(), misconception.courseId(),
                misconception.origin(), misconception.summary(), misconception.recordedAt()));
    }

    public List<Course> courses() {
        // Sorted by course code, with title breaking ties.
        return read("SELECT id,institution_id,course_code,title FROM courses ORDER BY course_code,title",
                rows -> new Course(rows.getString(1), rows.getString(2), rows.getString(3), rows.getString(4)));
    }

    /** Tasks without a standing completion, soonest due first. */
    public List<StudentTask> activeTasks() {
        // due_at holds epoch nanoseconds, so the numeric order is the time order; SQLite puts NULL
        // first in ascending order, so tasks with no due time lead the list, and among equal due
        // times the higher risk score comes first.
        return read("SELECT " + TASK_COLUMNS + " FROM student_tasks t WHERE" + ACTIVE
                + "ORDER BY t.due_at, t.risk_score DESC", StudentDataRepository::task);
    }

    // ---- Completions ----

    public void completeTask(String taskId, Instant at) {
        // A plain completion, with no evidence asset and no receipt note.
        completeTask(taskId, at, "NONE", null, null);
    }

    /** Does nothing when the task is absent or already completed, so a repeat never doubles it. */
    public void completeTask(String taskId, Instant at, String kind, String evidenceId, String receipt) {
        // INSERT ... SELECT produces no row when the task is missing or already has a standing
        // completion, so the statement inserts nothing instead of failing. Each completion gets a
        // fresh random id.
        write(c -> update(c, "INSERT INTO task_completions(id,task_id,completed_at,evidence_kind,"
                        + "evidence_asset_id,receipt_note) SELECT ?,t.id,?,?,?,? FROM student_tasks t"
                        + " WHERE t.id=? AND" + ACTIVE, "completion-" + UUID.randomUUID(), at, kind,
                evidenceId, receipt, taskId));
    }

    /** The completion stays in the history with its undo time; the task becomes active again. */
    public boolean undoCompletion(String eventId, Instant at) {
        // The undone_at IS NULL guard makes a second undo of the same event change no row, so it
        // returns false and the first undo time is kept.
        return write(c -> update(c, "UPDATE task_completions SET undone_at=? WHERE id=? AND undone_at IS NULL",
                at, eventId)) == 1;
    }

    /** Standing completions by the student since the given time, newest first (elapsed events excluded). */
    public List<RecentCompletion> recentCompletions(Instant since) {
        // since is inclusive; ELAPSED rows come from completeElapsedFixedEvents, and leaving them
        // out keeps automatic completions away from what the student did by hand.
        return read("SELECT c.id,t.title,c.completed_at,c.evidence_kind,c.evidence_asset_id,"
                        + "c.receipt_note FROM task_completions c JOIN student_tasks t ON t.id=c.task_id"
                        + " WHERE c.undone_at IS NULL AND c.completed_at>=? AND c.evidence_kind<>'ELAPSED'"
                        + " ORDER BY c.completed_at DESC",
                rows -> new RecentCompletion(rows.getString(1), rows.getString(2), instant(rows, 3),
                        rows.getString(4), rows.getString(5), rows.getString(6)), since);
    }

    /** Evidence files handed in when completing the task, undone completions included. */
    public List<TaskAttachment> taskAttachments(String taskId) {
        // There is no undone_at filter, so evidence from an undone completion stays listed. The
        // title is the asset id after a fixed text prefix, oldest attachment first.
        return read("SELECT c.evidence_asset_id,c.completed_at FROM task_completions c"
                        + " WHERE c.task_id=? AND c.evidence_kind='FILE' AND c.evidence_asset_id IS NOT NULL"
                        + " ORDER BY c.completed_at",
                rows -> new TaskAttachment("成果文件 " + rows.getString(1),
                        "COMPLETION_EVIDENCE", instant(rows, 2)), taskId);
    }

    public List<CompletionHistory> completionHistory(String taskId) {
        // Newest first, with undone completions included; a standing one has a null undone time.
        return read("SELECT completed_at,undone_at FROM task_completions WHERE task_id=?"
                        + " ORDER BY completed_at DESC", rows -> new CompletionHistory(instant(rows, 1), instant(rows, 2)),
                taskId);
    }

    // ---- Daily commitment ----

    public Optional<String> dailyCommitmentTaskId(LocalDate date) {
        // The day is bound as ISO text, and day is the conflict key in saveDailyCommitment, so at
        // most one row can match.
        return read("SELECT task_id FROM daily_commitments WHERE day=?", rows -> rows.getString(1), date)
                .stream().findFirst();
    }

    /** Only the first commitment of a day is kept, so the must-do cannot drift during the day. */
    public void saveDailyCommitment(LocalDate date, StudentTask task, Instant at) {
        // ON CONFLICT(day) DO NOTHING leaves an existing commitment for the day untouched; no
        // error is raised.
        write(c -> update(c, "INSERT INTO daily_commitments(day,task_id,committed_at) VALUES (?,?,?)"
                + " ON CONFLICT(day) DO NOTHING", date, task.id(), at));
    }

    /** Replaces the commitment only while it is still expectedTaskId; false when it changed meanwhile. */
    public boolean replaceDailyCommitment(LocalDate date, String expectedTaskId, StudentTask replacement,
                                          Instant at) {
        // Acts as a compare-and-set: the WHERE on the old task id makes the update miss when
        // another caller replaced it first, and the method then returns false.
        return write(c -> update(c, "UPDATE daily_commitments SET task_id=?, committed_at=?"
                + " WHERE day=? AND task_id=?", replacement.id(), at, date, expectedTaskId)) == 1;
    }

    // ---- Fixed schedule and study plans ----

    /**
     * Makes the stored entries of this calendar match the given ones. Entries that vanished are
     * dropped with their task unless that task is already completed, so past classes stay as history.
     */
    public int reconcileFixedSchedule(String calendarKey, List<FixedScheduleEntry> entries) {
        // The whole reconcile runs in one write, so readers see either the old calendar or the new
        // one.
        return write(c -> {
            // Ids of the incoming entries, used to find stored entries of this calendar that have
            // disappeared.
            Set<String> incoming = entries.stream().map(FixedScheduleEntry::id).collect(Collectors.toSet());
            for (String stale : query(c, "SELECT id FROM fixed_schedule WHERE calendar_key=?",
                    rows -> rows.getString(1), calendarKey)) {
                // An entry still present is rewritten by the loop below instead of being removed
                // here.
                if (incoming.contains(stale)) continue;
                // The same name-based id used when the entry was imported, so the stale entry's
                // task can be found.
                String taskId = fixedTaskId(calendarKey, stale);
                // Removal goes ahead only when the task exists and has no standing completion; a
                // completed task, or one with no row, leaves its schedule entry in place as
                // history.
                if (query(c, "SELECT 1 FROM student_tasks t WHERE t.id=? AND" + ACTIVE, rows -> 1, taskId).isEmpty())
                    continue;
                // The schedule row, its blocks and then the task are removed together, so no block
                // is left pointing at a deleted task.
                update(c, "DELETE FROM fixed_schedule WHERE calendar_key=? AND id=?", calendarKey, stale);
                update(c, "DELETE FROM planned_blocks WHERE task_id=?", taskId);
                update(c, "DELETE FROM student_tasks WHERE id=?", taskId);
            }
            // Every incoming entry is written again, so changed times or titles replace the stored
            // ones.
            for (FixedScheduleEntry entry : entries) {
                update(c, "INSERT OR REPLACE INTO fixed_schedule(calendar_key,id,course_id,title,start_at,end_at)"
                                + " VALUES (?,?,?,?,?,?)", calendarKey, entry.id(), entry.courseId(), entry.title(),
                        entry.start(), entry.end());
                // The id depends only on the calendar key and entry id, so a re-import updates the
                // same task and its completions stay attached.
                String taskId = fixedTaskId(calendarKey, entry.id());
                // toMinutes drops leftover seconds: an entry from 9:00:00 to 10:30:30 gives 90
                // minutes.
                int minutes = (int) Duration.between(entry.start(), entry.end()).toMinutes();
                // The task is due when the entry ends, with a fixed risk score, confirmed state,
                // no confirmation needed and not graded; the plan is FIXED.
                upsertTask(c, new StudentTask(taskId, entry.courseId(), entry.title(), FIXED, minutes,
                        entry.end(), 60, false, TaskState.CONFIRMED, false), "FIXED");
                // One block per entry, starting at the entry start and lasting its minutes, under
                // a stable id derived from the task id.
                upsertBlock(c, taskId + "-block", taskId, "FIXED", entry.start(), minutes);
            }
            // Returns the count of entries given, not the count of rows that changed.
            return entries.size();
        });
    }

    /** Entries overlapping [from, to), earliest first. */
    public List<FixedScheduleEntry> fixedScheduleBetween(Instant from, Instant to) {
        // Overlap test: an entry counts when it starts before to and ends after from. An entry
        // from 9:00 to 10:00 with from at 10:00 is left out, since its end is not after from. Note
        // that to is bound before from.
        return read("SELECT id,course_id,title,start_at,end_at FROM fixed_schedule WHERE start_at<? AND end_at>?"
                        + " ORDER BY start_at", rows -> new FixedScheduleEntry(rows.getString(1), rows.getString(2),
                        rows.getString(3), instant(rows, 4), instant(rows, 5)), to, from);
    }

    /** Fixed events that are over count as done without the student ticking them off. */
    public void completeElapsedFixedEvents(Instant now) {
        // The completion id joins the task id with now in epoch nanoseconds, so each task gets one
        // elapsed completion per run. due_at<=now holds once the event has ended, because the due
        // time of a fixed task is its end; ACTIVE skips tasks already completed.
        write(c -> update(c, "INSERT INTO task_completions(id,task_id,completed_at,evidence_kind)"
                + " SELECT 'completion-elapsed-' || t.id || '-' || ?, t.id, ?, 'ELAPSED' FROM student_tasks t"
                + " WHERE t.source_kind=? AND t.due_at<=? AND" + ACTIVE, nanos(now), now, FIXED, now));
    }

    /**
     * Fixed calendar events are the busy times both planners must avoid. Planned blocks are left out:
     * a planner that saw its own earlier blocks as busy would move them on every refresh.
     */
    public AssignmentPlanningService.Constraints schedulingConstraints() {
        // Reads every stored fixed entry with no time window, whatever calendar it came from.
        return new AssignmentPlanningService.Constraints(read("SELECT start_at,end_at FROM fixed_schedule",
                rows -> new AssignmentPlanningService.Busy(instant(rows, 1), instant(rows, 2))));
    }

    public void reconcileAssignmentPlan(List<StudentTask> tasks, List<AssignmentPlanningService.Block> blocks) {
        // A null threshold makes reconcilePlan consider every ASSIGNMENT block for removal,
        // whenever it starts.
        reconcilePlan("ASSIGNMENT", tasks, blocks, null);
    }

    /** Blocks that already started before now are kept, so a class review under way is not pulled away. */
    public void reconcileClassRoutinePlan(List<StudentTask> tasks, List<AssignmentPlanningService.Block> blocks,
                                          Instant now) {
        // now is the threshold; CLASS_ROUTINE blocks starting before it are never removed here.
        reconcilePlan("CLASS_ROUTINE", tasks, blocks, now);
    }

    /**
     * Replaces one planner's tasks and blocks. Tasks keep their ids across re-plans, so completions
     * stay attached; a task the plan dropped goes only if it has no completion history.
     */
    private void reconcilePlan(String plan, List<StudentTask> tasks, List<AssignmentPlanningService.Block> blocks,
                               Instant keepStartedBefore) {
        // All steps run in one write. Tasks are upserted first so new blocks refer to rows that
        // exist, and stale tasks are looked up last, after stale blocks are gone.
        write(c -> {
            // Ids the new plan keeps; only tasks outside this set can be deleted at the end.
            Set<String> taskIds = new HashSet<>();
            for (StudentTask task : tasks) {
                upsertTask(c, task, plan);
                taskIds.add(task.id());
            }
            Set<String> blockIds = blocks.stream().map(AssignmentPlanningService.Block::id).collect(Collectors.toSet());
            // With no threshold the lower bound is Long.MIN_VALUE, so every block of the plan
            // qualifies; otherwise only blocks starting at or after the threshold, in epoch
            // nanoseconds, can be removed.
            for (String stale : query(c, "SELECT id FROM planned_blocks WHERE plan=? AND planned_start>=?",
                    rows -> rows.getString(1), plan, keepStartedBefore == null ? Long.MIN_VALUE : nanos(keepStartedBefore))) {
                // A block whose id the new plan still has is kept here and updated by the loop
                // below.
                if (!blockIds.contains(stale)) update(c, "DELETE FROM planned_blocks WHERE id=?", stale);
            }
            for (AssignmentPlanningService.Block block : blocks) {
                // INSERT OR REPLACE on the block id moves an existing block to its new start and
                // length.
                upsertBlock(c, block.id(), block.taskId(), plan, block.plannedStart(), block.plannedMinutes());
            }
            // A task of this plan is a removal candidate only when it has no completion at all,
            // undone ones included, and no block left; a block kept because it had already started
            // therefore keeps its task.
            for (String stale : query(c, "SELECT t.id FROM student_tasks t WHERE t.plan=?"
                    + " AND NOT EXISTS (SELECT 1 FROM task_completions c WHERE c.task_id=t.id)"
                    + " AND NOT EXISTS (SELECT 1 FROM planned_blocks b WHERE b.task_id=t.id)", rows -> rows.getString(1), plan)) {
                // Tasks the new plan still contains are kept even with no block.
                if (!taskIds.contains(stale)) update(c, "DELETE FROM student_tasks WHERE id=?", stale);
            }
            // The write returns nothing useful, so null fills the function's result.
            return null;
        });
    }

    /** Blocks of active tasks starting in [from, to), earliest first. */
    public List<PlannedStudyBlock> plannedStudyBlocks(Instant from, Instant to) {
        // Half-open range: a block starting exactly at to is left out. ACTIVE drops blocks whose
        // task has a standing completion.
        return read(BLOCK_QUERY + "WHERE b.planned_start>=? AND b.planned_start<? AND" + ACTIVE
                + "ORDER BY b.planned_start", StudentDataRepository::block, from, to);
    }

    /** The task's earliest block. */
    public Optional<PlannedStudyBlock> plannedStudyBlockForTask(String taskId) {
        // No ACTIVE filter here, so a completed task still yields its earliest block.
        return read(BLOCK_QUERY + "WHERE b.task_id=? ORDER BY b.planned_start LIMIT 1",
                StudentDataRepository::block, taskId).stream().findFirst();
    }

    // ---- Grading rules, grades and risk ----

    public void saveGradingRule(CourseRuleVersion rule, List<Assessment> assessments) {
        // The rule version and its assessments are saved in one write, so they appear together or
        // not at all.
        write(c -> {
            SourceRef source = rule.source();
            // The rule's SourceRef is stored in flat source_* columns on the same row, and
            // history() rebuilds it from them.
            update(c, "INSERT OR REPLACE INTO course_rule_versions(id,course_id,institution_id,course_code,"
                            + "academic_year,valid_from,valid_to,source_version,credits,grading_policy,source_id,"
                            + "source_tier,source_hash,source_ref_version,source_locator,source_retrieved_at,"
                            + "source_verified) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)", rule.id(), rule.courseId(),
                    rule.institutionId(), rule.courseCode(), rule.academicYear(), rule.validFrom(), rule.validTo(),
                    rule.sourceVersion(), rule.credits(), rule.gradingPolicy(), source.sourceId(), source.tier(),
                    source.contentHash(), source.version(), source.locator(), source.retrievedAt(), source.verified());
            // Only the given assessments are upserted; stored ones missing from the list are left
            // as they are.
            for (Assessment assessment : assessments) upsertAssessment(c, assessment);
            return null;
        });
    }

    /** Rule versions of the course, oldest valid-from first, so the last is the newest. */
    public List<CourseRuleVersion> history(String courseId) {
        // valid_from is ISO date text, which sorts in calendar order; rowid breaks ties by
        // insertion, and the upsert-free INSERT OR REPLACE gives a re-saved rule a new rowid. Each
        // column index below must match the SELECT list.
        return read("SELECT id,course_id,institution_id,course_code,academic_year,valid_from,valid_to,"
                + "source_version,credits,grading_policy,source_id,source_tier,source_hash,source_ref_version,"
                + "source_locator,source_retrieved_at,source_verified FROM course_rule_versions WHERE course_id=?"
                + " ORDER BY valid_from, rowid", rows -> new CourseRuleVersion(rows.getString(1), rows.getString(2),
                rows.getString(3), rows.getString(4), rows.getString(5), date(rows, 6), date(rows, 7),
                rows.getString(8), decimal(rows, 9), rows.getString(10), new SourceRef(rows.getString(11),
                SourceTier.valueOf(rows.getString(12)), rows.getString(13), rows.getString(14),
                rows.getString(15), instant(rows, 16), rows.getBoolean(17))), courseId);
    }

    public List<Assessment> assessments(String ruleId) {
        // Insertion order; since upsertAssessment updates in place, re-saving an assessment does
        // not move it.
        return read("SELECT id,rule_version_id,name,weight,required FROM assessments WHERE rule_version_id=?"
                + " ORDER BY rowid", rows -> new Assessment(rows.getString(1), rows.getString(2), rows.getString(3),
                decimal(rows, 4), rows.getBoolean(5)), ruleId);
    }

    public void saveGradeObservation(GradeObservation observation, String assetId, String sha256, String locator) {
        // INSERT OR REPLACE: saving the same observation id again replaces its score and its
        // source columns.
        write(c -> update(c, "INSERT OR REPLACE INTO grade_observations(id,assessment_id,score,maximum,observed_at,"
                        + "source_asset_id,source_sha256,source_locator) VALUES (?,?,?,?,?,?,?,?)", observation.id(),
                observation.assessmentId(), observation.score(), observation.maximum(), observation.observedAt(),
                assetId, sha256, locator));
    }

    /**
     * All observations under the rule's assessments, oldest first, so a later one overrides an earlier;
     * a source is named by its asset's title, or by its id once the asset is gone.
     */
    public List<GradeRecord> gradeRecords(String ruleId) {
        // With no source asset, the label prefix joined to NULL is NULL in SQL, so the title is
        // null. Columns 6 to 9 map to asset id, hash, locator and title, and the title is passed
        // second to match the record's field order.
        return read("SELECT g.id,g.assessment_id,g.score,g.maximum,g.observed_at,g.source_asset_id,"
                        + "g.source_sha256,g.source_locator,coalesce(l.title,'来源原件 '||g.source_asset_id)"
                        + " FROM grade_observations g JOIN assessments a ON a.id=g.assessment_id"
                        + " LEFT JOIN learning_assets l ON l.id=g.source_asset_id WHERE a.rule_version_id=?"
                        + " ORDER BY g.observed_at, g.rowid",
                rows -> new GradeRecord(new GradeObservation(rows.getString(1), rows.getString(2), decimal(rows, 3),
                        decimal(rows, 4), instant(rows, 5)), rows.getString(6), rows.getString(9),
                        rows.getString(7), rows.getString(8)), ruleId);
    }

    public void saveRiskScenario(RiskScenario scenario) {
        // Assumptions and missing assessments are stored as newline-joined text, which lines()
        // splits back when reading.
        write(c -> update(c, "INSERT OR REPLACE INTO risk_scenarios(id,course_id,rule_version_id,known_weight,"
                        + "estimated_minimum,estimated_maximum,formula,assumptions,missing_assessments,risk_message,"
                        + "calculated_at) VALUES (?,?,?,?,?,?,?,?,?,?,?)", scenario.id(), scenario.courseId(),
                scenario.ruleVersionId(), scenario.knownWeight(), scenario.estimatedMinimum(),
                scenario.estimatedMaximum(), scenario.formula(), String.join("\n", scenario.assumptions()),
                String.join("\n", scenario.missingAssessments()), scenario.riskMessage(), scenario.calculatedAt()));
    }

    public Optional<RiskScenario> latestRiskScenario(String courseId) {
        // Newest calculation first; with equal calculation times the row inserted last wins.
        return read("SELECT id,course_id,rule_version_id,known_weight,estimated_minimum,estimated_maximum,formula,"
                        + "assumptions,missing_assessments,risk_message,calculated_at FROM risk_scenarios"
                        + " WHERE course_id=? ORDER BY calculated_at DESC, rowid DESC LIMIT 1",
                rows -> new RiskScenario(rows.getString(1), rows.getString(2), rows.getString(3), decimal(rows, 4),
                        decimal(rows, 5), decimal(rows, 6), rows.getString(7), lines(rows.getString(8)),
                        lines(rows.getString(9)), rows.getString(10), instant(rows, 11)), courseId)
                .stream().findFirst();
    }

    // ---- Course material text ----

    public void saveMaterial(Material material, String text) {
        // Material metadata and its search text are written in one transaction.
        write(c -> {
            update(c, "INSERT OR REPLACE INTO materials(id,course_id,tier,title,version,content_hash,imported_at)"
                            + " VALUES (?,?,?,?,?,?,?)", material.id(), material.courseId(), material.tier(),
                    material.title(), material.version(), material.contentHash(), material.importedAt());
            // Deleting the old text row first leaves one text row per material id after a
            // re-import.
            update(c, "DELETE FROM material_text WHERE material_id=?", material.id());
            // Returns the insert's row count, 1 on success.
            return update(c, "INSERT INTO material_text(material_id,course_id,title,body) VALUES (?,?,?,?)",
                    material.id(), material.courseId(), material.title(), text);
        });
    }

    /**
     * Materials of the course containing every word of the query, best match (lowest bm25) first.
     * The trigram index cannot match words under three characters, such as most Chinese terms, so
     * such a query falls back to a plain substring scan with no ranking.
     */
    public List<MaterialSearchHit> search(String courseId, String query, int limit) {
        // Splits on runs of whitespace after stripping; a blank query gives an empty list.
        List<String> words = Arrays.stream(query.strip().split("\\s+")).filter(word -> !word.isEmpty()).toList();
        // An empty query finds nothing, and no SQL is run.
        if (words.isEmpty()) return List.of();
        // Counted in code points, so a two-character Chinese term such as 数学 takes the fallback
        // below; a single short word sends the whole query there.
        if (words.stream().allMatch(word -> word.codePointCount(0, word.length()) >= 3)) {
            // Each word is wrapped in double quotes, with inner quotes doubled, so FTS5 treats it
            // as a literal phrase; space-joined phrases must all match. For example a"bc def
            // becomes "a""bc" "def".
            String match = words.stream().map(word -> "\"" + word.replace("\"", "\"\"") + "\"")
                    .collect(Collectors.joining(" "));
            // bm25 is lower for better matches, so ascending order puts the best first; snippet
            // supplies a short excerpt around the match.
            return read("SELECT material_id,course_id,title,snippet(material_text,3,'','','…',24),"
                            + "bm25(material_text) FROM material_text WHERE material_text MATCH ? AND course_id=?"
                            + " ORDER BY bm25(material_text) LIMIT ?", StudentDataRepository::hit,
                    match, courseId, limit);
        }
        // The course id goes first, matching the first placeholder; one pattern per word follows,
        // and the limit last.
        List<Object> args = new ArrayList<>(List.of(courseId));
        // The fallback has no rank, so every hit's score is 0.0 and its excerpt is the first 120
        // characters of the body.
        StringBuilder sql = new StringBuilder("SELECT material_id,course_id,title,substr(body,1,120),0.0"
                + " FROM material_text WHERE course_id=?");
        // Each word adds its own AND condition, so a material must contain every word in its title
        // or body.
        for (String word : words) {
            sql.append(" AND (title || ' ' || body) LIKE ? ESCAPE '\\'");
            // Backslash is escaped first, then % and _, so a word like 5%_ becomes the pattern
            // %5\%\_%, matching the literal text.
            args.add("%" + word.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_") + "%");
        }
        // Appended last to fill the final LIMIT placeholder.
        args.add(limit);
        return read(sql + " LIMIT ?", StudentDataRepository::hit, args.toArray());
    }

    // ---- Tutor ----

    public void attachTutorAsset(String sessionId, String assetId, boolean selected, Instant at) {
        // Attaching the same asset again replaces its selected flag and time.
        write(c -> update(c, "INSERT OR REPLACE INTO tutor_session_assets(session_id,asset_id,selected,attached_at)"
                + " VALUES (?,?,?,?)", sessionId, assetId, selected, at));
    }

    public void saveTutorSession(TutorSessionView session) {
        // Updates every column but page_context, so a page session saved this way keeps its page.
        write(c -> update(c, "INSERT INTO tutor_sessions(id,course_id,mode,phase,title,task_id,solution_unlocked,"
                        + "updated_at) VALUES (?,?,?,?,?,?,?,?) ON CONFLICT(id) DO UPDATE SET"
                        + " course_id=excluded.course_id, mode=excluded.mode, phase=excluded.phase,"
                        + " title=excluded.title, task_id=excluded.task_id,"
                        + " solution_unlocked=excluded.solution_unlocked, updated_at=excluded.updated_at",
                session.id(), session.courseId(), session.mode(), session.phase(), session.title(),
                session.taskId(), session.solutionUnlocked(), session.updatedAt()));
    }

    /** A page's question session: created on first use, then only marked as used again. */
    public void saveTutorSession(String id, String courseId, String pageContext, Instant at) {
        // A new page session starts in LEARN mode at UNDERSTAND, with an empty task id and the
        // solution locked. The title is a fixed prefix followed by the page context; on conflict
        // only updated_at moves.
        write(c -> update(c, "INSERT INTO tutor_sessions(id,course_id,mode,phase,title,task_id,solution_unlocked,"
                        + "page_context,updated_at) VALUES (?,?,?,?,?,'',0,?,?)"
                        + " ON CONFLICT(id) DO UPDATE SET updated_at=excluded.updated_at", id, courseId,
                HomeworkTutorMode.LEARN, TutorPhase.UNDERSTAND, "页面提问：" + pageContext, pageContext, at));
    }

    public void saveTutorTurn(String id, String sessionId, String role, String classification, String content,
                              Instant at, boolean replaced) {
        // Plain insert: a repeated turn id fails instead of overwriting the turn.
        write(c -> update(c, "INSERT INTO tutor_turns(id,session_id,role,classification,content,created_at,replaced)"
                + " VALUES (?,?,?,?,?,?,?)", id, sessionId, role, classification, content, at, replaced));
    }

    /** The first consent time is kept. */
    public void recordTutorConsent(String sessionId, Instant at) {
        // Each session has its own consent scope, formed from a prefix and the session id.
        recordConsent("tutor:" + sessionId, at);
    }

    public void recordClassroomConsent(Instant at) {
        // A single scope shared by the whole app.
        recordConsent("classroom-cloud", at);
    }

    public boolean classroomCloudConsentGranted() {
        // True as soon as any row has the scope; the grant time is not checked.
        return !read("SELECT 1 FROM consents WHERE scope='classroom-cloud'", rows -> 1).isEmpty();
    }

    /** Most recently used first. */
    public List<TutorSessionView> recentTutorSessions(int limit) {
        // mode and phase are stored by enum name, so valueOf restores them.
        return read("SELECT id,course_id,mode,phase,title,task_id,solution_unlocked,updated_at FROM tutor_sessions"
                        + " ORDER BY updated_at DESC LIMIT ?", rows -> new TutorSessionView(rows.getString(1),
                        rows.getString(2), HomeworkTutorMode.valueOf(rows.getString(3)),
                        TutorPhase.valueOf(rows.getString(4)), rows.getString(5), rows.getString(6),
                        rows.getBoolean(7), instant(rows, 8)), limit);
    }

    /** In the order they were said; turns saved at the same instant keep their insertion order. */
    public List<TutorTurnView> tutorTurns(String sessionId) {
        // rowid orders turns saved with the same created_at by insertion.
        return read("SELECT role,content FROM tutor_turns WHERE session_id=? ORDER BY created_at, rowid",
                rows -> new TutorTurnView(rows.getString(1), rows.getString(2)), sessionId);
    }

    // ---- Helpers ----

    private void recordConsent(String scope, Instant at) {
        // ON CONFLICT DO NOTHING keeps the first grant time of a scope.
        write(c -> update(c, "INSERT INTO consents(scope,granted_at) VALUES (?,?) ON CONFLICT(scope) DO NOTHING",
                scope, at));
    }

    /** plan is null for tasks saved directly; a later direct save keeps the planner that made the task. */
    private static int upsertTask(Connection c, StudentTask task, String plan) throws SQLException {
        // coalesce lets a null plan keep the stored one, while a planner's save overwrites it;
        // every other column takes the new value.
        return update(c, "INSERT INTO student_tasks(id,course_id,title,source_kind,estimated_minutes,due_at,"
                        + "risk_score,requires_confirmation,state,graded,plan) VALUES (?,?,?,?,?,?,?,?,?,?,?)"
                        + " ON CONFLICT(id) DO UPDATE SET course_id=excluded.course_id, title=excluded.title,"
                        + " source_kind=excluded.source_kind, estimated_minutes=excluded.estimated_minutes,"
                        + " due_at=excluded.due_at, risk_score=excluded.risk_score,"
                        + " requires_confirmation=excluded.requires_confirmation, state=excluded.state,"
                        + " graded=excluded.graded, plan=coalesce(excluded.plan, student_tasks.plan)",
                task.id(), task.courseId(), task.title(), task.sourceKind(), task.estimatedMinutes(), task.dueAt(),
                task.riskScore(), task.requiresConfirmation(), task.state(), task.graded(), plan);
    }

    private static int upsertBlock(Connection c, String id, String taskId, String plan, Instant start, int minutes)
            throws SQLException {
        // INSERT OR REPLACE on the block id replaces task, plan, start and minutes together.
        return update(c, "INSERT OR REPLACE INTO planned_blocks(id,task_id,plan,planned_start,planned_minutes)"
                + " VALUES (?,?,?,?,?)", id, taskId, plan, start, minutes);
    }

    private static int upsertAssessment(Connection c, Assessment assessment) throws SQLException {
        // The in-place update keeps the assessment's rowid, which assessments() sorts by.
        return update(c, "INSERT INTO assessments(id,rule_version_id,name,weight,required) VALUES (?,?,?,?,?)"
                        + " ON CONFLICT(id) DO UPDATE SET rule_version_id=excluded.rule_version_id,"
                        + " name=excluded.name, weight=excluded.weight, required=excluded.required",
                assessment.id(), assessment.ruleVersionId(), assessment.name(), assessment.weight(),
                assessment.required());
    }

    /** Ids from different calendars may repeat, so the task id covers the calendar too. */
    private static String fixedTaskId(String calendarKey, String entryId) {
        // nameUUIDFromBytes gives the same UUID for the same bytes, so the id stays stable across
        // imports; the newline keeps calendar a with entry bc apart from ab with c.
        return "task-fixed-" + UUID.nameUUIDFromBytes((calendarKey + "\n" + entryId).getBytes(StandardCharsets.UTF_8));
    }

    private static StudentTask task(ResultSet rows) throws SQLException {
        // Reads by index in TASK_COLUMNS order; a stored state with no TaskState constant makes
        // valueOf throw.
        return new StudentTask(rows.getString(1), rows.getString(2), rows.getString(3), rows.getString(4),
                rows.getInt(5), instant(rows, 6), rows.getInt(7), rows.getBoolean(8),
                TaskState.valueOf(rows.getString(9)), rows.getBoolean(10));
    }

    private static PlannedStudyBlock block(ResultSet rows) throws SQLException {
        // A block is completable only when its task's source kind is not CALENDAR_FIXED.
        return new PlannedStudyBlock(rows.getString(1), rows.getString(2), rows.getString(3), instant(rows, 4),
                rows.getInt(5), !FIXED.equals(rows.getString(6)), rows.getString(6), rows.getString(7));
    }

    private static MaterialSearchHit hit(ResultSet rows) throws SQLException {
        // Column 5 is the bm25 score, or 0.0 from the substring fallback.
        return new MaterialSearchHit(rows.getString(1), rows.getString(2), rows.getString(3), rows.getString(4),
                rows.getDouble(5));
    }

    private <T> T write(LocalDatabase.SqlFunction<T> function) {
        // Waits on the future from database.write, so the method returns only after the write has
        // finished and a failed write surfaces in the caller.
        return database.write(function).join();
    }

    private <T> List<T> read(String sql, StoreSql.Row<T> row, Object... args) {
        // Runs the query through database.read and returns the mapped rows in result order.
        return database.read(c -> query(c, sql, row, args));
    }

    private static LocalDate date(ResultSet rows, int column) throws SQLException {
        // Stored as ISO text by bind, so parse reads it back; a NULL column gives null.
        String value = rows.getString(column);
        return value == null ? null : LocalDate.parse(value);
    }

    private static BigDecimal decimal(ResultSet rows, int column) throws SQLException {
        // Read as text, so the stored digits come back exactly; a value saved as 1E+2 was written
        // as 100 by toPlainString.
        String value = rows.getString(column);
        return value == null ? null : new BigDecimal(value);
    }

    private static List<String> lines(String joined) {
        // The -1 limit keeps trailing empty parts; an empty string gives an empty list, so an
        // empty list saved as "" reads back empty, and a\nb reads back as [a, b].
        return joined.isEmpty() ? List.of() : List.of(joined.split("\n", -1));
    }

    private static boolean filled(String value) {
        // Null, empty and whitespace-only values all count as missing.
        return value != null && !value.isBlank();
    }
}
