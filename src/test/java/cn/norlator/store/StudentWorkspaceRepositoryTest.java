/*
 * Exercises StudentWorkspaceRepository over a freshly initialized database per test. It covers the
 * review inbox with processing, undo, snooze and dismissal, and the linking of accepted reviews to
 * assignments across a message thread. It also covers connector bookkeeping of cursor, permission
 * and error code, reminders and mail notifications that are reported until marked delivered, and
 * notification preferences, background job state and the mail normalization backfill. The
 * repository compares snoozes, reminders and notifications with the current time, so NOW comes
 * from the wall clock. Each test places its instants at minute or hour offsets from NOW, wide
 * enough that the time spent running the test does not change the outcome. The reminder test
 * writes tasks through a StudentDataRepository on the same database, because task completion
 * stored there changes which reminders are due.
 */
package cn.norlator.store;

import static org.junit.jupiter.api.Assertions.*;

import cn.norlator.core.ProductDefinitions;
import cn.norlator.core.student.Assignment;
import cn.norlator.core.student.AssignmentPlanningService.Block;
import cn.norlator.core.student.ConnectorPort;
import cn.norlator.core.student.StudentTask;
import cn.norlator.core.student.TaskState;
import java.nio.file.Path;
import java.time.Duration;
import java.time.Instant;
import java.util.List;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class StudentWorkspaceRepositoryTest {
    // Snoozes, reminders and mail notifications are judged against the wall clock.
    private static final Instant NOW = Instant.now();
    @TempDir Path root;
    private LocalDatabase database;
    private StudentWorkspaceRepository workspace;

    @BeforeEach
    void open() {
        database = new LocalDatabase(root, ProductDefinitions.STUDENT);
        database.initialize().join();
        workspace = new StudentWorkspaceRepository(database);
    }

    @AfterEach
    void close() { database.close(); }

    /**
     * Every candidate comes from the same connector with an empty JSON payload. minutesAgo sets
     * its arrival time, which decides its place in the newest-first pending list.
     */
    private void add(String id, String kind, String source, long minutesAgo) {
        workspace.addReviewCandidate(id, "connector-gmail", kind, source, "标题 " + id, "{}",
                NOW.minus(Duration.ofMinutes(minutesAgo)));
    }

    /**
     * Only the ids, in the order pendingReview returns them.
     */
    private List<String> pending() {
        return workspace.pendingReview().stream().map(StudentWorkspaceRepository.ReviewItem::id).toList();
    }

    private static Assignment assignment(String id, String source, Instant due) {
        // Each assignment is CONFIRMED in course-1 with empty optional text fields, and its source
        // id is the value matched against review candidates.
        return new Assignment(id, "course-1", source, "作业 " + id, "", "", due, "", "CONFIRMED", true);
    }

    @Test
    void reviewInboxHidesHandledAndSnoozedItemsAndUndoRestoresProcessing() {
        add("r1", "MAIL_CANDIDATE", "m1", 30);
        add("r2", "MAIL_CANDIDATE", "m2", 10);
        add("r3", "SLACK_CANDIDATE", "s3", 20);
        // Newest first: r2 arrived 10 minutes ago, r3 20 and r1 30.
        assertEquals(List.of("r2", "r3", "r1"), pending());

        // Processing hides r2 and opens a ten-minute undo window from NOW.
        workspace.processReview("r2", NOW, Duration.ofMinutes(10));
        assertEquals(List.of("r3", "r1"), pending());
        // At 11 minutes the window is closed. At 9 minutes undo succeeds once, and the repeat
        // finds nothing left to undo.
        assertFalse(workspace.undoReviewAction("r2", NOW.plus(Duration.ofMinutes(11))));
        assertTrue(workspace.undoReviewAction("r2", NOW.plus(Duration.ofMinutes(9))));
        assertFalse(workspace.undoReviewAction("r2", NOW.plus(Duration.ofMinutes(9))));
        assertEquals(List.of("r2", "r3", "r1"), pending());

        // A snooze one hour ahead hides r3, and reviewing r1 hides it as handled.
        workspace.snoozeReview("r3", NOW.plus(Duration.ofHours(1)));
        workspace.review("r1", true);
        assertEquals(List.of("r2"), pending());
        // Moving the snooze to a moment already past brings r3 back, after r2 because it is older.
        workspace.snoozeReview("r3", NOW.minusSeconds(1));
        assertEquals(List.of("r2", "r3"), pending());
        // Reading the same source item again updates it but does not reopen an archived review.
        add("r1", "MAIL_CANDIDATE", "m1", 30);
        // Dismissing r3 leaves only r2. r1, though added again, stays archived and has no action
        // left to undo.
        workspace.dismissPendingReviews(List.of("r3"));
        assertEquals(List.of("r2"), pending());
        assertFalse(workspace.undoReviewAction("r1", NOW));
        // Handled mail candidates are listed here newest first; the r3 candidate, which is not of
        // the mail kind, is not.
        assertEquals(List.of("r2", "r1"), workspace.recentMailReviews(10).stream()
                .map(StudentWorkspaceRepository.ReviewItem::id).toList());
    }

    @Test
    void acceptedReviewLinksItsAssignmentAcrossTheMessageThread() {
        add("r1", "MAIL_CANDIDATE", "m1", 60);
        // Records the thread's first message, which carries a due date two days ahead.
        workspace.recordAcademicMessageThread("thread", "r1", "Homework 1", NOW.plus(Duration.ofDays(2)), NOW.minusSeconds(3600));
        // Accepting creates assignment a1 linked to r1 and takes r1 out of the inbox.
        workspace.acceptReviewAsAssignment("r1", assignment("a1", "m1", NOW.plus(Duration.ofDays(2))), "thread");
        assertTrue(pending().isEmpty());
        assertEquals("a1", workspace.linkedMessageAssignment("r1").orElseThrow().assignmentId());

        // A later message of the same thread finds the assignment and, once confirmed, moves it.
        add("r2", "MAIL_CANDIDATE", "m2", 5);
        // A newer message without a due date becomes the thread's latest. r0 is older, so it does
        // not replace r2, and the last due date stays the one r1 supplied.
        workspace.recordAcademicMessageThread("thread", "r2", "Homework 1 update", null, NOW.minusSeconds(300));
        workspace.recordAcademicMessageThread("thread", "r0", "older", null, NOW.minusSeconds(7200));
        var thread = workspace.academicMessageThread("thread").orElseThrow();
        assertEquals("r2", thread.latestReviewId());
        assertEquals(NOW.plus(Duration.ofDays(2)), thread.lastDueAt());
        assertEquals("a1", workspace.linkedMessageAssignment("r2").orElseThrow().assignmentId());
        // Updating through r2 moves the title and due time of the assignment linked to the thread,
        // a1.
        workspace.updateLinkedMessageAssignment("r2", "作业一（更新）", NOW.plus(Duration.ofDays(3)));
        var moved = workspace.assignments().getFirst();
        assertEquals(List.of("作业一（更新）", NOW.plus(Duration.ofDays(3))), List.of(moved.title(), moved.dueAt()));
        // The task id is the assignment id with a task- prefix, and its review source is now r2,
        // the message that last changed it.
        assertEquals("r2", workspace.reviewSourceForTask("task-a1").orElseThrow().id());
        assertTrue(workspace.linkedMessageAssignment("r9").isEmpty());

        // An automatic assignment respects a review the student already dismissed.
        add("s1", "SLACK_CANDIDATE", "slack:1", 1);
        add("s2", "SLACK_CANDIDATE", "slack:2", 1);
        workspace.review("s2", false);
        // The automatic path returns true for a pending candidate and consumes it. It returns
        // false for one the student already dismissed, and no assignment is created for it.
        assertTrue(workspace.upsertAutoAssignmentFromReview("SLACK_CANDIDATE", "slack:1", assignment("a2", "slack:1", NOW)));
        assertFalse(workspace.upsertAutoAssignmentFromReview("SLACK_CANDIDATE", "slack:2", assignment("a3", "slack:2", NOW)));
        assertTrue(pending().isEmpty());
        // a2, due at NOW, is listed before a1, due in three days.
        assertEquals(List.of("a2", "a1"), workspace.assignments().stream().map(Assignment::id).toList());
        assertEquals("s1", workspace.reviewSourceForTask("task-a2").orElseThrow().id());
    }

    @Test
    void connectorBookkeepingKeepsCursorAndPermissionAcrossFailures() {
        workspace.ensureConnector("connector-gmail", ConnectorPort.Kind.GMAIL, "Gmail");
        workspace.configureConnector("connector-gmail", true, "GRANTED", "{\"scope\":\"mail\"}");
        // Calling ensure again on an existing id keeps the first display name, as the assertion
        // below expects.
        workspace.ensureConnector("connector-gmail", ConnectorPort.Kind.GMAIL, "Gmail 2");
        workspace.recordConnectorSuccess("connector-gmail", "cursor-1");
        // A failure with a null permission argument stores the error code but keeps the cursor,
        // permission, config and last success time set before.
        workspace.recordConnectorFailure("connector-gmail", "PARTIAL_SYNC", null);
        var profile = workspace.connectors().getFirst();
        assertEquals(List.of("Gmail", true, "GRANTED", "{\"scope\":\"mail\"}", "PARTIAL_SYNC"), List.of(profile.displayName(),
                profile.enabled(), profile.permissionState(), profile.nonSecretConfigJson(), profile.safeErrorCode()));
        assertNotNull(profile.lastSuccessAt());
        assertEquals("cursor-1", workspace.connectorCursor("connector-gmail").orElseThrow());

        // A non-null permission argument on failure overwrites the permission state.
        workspace.recordConnectorFailure("connector-gmail", "TOKEN_EXPIRED", "EXPIRED");
        assertEquals("EXPIRED", workspace.connectors().getFirst().permissionState());
        // Configuring the connector again clears the stored error code.
        workspace.configureConnector("connector-gmail", true, "GRANTED", "{}");
        assertNull(workspace.connectors().getFirst().safeErrorCode());
        workspace.recordConnectorSuccess("connector-gmail", "cursor-2");
        // Removes the cursor stored by the success just before.
        workspace.clearConnectorCursor("connector-gmail");
        assertTrue(workspace.connectorCursor("connector-gmail").isEmpty());

        // A maintenance marker can be claimed once, and the second claim returns false, so
        // one-time work runs only once.
        assertTrue(workspace.claimMaintenanceMarker("mail-workbench-v2"));
        assertFalse(workspace.claimMaintenanceMarker("mail-workbench-v2"));
    }

    @Test
    void remindersAndMailNotificationsAreDueExactlyOnce() {
        // a1 is due in 2 hours, a2 in 3 hours and a3 in 3 days.
        workspace.saveAssignment(assignment("a1", "m1", NOW.plus(Duration.ofHours(2))));
        workspace.saveAssignment(assignment("a2", "m2", NOW.plus(Duration.ofHours(3))));
        workspace.saveAssignment(assignment("a3", "m3", NOW.plus(Duration.ofDays(3))));
        StudentDataRepository data = new StudentDataRepository(database, root);
        data.save(new StudentTask("task-a2", "course-1", "作业 a2", "ASSIGNMENT_PLAN", 60, NOW.plus(Duration.ofHours(3)),
                80, false, TaskState.CONFIRMED, true));
        // Completing a2's task keeps a2 out of the reminders, and a3 falls outside the 24 hour
        // window, which leaves only a1.
        data.completeTask("task-a2", NOW);
        Instant to = NOW.plus(Duration.ofHours(24));
        assertEquals(List.of("a1"), workspace.windowsRemindersDue(NOW, to).stream()
                .map(StudentWorkspaceRepository.WindowsReminder::assignmentId).toList());
        // Once marked delivered, a1 is not reported again while its deadline stays the same.
        workspace.markWindowsReminderDelivered("a1", NOW);
        assertTrue(workspace.windowsRemindersDue(NOW, to).isEmpty());
        // A moved deadline is announced again.
        workspace.saveAssignment(assignment("a1", "m1", NOW.plus(Duration.ofHours(5))));
        // Saving a1 with a new due time makes its reminder due again.
        assertEquals(1, workspace.windowsRemindersDue(NOW, to).size());

        StudentTask task = new StudentTask("task-r", "course-1", "复习", "CLASS_REVIEW_PLAN", 30, to, 40, false,
                TaskState.CONFIRMED, false);
        // The plan has one task with two blocks: b-soon starts in 10 minutes and b-late started 20
        // minutes ago.
        data.reconcileClassRoutinePlan(List.of(task), List.of(
                new Block("b-soon", "task-r", "复习", NOW.plus(Duration.ofMinutes(10)), 30, "CLASS_REVIEW_PLAN", "course-1"),
                new Block("b-late", "task-r", "复习", NOW.minus(Duration.ofMinutes(20)), 30, "CLASS_REVIEW_PLAN", "course-1")),
                NOW.minus(Duration.ofHours(1)));
        // Looking 30 minutes ahead with a 15 minute lead, only b-soon is reported, and it carries
        // the block's source kind.
        var scheduled = workspace.scheduledWindowsRemindersDue(NOW, NOW.plus(Duration.ofMinutes(30)), Duration.ofMinutes(15));
        assertEquals(List.of("b-soon"), scheduled.stream().map(StudentWorkspaceRepository.ScheduledWindowsReminder::blockId).toList());
        assertEquals("CLASS_REVIEW_PLAN", scheduled.getFirst().sourceKind());
        // Delivery is marked per scheduled reminder, so the same query then returns nothing.
        workspace.markScheduledWindowsReminderDelivered(scheduled.getFirst(), NOW);
        assertTrue(workspace.scheduledWindowsRemindersDue(NOW, NOW.plus(Duration.ofMinutes(30)), Duration.ofMinutes(15)).isEmpty());

        // Only the mail candidate raises a mail notification; the course material candidate c1
        // does not.
        add("m1", "MAIL_CANDIDATE", "mail-1", 1);
        add("c1", "COURSE_MATERIAL", "bb-1", 1);
        assertEquals(List.of("m1"), workspace.mailNotificationsDue().stream()
                .map(StudentWorkspaceRepository.MailNotification::reviewId).toList());
        workspace.markMailNotificationDelivered("m1", NOW);
        assertTrue(workspace.mailNotificationsDue().isEmpty());
    }

    @Test
    void backgroundStateKeepsHistoryAndBackfillEnds() {
        // Before anything is saved, the check interval defaults to 15 minutes.
        assertEquals(15, workspace.notificationPreferences().intervalMinutes());
        var paused = new StudentWorkspaceRepository.NotificationPreferences(true, true, 30, "22:00", "07:00", true);
        workspace.saveNotificationPreferences(paused, NOW);
        assertEquals(paused, workspace.notificationPreferences());

        // An IDLE run with its last success at NOW and the next run 900 seconds later.
        workspace.backgroundJob("mail-sentinel", "IDLE", NOW, NOW, NOW.plusSeconds(900), "", 0, false, NOW);
        // The later PAUSED update passes null timestamps. It keeps the earlier lastSucceededAt but
        // leaves nextRunAt null.
        workspace.backgroundJob("mail-sentinel", "PAUSED", null, null, null, "", 0, false, NOW.plusSeconds(60));
        var job = workspace.backgroundJobs().getFirst();
        assertEquals(List.of("PAUSED", NOW), List.of(job.state(), job.lastSucceededAt()));
        assertNull(job.nextRunAt());

        add("m1", "MAIL_CANDIDATE", "local-mail:1", 2);
        add("m2", "MAIL_CANDIDATE", "local-mail:2", 1);
        // The backfill is version 2. Normalizing m1 at that version leaves only m2 needing work,
        // and completing the backfill ends the list even though m2 was never normalized.
        workspace.beginMailNormalizationBackfill(2);
        workspace.normalizeMailReview(new StudentWorkspaceRepository.MailReviewMetadata("m1", "acct", "p1", null,
                "<1@x>", "a@x", "A", null, List.of(), List.of("<0@x>")), 2);
        assertEquals(List.of("m2"), workspace.mailReviewsNeedingNormalization(2, 10).stream()
                .map(StudentWorkspaceRepository.ReviewItem::id).toList());
        workspace.completeMailNormalizationBackfill(2);
        assertTrue(workspace.mailReviewsNeedingNormalization(2, 10).isEmpty());
    }
}
